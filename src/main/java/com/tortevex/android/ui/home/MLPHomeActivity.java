/*
 * Shows the home tab: a logged-out layout, or a summary of the logged-in subject's profile that is
 * rebuilt on each resume and on every Login, Logout or Refresh broadcast received while resumed.
 * handleLoggedIn reads the profile, social and bootstrap state from the application's managers and
 * fills the name, location, photo, premium buttons, social labels, completion bar and badge
 * counts. Button handlers either switch tabs in the parent's TabHost or start other screens
 * through the parent with fixed request codes. onActivityResult handles codes 2, 3, 7, 8 and 17
 * and passes every other code to the base class.
 */
package com.tortevex.android.ui.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.tortevex.android.ui.wsfy.MLPWsfyActivity;

import java.io.IOException;
import java.net.URI;

public class MLPHomeActivity extends MLPBaseActivity {

	private static final String TAG = MLPHomeActivity.class.getSimpleName();

	/**
	 * Medium photo URL last handed to the image downloader. It is compared case-insensitively with
	 * the profile's current URL so the photo is fetched only when it changes. It is cleared on
	 * pause and on logout, so the photo is fetched again after the next resume or login.
	 */
	private URI profilePhotoUrl;
	/**
	 * Created anew in each onResume and unregistered in onPause, so it is non-null only while the
	 * activity is resumed.
	 */
	private BroadcastReceiver receiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: enter");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume: enter");
		super.onResume();
		
		getMLPApplication().getTracker().logPage("Android: Home");
		
		// The screen is built before the receiver is registered, so the first build never comes
		// from a broadcast.
		handleLoggedIn();
		
		// One receiver serves all three actions. Any action other than "Refresh" calls
		// handleLoggedIn(false), which sets the content view again.
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d(TAG, String.format("Received broadcast with action %s", intent.getAction()));
				
				if ("Refresh".equals(intent.getAction())) {
					// Refresh
					handleRefresh();
				} else {
					// Login/logout
					handleLoggedIn();
				}
				
			}
			
		};
		
		// The same receiver is registered under three filters. The single unregisterReceiver call
		// in onPause removes all of them.
		registerReceiver(receiver, new IntentFilter("Login"));
		registerReceiver(receiver, new IntentFilter("Logout"));
		registerReceiver(receiver, new IntentFilter("Refresh"));
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Forces the next handleLoggedIn to download the photo again.
		profilePhotoUrl = null;
		unregisterReceiver(receiver);
		receiver = null;
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		Log.d(TAG, String.format("onCreateDialog: id=%s", id));
		
		// The base class gets the first chance at every id. The photo source dialog is built only
		// when it returns null, and it uses the parent activity as its context.
		Dialog dialog = super.onCreateDialog(id, bundle);
		
		if (dialog == null) {
			switch (id) {
				// Photo source dialog
				case PHOTO_SOURCE_DIALOG: {
					dialog = createPhotoSourceDialog(getParent());
					break;
				}
			}
		}
		
		return dialog;
	}
	
	private void handleRefresh() {
		handleLoggedIn(true);
	}
	
	private void handleLoggedIn() {
		handleLoggedIn(false);
	}
	
	/**
	 * With isRefresh true and the profile layout already showing, the existing views are kept and
	 * only their values are updated. Otherwise mlp_profile is inflated again. If the user is
	 * logged out or has no profile, mlp_home is shown instead.
	 */
	private synchronized void handleLoggedIn(boolean isRefresh) {
		Log.d(TAG, "handleLoggedIn: enter");
		
		final MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
		
		if (isLoggedIn() && profile != null) {
			View rootView = findViewById(R.id.layout_mlp_profile);
			LolayLog.d(TAG, "handleLoggedIn", "isRefresh = %s, logged in with non-null subject profile, rootView of mlp_profile is %s", isRefresh, (rootView == null ? "null" : "not null"));
			// Example: a Refresh broadcast while mlp_home is showing finds no rootView, so
			// mlp_profile is still inflated before the views are filled.
			if (!isRefresh || rootView == null) {
				// Login only
				setContentView(R.layout.mlp_profile);
			}
			
			((TextView)findViewById(R.id.tvLocationLabel)).setText(getLocationText(profile.getCityState()));
			((TextView)findViewById(R.id.tvNameAge)).setText(profile.getFullNameAge());
			((TextView)findViewById(R.id.tvHometownLabel)).setText(getHometownText(profile.getHomeCityState()));
			// If there is no creation date, null is passed to getMemberSinceText rather than a
			// formatted date.
			if (profile.getDateCreated() != null) {
				((TextView)findViewById(R.id.tvMemberSinceLabel)).setText(getMemberSinceText(MLPUtility.formatMdYYYY(profile.getDateCreated())));
			} else{
				((TextView)findViewById(R.id.tvMemberSinceLabel)).setText(getMemberSinceText(null));
			}
			
			URI mediumUrl = null;
			if (profile.getPhoto() != null) {
				mediumUrl = profile.getPhoto().getMediumUrl();
			}
			LolayLog.d(TAG, "handleLoggedIn", "mediumUrl = %s", mediumUrl);
			LolayLog.d(TAG, "handleLoggedIn", "profilePhotoUrl = %s", profilePhotoUrl);
			if (profilePhotoUrl != null) {
				LolayLog.d(TAG, "handleLoggedIn", "mediumUrl.equals(profilePhotoUrl) is %s", (mediumUrl != null && mediumUrl.toASCIIString().equalsIgnoreCase(profilePhotoUrl.toASCIIString())));
			} else {
				LolayLog.d(TAG, "handleLoggedIn", "profilePhotoUrl is null!!!");
			}
			
			ImageView imageView = (ImageView)findViewById(R.id.imgProfilePhoto);
			// A download starts only when there is a medium URL and it differs from the stored
			// one, ignoring case. If the medium URL is null, both the image and profilePhotoUrl
			// are left unchanged.
			if ((mediumUrl != null && profilePhotoUrl == null) || (mediumUrl != null && profilePhotoUrl != null && !mediumUrl.toASCIIString().equalsIgnoreCase(profilePhotoUrl.toASCIIString()))) {
				
				profilePhotoUrl = mediumUrl;
				LolayLog.d(TAG, "handleLoggedIN", "Got new profile photo URL, so getting new photo now");
				getMLPApplication().getImageDownloader().download(mediumUrl, imageView, this);
				// Once a download has started, the image stops responding to clicks.
				imageView.setOnClickListener(null);
			}
			
			// Exactly one of the two buttons is visible, chosen by the premium flag.
			if (profile.isPremium()) {
				findViewById(R.id.btnUpgrade).setVisibility(View.GONE);
				findViewById(R.id.btnPremiumMember).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.btnUpgrade).setVisibility(View.VISIBLE);
				findViewById(R.id.btnPremiumMember).setVisibility(View.GONE);
			}

			// Social networks
			MLSSocialManager socialManager = getMLPApplication().getSocialManager();
			// Each flag picks either the setup label or the connected label for its network, and
			// also adds to the completion percentage below.
			final boolean hasFacebook = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
			final boolean hasTwitter = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
			final boolean hasLinkedIn = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);
			((TextView)findViewById(R.id.facebook_setup_text)).setVisibility(hasFacebook ? View.GONE : View.VISIBLE);
			((TextView)findViewById(R.id.facebook_connected_text)).setVisibility(hasFacebook ? View.VISIBLE : View.GONE);
			((TextView)findViewById(R.id.twitter_setup_text)).setVisibility(hasTwitter ? View.GONE : View.VISIBLE);
			((TextView)findViewById(R.id.twitter_connected_text)).setVisibility(hasTwitter ? View.VISIBLE : View.GONE);
			((TextView)findViewById(R.id.linked_in_setup_text)).setVisibility(hasLinkedIn ? View.GONE : View.VISIBLE);
			((TextView)findViewById(R.id.linked_in_connected_text)).setVisibility(hasLinkedIn ? View.VISIBLE : View.GONE);
			
			// Completion
			int percentComplete = profile.percentCompletion();
			// Each connected network adds 10 to the profile's own percentage. Example: 70 plus
			// Facebook and Twitter gives 90, so the bar shows 90. Only exactly 100 hides the
			// completion section; any other value, even above 100, is shown on the bar.
			if (hasFacebook) percentComplete += 10;
			if (hasTwitter) percentComplete += 10;
			if (hasLinkedIn) percentComplete += 10;
			if (percentComplete == 100) {
				findViewById(R.id.mlp_profile_completion_divider).setVisibility(View.GONE);
				findViewById(R.id.mlp_profile_completion_layout).setVisibility(View.GONE);
				findViewById(R.id.tvBetterResults).setVisibility(View.GONE);
			} else {
				((ProgressBar)findViewById(R.id.progressBarProfileCompletion)).setProgress(percentComplete);
				TextView tvPercentComp = (TextView)findViewById(R.id.tvPercentComplete);
				tvPercentComp.setText(getString(R.string.completedProfile, percentComplete));
			}
			
			// WSFY Badge
			int wsfyCount = getMLPApplication().getProfileManager().getSubjectWsfyCount();
			int wvypCount = getMLPApplication().getProfileManager().getSubjectWvypCount();
			// The badge shows the sum of both counts; for example, 2 and 3 show "5". A total of
			// zero or less hides it.
			int totalCount = wsfyCount+wvypCount;
			Button btnWsfyBadge = (Button) findViewById(R.id.btn_wsfy_badge);
			if ( totalCount > 0 ) {
				btnWsfyBadge.setText(String.valueOf(totalCount));
				btnWsfyBadge.setVisibility(View.VISIBLE);
			} else {
				btnWsfyBadge.setVisibility(View.GONE);
			}

			// recently saved search count badge
			int searchPeopleNewCount = getMLPApplication().getProfileManager().getSearchPeopleNewCount();
			Button btnFindAnyoneBadge = (Button) findViewById(R.id.btn_find_anyone_badge);
			// The badge shows the new saved-search count only when it is positive.
			if ( searchPeopleNewCount > 0 ) {
				btnFindAnyoneBadge.setText(String.valueOf(searchPeopleNewCount));
				btnFindAnyoneBadge.setVisibility(View.VISIBLE);
			} else {
				btnFindAnyoneBadge.setVisibility(View.GONE);
			}
			
		} else {
			// Clearing the URL ensures the photo is downloaded after the next login.
			profilePhotoUrl = null;
			setContentView(R.layout.mlp_home);
		}

	}

	/**
	 * Routes in three ways: not logged in goes to registration (code 3), premium goes to WSFY
	 * (code 20), and anything else goes to subscription (code 7). A logged-in user with a null
	 * profile falls into the subscription branch.
	 */
	public void wsfyPressed(View view) {
		MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
		if (!isLoggedIn()) {
			Log.d(TAG, "wsfyPressed: not logged in, showing registration");
			getParent().startActivityForResult(MLPRegistrationActivity.createStartActivityIntent(this, MLSPathwayType.WSFY), 3);
		} else if (profile != null && profile.isPremium()) {
			Log.d(TAG, "wsfyPressed: logged in and is premium member, showing WSFY page");
			getParent().startActivityForResult(MLPWsfyActivity.createStartActivityIntent(this), 20);
		} else {
			Log.d(TAG, "wsfyPressed: not a premium member, showing subscription");
			startSubscriptionActivityForResult(MLSPathwayType.WSFY, 7);
		}
		
	}
	
	public void upgradeToPremiumPressed(View view) {
		Log.d(TAG, "wsfyPressed: not a premium member, showing subscription");
		// Uses the Direct pathway with code 8, which onActivityResult uses to switch to the
		// premium button.
		startSubscriptionActivityForResult(MLSPathwayType.Direct, 8);
	}

	public void socialPressed(View view) {
		// Requires this activity to be hosted in a parent whose layout contains the standard
		// tabhost.
		final TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(MLPMainActivity.SOCIAL_INDEX);

	}
	
	public void quickTourPressed(View view) {
		Intent intent = MLPQuickTourActivity.createStartActivityIntent(MLPHomeActivity.this);
		// The "IsModal" flag is passed to the tour screen.
		intent.putExtra("IsModal", true);
		
		getParent().startActivityForResult(intent, 4);
	}
	
	public void videoTourPressed(View view) {
		URI url = getMLPApplication().getBootstrapManager().getCurrentConfig().getVideoTour();
		LolayLog.d(TAG, "videoTourPressed", "Request video tour at URL %s", url);
		// If the config has no video tour URL, the press does nothing.
		if (url != null) {
			getParent().startActivityForResult(youTubeIntent(url), 5);
		}
	}

	public void findAnyonePressed(View view) {
		final TabHost tabHost = (TabHost) getParent().findViewById(android.R.id.tabhost);
		tabHost.setCurrentTab(MLPMainActivity.SEARCH_INDEX);

	}

	public void completePressed(View view) {
		getParent().startActivityForResult(MLPMyProfileActivity.createStartActivityIntent(this), 6);
	}
	
	public void addPhotoPressed(View view) {
		// Photo source dialog
		showDialog(PHOTO_SOURCE_DIALOG);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));
		
		switch (requestCode) {
			
			// Registration
			case 2:
			// After a successful registration, the subject profile is assumed to be loaded.
			// Premium users go straight to WSFY; others must pass through subscription first,
			// under code 7.
			case 3: {
				if (resultCode == Activity.RESULT_OK) {
					MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
					if (profile.isPremium()) {
						Log.d(TAG, "Premium user, showin WSFY");
						startWsfyActivity();
					} else {
						Log.d(TAG, "Non-Premium user, showin WSFY");
						// Free (must visit subscription page)
						startSubscriptionActivityForResult(MLSPathwayType.WSFY, 7);
					}
				}
				break;
			}
			// Subscription from WSFY
			case 7: {
				if (resultCode == Activity.RESULT_OK) {
					// Marks this activity's own result as OK before opening WSFY with a plain
					// startActivity, which returns no result.
					setResult(Activity.RESULT_OK);
					startWsfyActivity();
				}
				break;
			}
			// Subscription from the upgrade button
			case 8: {
				// Only a completed purchase (RESULT_OK) switches to the premium button, without
				// reloading the profile.
				if (resultCode == Activity.RESULT_OK) {
					findViewById(R.id.btnUpgrade).setVisibility(View.GONE);
					findViewById(R.id.btnPremiumMember).setVisibility(View.VISIBLE);
				}
				break;
			}
			// Captured photo
			case 17: {
				// Handled when result data is present or the camera answered OK without any; the
				// data's URI is used first, then the photo file URI.
				if (data != null || resultCode == Activity.RESULT_OK) {
					// The photo's location is taken from the returned data when present, otherwise
					// from photoFileUri.
					Uri uri = data != null ? data.getData() : null;
					if (uri == null) {
						uri = photoFileUri;
					}
					
					try {
						Bitmap bitmap = decodeCapturedImage(uri);
						
						// The decoded bitmap is saved under the subject's user id by a task queued
						// through addTaskAndExecute.
						long usernum = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();

						addTaskAndExecute(new SavePhotoTask(usernum, bitmap));
						
					} catch (IOException e) {
						// The photo is not saved if the image cannot be read; the user is told.
						Log.e(TAG, "could not find the image's file.", e);
						handleException(e);
					}
				}
				break;
			}
			// Codes not handled here, such as 4, 5, 6 and 20, go to the base class.
			default: {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	private void startWsfyActivity() {
		Intent intent = MLPWsfyActivity.createStartActivityIntent(this);
		startActivity(intent);
	}
	
	private void startSubscriptionActivityForResult(MLSPathwayType pathway,
			int subscriptionRequestCode) {
		// The two null arguments and INTEGER_UNKNOWN are passed through unchanged. Only the
		// pathway and request code differ between callers.
		Intent intent = MLPSubscriptionActivity.createStartActivityIntent(MLPHomeActivity.this, null, null, MLPGlobals.INTEGER_UNKNOWN, pathway);
		getParent().startActivityForResult(intent, subscriptionRequestCode);
	}


	/**
	 * Returning false means no options menu is shown for this tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
}
