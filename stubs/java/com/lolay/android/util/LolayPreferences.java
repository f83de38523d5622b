/* Stand-in for the outside utility library's preference helper: stores objects as Base64 Java serialization. */
package com.lolay.android.util;

import android.content.SharedPreferences;
import android.util.Base64;

import com.lolay.android.log.LolayLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps serializable objects in shared preferences as Base64 strings.
 */
public final class LolayPreferences {
	private static final String TAG = LolayLog.buildTag(LolayPreferences.class);

	private LolayPreferences() {
	}

	/**
	 * The object stored under the key, or null when there is none or it cannot be read back.
	 */
	public static Object getObject(SharedPreferences preferences, String key) {
		String encoded = preferences.getString(key, null);
		if (encoded == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (IOException | ClassNotFoundException | IllegalArgumentException e) {
			LolayLog.w(TAG, "getObject", e, "could not read key=%s", key);
			return null;
		}
	}

	/**
	 * Stores the object under the key; null removes the key.
	 */
	public static void setObject(SharedPreferences preferences, Serializable value, String key) {
		SharedPreferences.Editor editor = preferences.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				ObjectOutputStream out = new ObjectOutputStream(bytes);
				out.writeObject(value);
				out.close();
			} catch (IOException e) {
				throw new IllegalArgumentException("Cannot serialize the value for key " + key, e);
			}
			editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
		}
		editor.commit();
	}
}
