/* Stand-in for the outside Flurry analytics tracker: keeps session and user state and logs what it would report, no network. */
package com.lolay.android.tracker;

import android.content.Context;

import com.lolay.android.log.LolayLog;

import java.util.Map;

/**
 * Tracker for the Flurry service. Page views and events are written to the log with the user attributes.
 */
public class LolayFlurryTracker extends LolayBaseTracker {
	private final Context context;
	private final String apiKey;
	private final String appVersion;

	public LolayFlurryTracker(Context context, String apiKey, String appVersion) {
		this.context = context;
		this.apiKey = apiKey;
		this.appVersion = appVersion;
	}

	@Override
	public void startSession() {
		super.startSession();
		LolayLog.i(getTag(), "startSession", "package=%s, apiKey=%s, appVersion=%s", context.getPackageName(), apiKey, appVersion);
	}

	@Override
	protected void track(boolean page, String name, Map<Object, Object> parameters) {
		LolayLog.i(getTag(), page ? "logPage" : "logEvent", "name=%s, inSession=%s, parameters=%s, %s", name, isInSession(),
				parameters, describeUser());
	}

	/**
	 * Flurry gives the app no user id.
	 */
	@Override
	protected String getId() {
		return null;
	}
}
