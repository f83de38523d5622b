/*
 * Shows, for Facebook, Twitter and LinkedIn, whether the social manager reports a connection, and
 * fills in the connected profile's nickname, location and thumbnail. While resumed, the screen
 * listens for "Login", "Logout" and "Refresh" broadcasts and redraws its state through
 * handleConnections on each one. Connect buttons open a web activity at the connection's add URL
 * after rewriting it. Disconnect buttons run a background task that calls the manager and then
 * refreshes the application. A redraw therefore follows from a broadcast, not from the tasks
 * themselves.
 */
package com.tortevex.android.ui.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialConnection;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

public class MLPSocialSetupActivity extends MLPBaseActivity {

	/**
	 * Request code used when starting the connect web activity.
	 */
	private static final int CONNECT_REQUEST = 0;

	/**
	 * @param context
	 *            the current context
	 * @return an Intent that when started will start the
	 *         MLPSocialSetupActivity UI.
	 */
	public static Intent createStartActivityIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), MLPSocialSetupActivity.class);
		return intent;
	}

	/** logging tag */
	private static final String TAG = MLPSocialSetupActivity.class.getSimpleName();

	/**
	 * Shows the connected or disconnected layout of each network and fills in
	 * the connected profiles.
	 */
	private void handleConnections() {
		// Each network's connected flag toggles a pair of layouts so that one of its connected and
		// disconnected layouts is visible and the other is gone.
		MLSSocialManager socialManager = getMLPApplication().getSocialManager();

		boolean facebook = socialManager
				.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
		boolean twitter = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
		boolean linkedIn = socialManager
				.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);

		((RelativeLayout) findViewById(R.id.mlp_social_setup_facebook_disconnected_layout))
				.setVisibility((facebook ? View.GONE : View.VISIBLE));
		((RelativeLayout) findViewById(R.id.mlp_social_setup_facebook_connected_layout))
				.setVisibility((facebook ? View.VISIBLE : View.GONE));

		((RelativeLayout) findViewById(R.id.mlp_social_setup_twitter_disconnected_layout))
				.setVisibility((twitter ? View.GONE : View.VISIBLE));
		((RelativeLayout) findViewById(R.id.mlp_social_setup_twitter_connected_layout))
				.setVisibility((twitter ? View.VISIBLE : View.GONE));

		((RelativeLayout) findViewById(R.id.mlp_social_setup_linked_in_disconnected_layout))
				.setVisibility((linkedIn ? View.GONE : View.VISIBLE));
		((RelativeLayout) findViewById(R.id.mlp_social_setup_linked_in_connected_layout))
				.setVisibility((linkedIn ? View.VISIBLE : View.GONE));

		{
			// Profile fields are filled only when the manager returns a connection for the type.
			// Otherwise the views keep whatever they already showed. The thumbnail is downloaded
			// only when non-null, with this activity given to the downloader.
			MLSSocialConnection connection = socialManager
					.getSubjectConnectionType(MLSSocialType.FACEBOOK);
			if (connection != null) {
				TextView nicknameText = (TextView) findViewById(R.id.mlp_social_setup_facebook_nickname_text);
				TextView locationText = (TextView) findViewById(R.id.mlp_social_setup_facebook_location_text);
				ImageView thumbnail = (ImageView) findViewById(R.id.mlp_social_setup_facebook_thumbnail_image);

				nicknameText.setText(connection.getProfileNickname());
				locationText.setText(connection.getProfileLocation());

				if (connection.getProfileThumbnail() != null) {
					getMLPApplication().getImageDownloader().download(
							connection.getProfileThumbnail(), thumbnail, this);
				}
			}
		}

		{
			// Same steps as the Facebook block, using the Twitter view ids.
			MLSSocialConnection connection = socialManager
					.getSubjectConnectionType(MLSSocialType.TWITTER);
			if (connection != null) {
				TextView nicknameText = (TextView) findViewById(R.id.mlp_social_setup_twitter_nickname_text);
				TextView locationText = (TextView) findViewById(R.id.mlp_social_setup_twitter_location_text);
				ImageView thumbnail = (ImageView) findViewById(R.id.mlp_social_setup_twitter_thumbnail_image);

				nicknameText.setText(connection.getProfileNickname());
				locationText.setText(connection.getProfileLocation());

				if (connection.getProfileThumbnail() != null) {
					getMLPApplication().getImageDownloader().download(
							connection.getProfileThumbnail(), thumbnail, this);
				}
			}
		}

		{
			// Same steps as the Facebook block, using the LinkedIn view ids.
			MLSSocialConnection connection = socialManager
					.getSubjectConnectionType(MLSSocialType.LINKED_IN);
			if (connection != null) {
				TextView nicknameText = (TextView) findViewById(R.id.mlp_social_setup_linked_in_nickname_text);
				TextView locationText = (TextView) findViewById(R.id.mlp_social_setup_linked_in_location_text);
				ImageView thumbnail = (ImageView) findViewById(R.id.mlp_social_setup_linked_in_thumbnail_image);

				nicknameText.setText(connection.getProfileNickname());
				locationText.setText(connection.getProfileLocation());

				if (connection.getProfileThumbnail() != null) {
					getMLPApplication().getImageDownloader().download(
							connection.getProfileThumbnail(), thumbnail, this);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LolayLog.d(TAG, "onCreate", "enter");

		super.onCreate(savedInstanceState);

		// The layout must be set here because handleConnections, first run from onResume, looks up
		// all of its views by id and casts them.
		setContentView(R.layout.mlp_social_setup);

		setTitleText(R.string.social);
		setTitleTextVisibility(View.VISIBLE);
		setTitleBackButtonVisibility(View.VISIBLE);
	}

	/**
	 * Created in onResume and cleared in onPause, so it is non-null only while the activity is
	 * resumed.
	 */
	private BroadcastReceiver receiver = null;

	@Override
	protected void onResume() {
		super.onResume();

		getMLPApplication().getTracker().logPage("Android: Social: Setup");

		// A fresh receiver is made on each resume. Any of the three broadcasts redraws the
		// connection state on the main thread, where registered receivers are called.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleConnections();
			}
		};

		// The same receiver is registered under three single-action filters, and the one
		// unregisterReceiver call in onPause removes all three registrations.
		registerReceiver(receiver, new IntentFilter("Login"));
		registerReceiver(receiver, new IntentFilter("Logout"));
		registerReceiver(receiver, new IntentFilter("Refresh"));

		// Draws the current state at once, before the asynchronous refresh started below has
		// finished.
		handleConnections();

		getMLPApplication().refreshAsync(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Must match the registration made in onResume; unregistering a receiver that was never
		// registered throws.
		unregisterReceiver(receiver);
		receiver = null;
	}

	/**
	 * Does nothing when the manager has no connection for the type or the connection has no add
	 * URL.
	 */
	private void connect(View view, MLSSocialType type) {
		MLSSocialManager socialManager = getMLPApplication().getSocialManager();
		MLSSocialConnection connection = socialManager.getSubjectConnectionType(type);

		if (connection != null) {
			URI uri = connection.getAddUrl();
			if (uri != null) {
				URI addUri;
				try {
					// Every literal "CUSTOMIZE" in the URL's ASCII form is replaced with
					// "mylife:dismiss", so a query ending "redirect=CUSTOMIZE" ends
					// "redirect=mylife:dismiss".
					addUri = new URI(uri.toASCIIString().replaceAll("CUSTOMIZE",
							"mylife:dismiss"));
				} catch (URISyntaxException e) {
					// A rewritten string that is not a valid URI quietly cancels the connect.
					return;
				}

				Intent intent = MLPSocialConnectWebActivity.createStartActivityIntent(this, addUri,
						type);
				startActivityForResult(intent, CONNECT_REQUEST);
			}
		}
	}

	private void disconnect(View view, MLSSocialType type) {
		// The type travels as the task's execute argument and arrives as params[0].
		addTaskAndExecute(new DisconnectTask(this), type);
	}

	private class DisconnectTask extends LolayAsyncTask<MLSSocialType, Void, Exception> {

		/**
		 * Only the application is referenced, and only weakly, so the pending task holds neither
		 * it nor this activity alive.
		 */
		private WeakReference<MLPApplication> applicationReference;

		public DisconnectTask(MLPSocialSetupActivity activity) {
			applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
		}

		@Override
		protected Exception doInBackground(MLSSocialType... params) {
			MLSSocialType type = params[0];
			MLPApplication application = applicationReference.get();

			// A null type or a collected application skips the call and reports success.
			if (type != null && application != null) {
				try {
					application.getSocialManager().disconnect(type);
				} catch (LolayException e) {
					// The exception is returned instead of thrown so onPostExecute, on the main
					// thread, can hand it to the application.
					return e;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			LolayLog.d(TAG, "DisconnectTask.onPostExecute", "enter");

			super.onPostExecute(exception);

			MLPApplication application = applicationReference.get();

			// If the application has been collected, the result is dropped.
			if (application != null) {
				if (exception != null) {
					application.handleException(exception);
				} else {
					// After a successful disconnect the application refreshes without an activity,
					// unlike the refreshAsync(this) call in onResume.
					application.refreshAsync();
				}
			}
		}

	}

	/**
	 * Each connect or disconnect handler differs from the others only in the MLSSocialType it
	 * passes along with the view.
	 */
	public void connectFacebookPressed(View view) {
		LolayLog.d(TAG, "connectFacebookPressed", "enter");
		connect(view, MLSSocialType.FACEBOOK);
	}

	public void disconnectFacebookPressed(View view) {
		LolayLog.d(TAG, "disconnectFacebookPressed", "enter");
		disconnect(view, MLSSocialType.FACEBOOK);
	}

	public void connectTwitterPressed(View view) {
		LolayLog.d(TAG, "connectTwitterPressed", "enter");
		connect(view, MLSSocialType.TWITTER);
	}

	public void disconnectTwitterPressed(View view) {
		LolayLog.d(TAG, "disconnectTwitterPressed", "enter");
		disconnect(view, MLSSocialType.TWITTER);
	}

	public void connectLinkedInPressed(View view) {
		LolayLog.d(TAG, "connectLinkedInPressed", "enter");
		connect(view, MLSSocialType.LINKED_IN);
	}

	public void disconnectLinkedInPressed(View view) {
		LolayLog.d(TAG, "disconnectLinkedInPressed", "enter");
		disconnect(view, MLSSocialType.LINKED_IN);
	}
}
