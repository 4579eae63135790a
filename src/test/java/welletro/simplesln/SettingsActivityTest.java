/*
 * Launches SettingsActivity with the package's launch intent and works its preferences as a user
 * would: checking boxes, setting list values and answering dialogs and permission results. Several
 * tests first start the service through Device so the fragment's bind gets a binder. They then
 * check started, stopped and bound services, toasts, AppPreferences and the launcher views left in
 * the window manager. The billing client's test flag decides whether a purchase succeeds, and it
 * is reset after each test.
 */
package welletro.simplesln;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;


import welletro.simplesln.com.welletro.LauncherService;
import welletro.simplesln.com.welletro.SettingsActivity;
import welletro.simplesln.com.welletro2.R;
import welletro.simplesln.fragments.SettingsFragment;
import welletro.simplesln.model.LauncherDatabase;
import welletro.simplesln.prefs.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen as the home screen opens it: its switches, their permissions and the
 * remove-ads entry.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private SettingsActivity activity;
    private LauncherService service;

    @Before
    public void setUp() {
        Device.setUp();
        // Contact 7 is present so that the contact switch has something to index.
        Device.addContact(7, "Mo Smith");
    }

    @After
    public void tearDown() {
        // The paid flag is static and would otherwise carry into the next test.
        BillingClient.setPaidForTest(false);
        if (service != null) {
            service.onDestroy();
        }
    }

    private SettingsActivity launch() {
        // The package's launch intent resolves to SettingsActivity, as when the home screen starts
        // it.
        Intent launch = Device.app().getPackageManager().getLaunchIntentForPackage(Device.app().getPackageName());
        // setup() runs create, start and resume, so onResume has already applied the purchase
        // state.
        activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        Device.idle();
        return activity;
    }

    private SettingsFragment fragment() {
        // The fragment sits in the content view, where onCreate placed it.
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(String key) {
        return fragment().findPreference(key);
    }

    private void check(String key, boolean checked) {
        ((CheckBoxPreference) pref(key)).setChecked(checked);
        // The box is set directly, and idle runs whatever the change posts to the main looper.
        Device.idle();
    }

    /** Opens the screen with the launcher switched on and its service running and bound. */
    private void launchWithService() {
        // Overlay permission and the stored switch are set before launch, so the screen finds the
        // launcher already on.
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(Device.app()).edit().putBoolean("service_switch", true).commit();
        // The service starts before launch so that the bind made on opening has a binder.
        service = Device.startService();
        launch();
    }

    private boolean contactIndexed() throws Exception {
        Device.waitIndexed();
        LauncherDatabase database = new LauncherDatabase(Device.app());
        // 66 spells Mo, so a hit means contact 7 is in the index; this reads through its own
        // database handle.
        boolean indexed = !database.searchItems("66").isEmpty();
        database.close();
        return indexed;
    }

    @Test
    public void screenShowsTheSettingsAndRemoveAdsWhileUnpaid() {
        launch();
        // Fresh defaults: both switches off, position 1, and the remove-ads entry offered.
        assertFalse(((CheckBoxPreference) pref("service_switch")).isChecked());
        assertFalse(((CheckBoxPreference) pref("contact_switch")).isChecked());
        assertEquals("1", ((ListPreference) pref("launcher_position")).getValue());
        assertNotNull(pref("remove_ad"));
        assertFalse(AppPreferences.getInstance().isPurchased());
    }

    @Test
    public void serviceSwitchAsksForOverlayPermissionAndStartsOnlyOnceGiven() {
        ShadowSettings.setCanDrawOverlays(false);
        launch();
        check("service_switch", true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // 2525 is the request code the fragment uses for the overlay permission page.
        assertEquals(2525, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // Cancelling while permission is still missing unchecks the switch and starts nothing.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(((CheckBoxPreference) pref("service_switch")).isChecked());
        assertFalse(AppPreferences.getInstance().isServiceEnabled());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        check("service_switch", true);
        request = shadowOf(activity).getNextStartedActivityForResult();
        // Permission is granted before the result arrives, so RESULT_OK finds overlays allowed.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(AppPreferences.getInstance().isServiceEnabled());
        assertNotNull(shadowOf(Device.app()).getNextStartedService());
    }

    @Test
    public void serviceSwitchStartsAndBindsTheServiceAndStopsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        service = Device.startService();
        launch();
        check("service_switch", true);
        // The hint names the left edge, matching the default position.
        assertEquals("Slide from left to reveal launcher", ShadowToast.getTextOfLatestToast());
        assertEquals(LauncherService.class.getName(), shadowOf(Device.app()).getNextStartedService().getComponent().getClassName());
        // There is one connection, because the switch both starts and binds the service.
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
        check("service_switch", false);
        // Switching off takes the handle off screen as well as stopping the service.
        assertTrue(Device.shownViews().isEmpty());
        assertEquals(LauncherService.class.getName(), shadowOf(Device.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void reopeningStartsTheServiceOrTurnsTheSwitchOffWithoutPermission() {
        launchWithService();
        assertNotNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
        // Started services are cleared so the second launch's starts are counted on their own.
        shadowOf(Device.app()).clearStartedServices();
        ShadowSettings.setCanDrawOverlays(false);
        // Reopened without overlay permission, the switch turns itself off and nothing starts. The
        // binding from the first launch stays the only one.
        launch();
        assertFalse(((CheckBoxPreference) pref("service_switch")).isChecked());
        assertFalse(AppPreferences.getInstance().isServiceEnabled());
        assertNull(shadowOf(Device.app()).getNextStartedService());
        assertEquals(1, shadowOf(Device.app()).getBoundServiceConnections().size());
    }

    @Test
    public void launcherPositionMovesTheHandle() {
        launchWithService();
        ((ListPreference) pref("launcher_position")).setValue("2");
        Device.idle();
        View handle = Device.shownView();
        assertEquals(Gravity.CENTER_VERTICAL | Gravity.RIGHT, ((WindowManager.LayoutParams) handle.getLayoutParams()).gravity);
        assertEquals("Slide from right to reveal launcher", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactSwitchExplainsAsksAndReindexesOnceGranted() throws Exception {
        launchWithService();
        check("contact_switch", true);
        // While the explanation dialog shows, no launcher view is on screen.
        assertTrue(Device.shownViews().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request with code 354 is looked for only after a second has passed.
        Device.idleFor(1);
        assertEquals(354, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Clearing the flag makes contactIndexed wait for the reindex that the grant sets off.
        AppPreferences.getInstance().setIndexingState(false);
        // The result is fed straight to the fragment, as the system would deliver it.
        fragment().onRequestPermissionsResult(354, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(contactIndexed());
        // The handle is back on screen once the flow ends.
        assertNotNull(Device.shownView());
        assertTrue(AppPreferences.getInstance().isContactEnabled());
    }

    @Test
    public void contactSwitchTurnsOffWhenDeniedOrCancelled() {
        launchWithService();
        check("contact_switch", true);
        // A denied result unchecks the switch and brings the handle back.
        fragment().onRequestPermissionsResult(354, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(((CheckBoxPreference) pref("contact_switch")).isChecked());
        assertFalse(AppPreferences.getInstance().isContactEnabled());
        assertNotNull(Device.shownView());
        check("contact_switch", true);
        // Declining the explanation dialog has the same effect as a denial.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertFalse(((CheckBoxPreference) pref("contact_switch")).isChecked());
        assertFalse(AppPreferences.getInstance().isContactEnabled());
        assertNotNull(Device.shownView());
    }

    @Test
    public void contactSwitchWithPermissionReindexesOnAndOff() throws Exception {
        // With permission already held, no dialog appears and each toggle reindexes at once.
        shadowOf(Device.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        launchWithService();
        Device.waitIndexed();
        // Each toggle is preceded by clearing the flag, so contactIndexed waits for that toggle's
        // reindex.
        AppPreferences.getInstance().setIndexingState(false);
        check("contact_switch", true);
        assertTrue(contactIndexed());
        AppPreferences.getInstance().setIndexingState(false);
        check("contact_switch", false);
        // Turning contacts off removes Mo Smith from the index.
        assertFalse(contactIndexed());
    }

    @Test
    public void removeAdsPurchaseAnswersUnpaidAndUnlocksNothing() {
        launch();
        // The click listener is called directly; with the client unpaid, the purchase fails.
        pref("remove_ad").getOnPreferenceClickListener().onPreferenceClick(pref("remove_ad"));
        assertEquals("Purchase not completed, ads stay on", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getInstance().isPurchased());
        // The entry stays so the user can try again.
        assertNotNull(pref("remove_ad"));
    }

    @Test
    public void paidPurchaseHidesTheEntryAndTheBanner() throws Exception {
        launchWithService();
        // Paid after launch, so the purchase path and not onResume hides the entry.
        BillingClient.setPaidForTest(true);
        pref("remove_ad").getOnPreferenceClickListener().onPreferenceClick(pref("remove_ad"));
        assertTrue(AppPreferences.getInstance().isPurchased());
        // The hidden entry is no longer found, so findPreference gives null.
        assertNull(pref("remove_ad"));
        Device.waitIndexed();
        Device.touchHandle();
        // The next overlay opening rechecks the banner and finds it gone.
        assertEquals(View.GONE, Device.shownView().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void screenOpenedWhileOwnedHidesRemoveAds() {
        // Paid before launch, so onResume alone stores the purchase and removes the entry.
        BillingClient.setPaidForTest(true);
        launch();
        assertTrue(AppPreferences.getInstance().isPurchased());
        assertNull(pref("remove_ad"));
    }
}
