/*
 * Shows the settings fragment and keeps the remove-ads state in step with billing. Each time the
 * screen comes forward it asks the billing client whether the product is owned. It stores the
 * answer in AppPreferences and shows or hides the fragment's entry to match.
 */
package welletro.simplesln.com.welletro;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;

import welletro.simplesln.fragments.SettingsFragment;
import welletro.simplesln.prefs.AppPreferences;

/**
 * Launcher activity: shows the settings and offers the remove-ads purchase while it is not owned.
 */
public class SettingsActivity extends Activity {

    private static final String REMOVE_AD_PRODUCT = "remove_ad";
    private final BillingClient billingClient = new BillingClient();
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment reads AppPreferences as soon as it is created, even when restored.
        AppPreferences.init(this);
        super.onCreate(savedInstanceState);
        settingsFragment = new SettingsFragment();
        // replace runs on every create, so settingsFragment always names the fragment that is now
        // in the content view.
        getFragmentManager().beginTransaction().replace(android.R.id.content, settingsFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPurchased(billingClient.isPurchased(REMOVE_AD_PRODUCT));
    }

    public void purchaseRemoveAd() {
        // A failed purchase leaves the stored flag as it was and only shows a toast.
        if (billingClient.purchase(this, REMOVE_AD_PRODUCT)) {
            setPurchased(true);
        } else {
            Toast.makeText(this, "Purchase not completed, ads stay on", Toast.LENGTH_SHORT).show();
        }
    }

    private void setPurchased(boolean purchased) {
        AppPreferences.getInstance().setPurchased(purchased);
        settingsFragment.setRemoveAdVisible(!purchased);
    }
}
