/*
 * Wraps the app's default SharedPreferences behind a process-wide singleton that exposes typed
 * getters and setters for the switches the settings screen uses. The keys match the preference
 * entries, so values written here and values written by the preference screen are the same stored
 * data.
 */
package welletro.simplesln.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPreferences {
	
	/**
	 * Stays null until init is called, so getInstance returns null before that.
	 */
	private static AppPreferences mAppPreferences = null;
	
	private SharedPreferences preferences;

	private AppPreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void init(Context ctx) {
		// Each call replaces the instance; callers that already hold the old instance keep using
		// it.
		mAppPreferences = new AppPreferences(ctx);
	}

	public static AppPreferences getInstance() {
		return mAppPreferences;
	}
	
	public void setServiceEnabled(boolean isEnabled) {
		// commit writes synchronously, so the value can be read back straight away by the next
		// call.
		preferences.edit().putBoolean("service_switch", isEnabled).commit();
	}
	
	public boolean isServiceEnabled() {
		return preferences.getBoolean("service_switch", false);
	}
	
	public void setContactEnabled(boolean enabled) {
        preferences.edit().putBoolean("contact_switch", enabled).commit();
    }
	
	public boolean isContactEnabled() {
        return preferences.getBoolean("contact_switch", false);
    }
	
	public String getLauncherPosition() {
		// When nothing is stored yet, the position defaults to "1" (left); feedback is the only
		// switch shown here that defaults to true.
		return preferences.getString("launcher_position", "1");
	}
	
	public boolean isNavEnabled() {
		return preferences.getBoolean("nav_switch", false);
	}
	
	public boolean isFeedbackEnabled() {
		return preferences.getBoolean("feedback_switch", true);
	}
	
	public void setPurchased(boolean isPurchased) {
		preferences.edit().putBoolean("purchased", isPurchased).commit();
	}
	
	public boolean isPurchased() {
		return preferences.getBoolean("purchased", false);
	}

	public void setIndexingState(boolean done) {
	    preferences.edit().putBoolean("indexing_state", done).commit();
    }

	public boolean isIndexingDone() {
	    return preferences.getBoolean("indexing_state", false);
    }
}
