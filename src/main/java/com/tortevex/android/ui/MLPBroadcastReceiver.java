/*
 * Handles push intents from the Urban Airship PushManager according to their action. Only an
 * opened notification with a numeric messageId starts an activity. Received pushes, finished
 * registrations and all other actions are only logged.
 */
package com.tortevex.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lolay.android.log.LolayLog;
import com.urbanairship.push.PushManager;

/**
 * Receives the push intents. Opening a notification that names a mail message brings up the main
 * activity, which shows that message; the other actions are only logged.
 */
public class MLPBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = LolayLog.buildTag(MLPBroadcastReceiver.class);

	/**
	 * Payload key holding the id of the mail message a notification is about.
	 */
	private static final String MESSAGE_ID_KEY = "messageId";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The alert text is read once and used for logging in both push branches.
		String alert = intent.getStringExtra(PushManager.EXTRA_ALERT);

		if (PushManager.ACTION_NOTIFICATION_OPENED.equals(action)) {
			// The id arrives as a string extra; when it is missing, the notification is logged and
			// nothing is started.
			String messageId = intent.getStringExtra(MESSAGE_ID_KEY);
			LolayLog.i(TAG, "onReceive", "Notification opened alert=%s messageId=%s", alert, messageId);
			if (messageId != null) {
				try {
					// Whitespace is trimmed first, so " 42 " opens message 42; non-digits and
					// values beyond the long range fall to the catch below.
					Intent mainIntent = MLPMainActivity.createStartActivityIntent(context, Long.parseLong(messageId.trim()));
					// Started from outside an activity, so it needs its own task.
					mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mainIntent);
				} catch (NumberFormatException e) {
					// A bad id is logged and dropped, and no activity is started.
					LolayLog.w(TAG, "onReceive", "Ignoring notification with bad messageId=%s", messageId);
				}
			}
		} else if (PushManager.ACTION_PUSH_RECEIVED.equals(action)) {
			LolayLog.i(TAG, "onReceive", "Push received alert=%s messageId=%s", alert, intent.getStringExtra(MESSAGE_ID_KEY));
		} else if (PushManager.ACTION_REGISTRATION_FINISHED.equals(action)) {
			// Logs the APID that the push service assigned.
			LolayLog.i(TAG, "onReceive", "Registration finished apid=%s", intent.getStringExtra(PushManager.EXTRA_APID));
		} else {
			LolayLog.d(TAG, "onReceive", "Unhandled action=%s", action);
		}
	}
}
