/*
 * Manages the launcher's settings screen and keeps the stored switches consistent with the
 * permissions the device actually holds and with the running LauncherService. onCreate turns off
 * switches whose permission was revoked, then starts and binds the service if it is enabled. While
 * the fragment is resumed, each preference change reaches onSharedPreferenceChanged, which starts,
 * stops or updates the bound service. Permission requests leave through the overlay settings
 * screen (2525) or the contacts prompt (354) and come back through onActivityResult and
 * onRequestPermissionsResult, which either finish the action or turn the switch back off.
 */
package welletro.simplesln.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.support.v13.app.FragmentCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import welletro.simplesln.com.welletro.LauncherService;
import welletro.simplesln.com.welletro.SettingsActivity;
import welletro.simplesln.com.welletro2.R;
import welletro.simplesln.prefs.AppPreferences;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One intent is reused for every startService, bindService and stopService call, so all of
     * them target the same service.
     */
    private Intent serviceIntent;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected, so every call on it is
     * guarded by a null check.
     */
    private LauncherService launcherService;
    private CheckBoxPreference servicePref;
    private CheckBoxPreference contactPref;
    /**
     * Created on the thread that runs onCreate; it is used to delay the contacts permission
     * request.
     */
    private Handler handler;
    private Preference removeAdPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_pref);

        serviceIntent = new Intent(getActivity(), LauncherService.class);
        servicePref = (CheckBoxPreference) findPreference("service_switch");
        contactPref = (CheckBoxPreference) findPreference("contact_switch");
        handler = new Handler();
        removeAdPref = findPreference("remove_ad");
        // The host activity is cast to SettingsActivity, so this fragment can only sit in that
        // activity.
        removeAdPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				((SettingsActivity)getActivity()).purchaseRemoveAd();
				return false;
			}
		});

        // The contacts permission can be revoked outside the app, so a stored "on" without the
        // permission is reset to off.
        if(AppPreferences.getInstance().isContactEnabled() && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            AppPreferences.getInstance().setContactEnabled(false);
            contactPref.setChecked(false);
        }

        // From API 23 the overlay permission can also be withdrawn; below 23 the check is skipped
        // because that permission is granted at install time.
        if(AppPreferences.getInstance().isServiceEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
            AppPreferences.getInstance().setServiceEnabled(false);
            servicePref.setChecked(false);
        }
		
		// The remove-ad entry always starts hidden; setRemoveAdVisible is the only place that adds
		// it back.
		getPreferenceScreen().removePreference(removeAdPref);
        
        // Binding with flags 0 does not create the service, so startService runs first to create
        // it, and the bind then only connects to it.
        if(AppPreferences.getInstance().isServiceEnabled()) {
            getActivity().startService(serviceIntent);
			getActivity().bindService(serviceIntent, connection, 0);
        }
    }
    
    @Override
   	public void onDestroy() {
   		super.onDestroy();
   		// Unbinds only when a connection was made; any exception from unbinding is printed and
   		// otherwise ignored.
   		try {
			if(launcherService != null)
				getActivity().unbindService(connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
   	}

    @Override
   	public void onResume() {
   		super.onResume();
   		// The listener is registered only while the fragment is resumed, so changes made while it
   		// is paused are not seen here.
   		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
   	}
   	
   	@Override
   	public void onPause() {
   		super.onPause();
   		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
   	}
   
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            launcherService = ((LauncherService.LocalBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            launcherService = null;
        }
    };

    public void requestOverlayPermission() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getActivity().getPackageName()));
        // Request code 2525 is matched in onActivityResult, which finishes enabling the service.
        startActivityForResult(intent, 2525);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        if (s.equals("service_switch")) {
            boolean isSwitchOn = sharedPreferences.getBoolean("service_switch", false);
            if(isSwitchOn) {
                // Before API 23 the overlay permission is granted at install, so the service is
                // started without asking.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        // The service is not started here; the result returns through
                        // onActivityResult with code 2525.
                        requestOverlayPermission();
                    } else {
                        // Position "1" is shown as the left edge; any other value is shown as the
                        // right edge.
                        if (AppPreferences.getInstance().getLauncherPosition().equals("1"))
                            Toast.makeText(getActivity(), "Slide from left to reveal launcher", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(getActivity(), "Slide from right to reveal launcher", Toast.LENGTH_LONG).show();
                        getActivity().startService(serviceIntent);
                        getActivity().bindService(serviceIntent, connection, 0);
                    }
                } else {
                    getActivity().startService(serviceIntent);
                    getActivity().bindService(serviceIntent, connection, 0);
                }
            }
            else {
				// The launcher view is removed before the service is stopped.
				if(launcherService != null)
					launcherService.removeCurrentView();
				getActivity().stopService(serviceIntent);
            }
        } else if(s.equals("contact_switch")) {
            boolean isSwitchOn = sharedPreferences.getBoolean("contact_switch", false);
            if(isSwitchOn) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
	            	// The launcher view is taken away while the dialog and permission prompt are
	            	// up; the cancel, grant and deny paths each add it back.
	            	if(launcherService != null)
						launcherService.removeCurrentView();
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("About permission");
                    builder.setMessage("To search contact, app requires Contact Read permission");
                    builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // The permission prompt is shown 1000 ms after the dialog is
                            // dismissed; code 354 is matched in onRequestPermissionsResult.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    FragmentCompat.requestPermissions(SettingsFragment.this,
                                            new String[]{Manifest.permission.READ_CONTACTS},
                                            354);
                                }
                            }, 1000L);
                        }
                    });
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // While the listener is registered, this write comes back into
                            // onSharedPreferenceChanged with contact_switch false, which takes the
                            // refresh branch below.
                            AppPreferences.getInstance().setContactEnabled(false);
                            contactPref.setChecked(false);
							if(launcherService != null)
								launcherService.addCurrentView();
                        }
                    });
                    builder.create().show();
                } else {
					if(launcherService != null)
						launcherService.refreshSearchResults();
                }
            } else {
				// Turning contacts off only refreshes the results, so contact entries drop out
				// without restarting the service.
				if(launcherService != null)
					launcherService.refreshSearchResults();
            }
        } else if(s.equals("launcher_position")) {
			// The service moves its view first; the toast then tells the user which edge to swipe
			// from.
			if(launcherService != null)
				launcherService.updateLauncherPosition();
            if (AppPreferences.getInstance().getLauncherPosition().equals("1"))
                Toast.makeText(getActivity(), "Slide from left to reveal launcher", Toast.LENGTH_LONG).show();
            else
                Toast.makeText(getActivity(), "Slide from right to reveal launcher", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 354) {
            // An empty result array, as when the prompt is interrupted, is handled the same as a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if(launcherService != null) {
					launcherService.refreshSearchResults();
					launcherService.addCurrentView();
				}
            } else {
				if(launcherService != null)
					launcherService.addCurrentView();

                // On denial the switch goes back off in storage and on screen, so both agree with
                // the missing permission.
                AppPreferences.getInstance().setContactEnabled(false);
                contactPref.setChecked(false);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2525) {
            // The result code is ignored and the permission is checked again, because the overlay
            // settings screen does not report the user's choice through it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getActivity())) {
                // Activity results arrive before onResume, so the listener is not registered yet
                // and these writes do not come back into onSharedPreferenceChanged.
                servicePref.setChecked(false);
                AppPreferences.getInstance().setServiceEnabled(false);
            } else {
                if (AppPreferences.getInstance().getLauncherPosition().equals("1"))
                    Toast.makeText(getActivity(), "Slide from left to reveal launcher", Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(getActivity(), "Slide from right to reveal launcher", Toast.LENGTH_LONG).show();
                getActivity().startService(serviceIntent);
                getActivity().bindService(serviceIntent, connection, 0);
                // Indexing is tracked by a stored flag; the notice only tells the user that search
                // results may be incomplete for now.
                if(!AppPreferences.getInstance().isIndexingDone()) {
                    Toast.makeText(getActivity(), "Indexing in progress, it may take some time",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	public void setRemoveAdVisible(boolean isVisible) {
		// Adding or removing an entry that is already in that state may throw; the exception is
		// printed and the screen is left as it was.
		try {
            if(isVisible)
                getPreferenceScreen().addPreference(removeAdPref);
            else
                getPreferenceScreen().removePreference(removeAdPref);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
}
