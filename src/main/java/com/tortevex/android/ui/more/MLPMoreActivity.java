/*
 * Shows a menu of items that open other screens, a prefilled feedback email and pages named in the
 * bootstrap config. The My Profile row is shown only while logged in; that state is checked in
 * onResume and again on each Login or Logout broadcast until onPause unregisters the receiver.
 * Most click handlers launch through getParent(), so this activity must be hosted inside a parent
 * activity and those results go to the parent, while My Profile and Push Settings launch from this
 * activity itself. Links whose config URI is null do nothing.
 */
package com.tortevex.android.ui.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPWebActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.urbanairship.push.PushManager;

import java.net.URI;

/*
 * MoreActivity
 * 
 * Provides static links to additional content as well as additional configuration points.
 *
 */
public class MLPMoreActivity extends MLPBaseActivity {
	private static final String TAG = LolayLog.buildTag(MLPMoreActivity.class);

	/**
	 * Set in onResume and cleared in onPause; one receiver serves both actions.
	 */
	private BroadcastReceiver receiver = null;

	/**
	 * Shows or hides the profile row and its divider together so they never disagree.
	 */
	private void handleItems() {
		if (isLoggedIn()) {
			viewSetVisibility(R.id.my_profile_layout, View.VISIBLE);
			viewSetVisibility(R.id.my_profile_divider, View.VISIBLE);
		} else {
			viewSetVisibility(R.id.my_profile_layout, View.GONE);
			viewSetVisibility(R.id.my_profile_divider, View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mlp_more);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		getMLPApplication().getTracker().logPage("Android: More");
		
		// Register for the broadcast receiver.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Update the title buttons.
				handleItems();
			}
		   
		};
		registerReceiver(receiver, new IntentFilter("Login"));
		registerReceiver(receiver, new IntentFilter("Logout"));
		
		// Applies the current login state, covering changes made while paused.
		handleItems();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // Unregister for the broadcast receiver.
		unregisterReceiver(receiver);
		receiver = null;
	}

	/*
	 * My Profile
	 */
	public void onMyProfileClicked(View view) {
		LolayLog.v(TAG, "onMyProfileClicked", "enter");
		startActivityForResult(MLPMyProfileActivity.createStartActivityIntent(this), 6);
	}

	/*
	 * Push Settings
	 */
	public void onPushClicked(View view) {
		LolayLog.v(TAG, "onPushEnabledClicked", "enter");
		// Request code 21; started from this activity rather than its parent, so the result comes
		// back here.
		startActivityForResult(MLPPushSettingsActivity.createStartActivityIntent(this), 21);
	}
	
	/*
	 * Mailto to send us feedback.
	 */
	public void onSendUsFeedbackClicked(View view) {
		LolayLog.v(TAG, "onSendUsFeedbackClicked", "enter");

		MLPApplication application = getMLPApplication();
		
		// The chooser lets the user pick a mail app; the recipient is the feedback address from
		// the current bootstrap config.
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		
		// Send to feedback
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { application.getBootstrapManager().getCurrentConfig().getFeedbackEmail() });
		
		// Subject 
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "MyLife Android Feedback");
        
        // Build a message body containing the identifying information.
        StringBuilder sb = new StringBuilder(1024);
        // The body starts with blank lines so the user can type above the diagnostic block that
        // follows.
        sb.append("\n\n\n-- Version Info --");
        
        // Hack: Package name is in the reverse.  Take the last piece of the package name.
        String appName = application.getPackageName();
        // Same last-segment rule as the About screen: the text after the final dot, or the whole
        // name if there is none.
        appName = appName.substring(appName.lastIndexOf(".") + 1);
        sb.append("\nApplication: ").append(appName);
        
        // App version.
        sb.append("\nVersion: ");
        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            String appVersion = packageInfo.versionName;
            sb.append(appVersion);
        } catch (PackageManager.NameNotFoundException e) {
            LolayLog.w(TAG, "onSendUsFeedback", "Name error trying to load the appVersion, suppressing appVersion parameter.");
            // Unlike the About screen, a missing version is written as Unknown so the line is
            // never left blank.
            sb.append("Unknown");
        }
        
        // Build info.
        sb.append("\nManufacturer: ").append(Build.MANUFACTURER);
        sb.append("\nProduct: ").append(Build.PRODUCT);
        sb.append("\nModel: ").append(Build.MODEL);
        sb.append("\nRelease Version: ").append(Build.VERSION.RELEASE);
        sb.append("\nSDK Version: ").append(Build.VERSION.SDK);
        
        // User info.
        if (isLoggedIn()) {
            // User details are added only when logged in; the profile is read at that moment.
            sb.append("\n\n\n-- User Info --");	
            MLSProfile profile = application.getProfileManager().getSubjectProfile();
	        sb.append("\nName: ").append(profile.getFullName());
	        sb.append("\nUser ID: ").append(profile.getUserId());
        }

        // Push info
        sb.append("\n\nPush Info:");	
        sb.append("\nPush Service: ");
        sb.append(PushManager.shared().getPreferences().isPushEnabled() ? "Enabled" : "Disabled");
        sb.append("\nPush ID: ");
        sb.append(PushManager.shared().getPreferences().getPushId());
        
        sb.append("\n\n");
        emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
        
 		Intent choice = Intent.createChooser(emailIntent, "Send Feedback Email");
 		// Launched from the parent with request code 13, so the parent activity receives the
 		// result.
 		getParent().startActivityForResult(choice, 13);
 		
 		getMLPApplication().getTracker().logEvent("Android: Feedback");
	}
	
	/*
	 * Terms and Conditions
	 */
	public void onTermsAndConditionsClicked(View view) {
		LolayLog.v(TAG, "onTermsAndConditionsClicked", "enter");
		// Terms, privacy and about pages share request code 14 and open in MLPWebActivity with a
		// fixed title; a null URI from the config makes the tap do nothing.
		URI url = getMLPApplication().getBootstrapManager().getCurrentConfig().getTermsUrl();
		if (url != null) {
			getParent().startActivityForResult(MLPWebActivity.createStartActivityIntent(this, url, "Terms and Conditions"), 14);
		}
	}

	/*
	 * Privacy Policy
	 */
	public void onPrivacyPolicyClicked(View view) {
		LolayLog.v(TAG, "onPrivacyPolicyClicked", "enter");
		URI url = getMLPApplication().getBootstrapManager().getCurrentConfig().getPrivacyUrl();
		if (url != null) {
			getParent().startActivityForResult(MLPWebActivity.createStartActivityIntent(this, url, "Privacy Policy"), 14);
		}
	}

	/*
	 * About this MyLife Member View
	 */
	public void onAboutMyLifeClicked(View view) {
		LolayLog.v(TAG, "onAboutMyLifeClicked", "enter");
		URI url = getMLPApplication().getBootstrapManager().getCurrentConfig().getAboutUrl();
		if (url != null) {
			getParent().startActivityForResult(MLPWebActivity.createStartActivityIntent(this, url, "About MyLife"), 14);
		}
	}
	
	/*
	 * Quick Tour
	 */
	public void onQuickTourClicked(View view) {
		LolayLog.v(TAG, "onQuickTourClicked", "enter");
		Intent intent = MLPQuickTourActivity.createStartActivityIntent(this);
		intent.putExtra("IsModal", true);
		getParent().startActivityForResult(intent, 4);
	}
		
	/*
	 * Video Tour
	 */
	public void onVideoTourClicked(View view) {
		LolayLog.v(TAG, "onVideoTourClicked", "enter");
		// A null video URI makes the tap do nothing; otherwise youTubeIntent builds the intent,
		// launched from the parent with request code 5.
		URI videoTour = getMLPApplication().getBootstrapManager().getCurrentConfig().getVideoTour();
		if (videoTour != null) {
			Intent intent = youTubeIntent(videoTour);
			getParent().startActivityForResult(intent, 5);
		}
	}
	
	/*
	 * About application details.
	 */
	public void onAboutThisAppClicked(View view) {
		LolayLog.v(TAG, "onAboutThisAppClicked", "enter");
		getParent().startActivityForResult(MLPAboutActivity.createStartActivityIntent(this), 15);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown for this screen.
		return false;
	}
}
