/*
 * Shadows the hidden android.app.ActivityClient so that each finishSubActivity call only appends
 * its request code to codes.
 */
package com.tortevex.host;

import android.os.IBinder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the request codes an activity closes its sub-activities by (finishActivity), as the system sees them. */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class SubActivityClosings {
	/**
	 * Static and shared by all tests, and this class never clears it. The copy-on-write list
	 * allows reading while codes are being added.
	 */
	public static final List<Integer> codes = new CopyOnWriteArrayList<>();

	@Implementation
	protected void finishSubActivity(IBinder token, String resultWho, int requestCode) {
		codes.add(requestCode);
	}
}
