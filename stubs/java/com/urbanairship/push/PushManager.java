/* Stand-in for the push service library's push manager: keeps the push setting and id, and delivers its broadcasts locally, no network. */
package com.urbanairship.push;

import android.content.Context;
import android.content.Intent;

import com.lolay.android.log.LolayLog;
import com.urbanairship.UAirship;

import java.util.Map;

/**
 * Turns push on and off and sends the push broadcasts as explicit intents to the app's receiver class.
 */
public class PushManager {
	private static final String TAG = LolayLog.buildTag(PushManager.class);

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";

	private static PushManager shared;

	private final Context context;
	private final PushPreferences preferences;
	private Class<?> intentReceiver;

	private PushManager(Context context) {
		this.context = context;
		this.preferences = new PushPreferences(context);
	}

	/**
	 * The push manager of the running {@link UAirship}; a new take-off gets a new manager.
	 */
	public static synchronized PushManager shared() {
		Context context = UAirship.shared().getApplicationContext();
		if (shared == null || shared.context != context) {
			shared = new PushManager(context);
		}
		return shared;
	}

	/**
	 * Turns push on and reports the finished registration with the push id to the receiver.
	 */
	public static void enablePush() {
		PushManager manager = shared();
		manager.preferences.setPushEnabled(true);
		LolayLog.i(TAG, "enablePush", "pushId=%s", manager.preferences.getPushId());
		// The registration-finished broadcast goes out at once here, carrying the locally stored
		// id; in the library it arrives later, after registration over the network.
		Intent intent = manager.receiverIntent(ACTION_REGISTRATION_FINISHED);
		if (intent != null) {
			intent.putExtra(EXTRA_APID, manager.preferences.getPushId());
			manager.context.sendBroadcast(intent);
		}
	}

	public static void disablePush() {
		shared().preferences.setPushEnabled(false);
		LolayLog.i(TAG, "disablePush", "push disabled");
	}

	public PushPreferences getPreferences() {
		return preferences;
	}

	public void setIntentReceiver(Class<?> intentReceiver) {
		this.intentReceiver = intentReceiver;
	}

	public Class<?> getIntentReceiver() {
		return intentReceiver;
	}

	/**
	 * Plays the user opening a push notification: the receiver gets ACTION_NOTIFICATION_OPENED with the alert and
	 * the custom extras as string extras. Nothing is delivered while push is disabled.
	 */
	public void openNotification(Context context, String alert, Map<String, String> extras) {
		if (!preferences.isPushEnabled()) {
			LolayLog.w(TAG, "openNotification", "push disabled, dropping alert=%s", alert);
			return;
		}
		Intent intent = receiverIntent(ACTION_NOTIFICATION_OPENED);
		if (intent == null) {
			LolayLog.w(TAG, "openNotification", "no intent receiver, dropping alert=%s", alert);
			return;
		}
		intent.putExtra(EXTRA_ALERT, alert);
		intent.putExtra(EXTRA_APID, preferences.getPushId());
		if (extras != null) {
			for (Map.Entry<String, String> extra : extras.entrySet()) {
				intent.putExtra(extra.getKey(), extra.getValue());
			}
		}
		context.sendBroadcast(intent);
	}

	private Intent receiverIntent(String action) {
		return intentReceiver == null ? null : new Intent(action).setClass(context, intentReceiver);
	}
}
