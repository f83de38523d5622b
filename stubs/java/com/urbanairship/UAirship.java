/* Stand-in for the push service library's entry point: remembers the application and options between take-off and landing. */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.lolay.android.log.LolayLog;

/**
 * The push service's process-wide state: started by {@link #takeOff} and ended by {@link #land}.
 */
public class UAirship {
	private static final String TAG = LolayLog.buildTag(UAirship.class);

	private static UAirship shared;

	private final Application application;
	private final AirshipConfigOptions options;

	private UAirship(Application application, AirshipConfigOptions options) {
		this.application = application;
		this.options = options;
	}

	/**
	 * Starts the service for the application; a second take-off by the same application is ignored.
	 */
	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		// A take-off by a different application replaces the running instance here, whereas the
		// library logs an error and ignores every second take-off.
		if (shared != null && shared.application == application) {
			LolayLog.w(TAG, "takeOff", "already flying, ignoring");
			return;
		}
		shared = new UAirship(application, options);
		LolayLog.i(TAG, "takeOff", "appKey=%s, inProduction=%s, transport=%s, pushServiceEnabled=%s", options.getAppKey(),
				options.inProduction, options.transport, options.pushServiceEnabled);
	}

	public static synchronized void land() {
		shared = null;
		LolayLog.i(TAG, "land", "landed");
	}

	/**
	 * The running instance; take-off must have happened.
	 */
	public static synchronized UAirship shared() {
		if (shared == null) {
			throw new IllegalStateException("UAirship.takeOff must be called first");
		}
		return shared;
	}

	public Context getApplicationContext() {
		return application.getApplicationContext();
	}

	public AirshipConfigOptions getAirshipConfigOptions() {
		return options;
	}
}
