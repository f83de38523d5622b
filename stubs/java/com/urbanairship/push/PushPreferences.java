/* Stand-in for the push service library's preferences: whether push is on and this device's push id, kept across restarts. */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Push settings stored in shared preferences. The push id is made the first time push is enabled and kept after.
 */
public class PushPreferences {
	private static final String PREFERENCES_NAME = "com.urbanairship.push";
	private static final String PUSH_ENABLED_KEY = "pushEnabled";
	private static final String PUSH_ID_KEY = "pushId";

	private final SharedPreferences preferences;

	PushPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public boolean isPushEnabled() {
		return preferences.getBoolean(PUSH_ENABLED_KEY, false);
	}

	/**
	 * The id push messages are addressed to, or null before push was first enabled.
	 */
	public String getPushId() {
		return preferences.getString(PUSH_ID_KEY, null);
	}

	/**
	 * Stores the setting; enabling makes a push id if there is none yet.
	 */
	void setPushEnabled(boolean enabled) {
		SharedPreferences.Editor editor = preferences.edit().putBoolean(PUSH_ENABLED_KEY, enabled);
		if (enabled && getPushId() == null) {
			editor.putString(PUSH_ID_KEY, UUID.randomUUID().toString());
		}
		editor.commit();
	}
}
