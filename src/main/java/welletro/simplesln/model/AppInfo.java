/*
 * Describes one launchable app entry: its package name and label, plus an optional settings action
 * with a readable name derived from it. Entries built from an ApplicationInfo take the label from
 * the PackageManager. Calling setSettingsAction marks an entry as a settings shortcut and fills
 * the display name that the result list prefers over the label.
 */
package welletro.simplesln.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

public class AppInfo {
    public String label;
    public String packageName;
    private String settingsAction;
    private String displayName;

    /**
     * Leaves every field null.
     */
    public AppInfo() {
        // no need to handle here
    }

    public AppInfo(Context context, ApplicationInfo appInfo) {
        this.label = context.getPackageManager().getApplicationLabel(appInfo).toString();
        this.packageName = appInfo.packageName;
    }

    // Stores the settings action and derives a title-cased display name from it.
    public void setSettingsAction(String settingsAction) {
        if (!TextUtils.isEmpty(settingsAction)) {
            this.settingsAction = settingsAction;
            // Example: "android.settings.WIFI_SETTINGS" becomes "WIFI SETTINGS" here, and the loop
            // then builds "Wifi Settings".
            String label = settingsAction.replace("android.settings.", "").replaceAll("_", " ");
            displayName = "";
            for (int i = 0; i < label.length(); i++) {
                // The first letter and each letter after a space are upper-cased, and all the
                // others are lower-cased.
                if (i == 0) {
                    displayName += Character.toUpperCase(label.charAt(i));
                } else {
                    if (label.charAt(i - 1) == ' ') {
                        displayName += Character.toUpperCase(label.charAt(i));
                    } else
                        displayName += Character.toLowerCase(label.charAt(i));
                }
            }
        }

    }

    public String getSettingsAction() {
        return settingsAction;
    }

    public String getDisplayName() {
        // Stays null until setSettingsAction receives a non-empty action.
        return displayName;
    }
}
