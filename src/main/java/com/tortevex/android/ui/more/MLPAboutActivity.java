/*
 * Shows app, device, push and, when someone is logged in, user details in labelled rows. Static
 * values are filled once in onCreate; the user rows are shown or hidden in onResume and again
 * whenever a Login or Logout broadcast arrives while the screen is in the foreground, with the
 * receiver registered in onResume and removed in onPause.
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
import android.view.View;
import android.widget.TextView;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.urbanairship.push.PushManager;

public class MLPAboutActivity extends MLPBaseActivity {
	private static final String TAG = LolayLog.buildTag(MLPAboutActivity.class);
	
	/**
	 * Non-null only between onResume and onPause; one instance is registered for both actions.
	 */
	private BroadcastReceiver receiver = null;

	public static Intent createStartActivityIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), MLPAboutActivity.class);
		return intent;
	}
	
	/**
	 * Each row is a layout containing a value_text view; a missing row or child is skipped,
	 * leaving that row as laid out.
	 */
	private void viewSetValue(int resourceId, String value) {
		View view = findViewById(resourceId);
		if (view != null) {
			TextView textView = (TextView) view.findViewById(R.id.value_text);
			if (textView != null) {
				textView.setText(value);
			}
		}
	}
	
	private void handleUserInfo() {
		View userInfoHeader = findViewById(R.id.user_info_header);
		View userInfoLayout = findViewById(R.id.user_info_layout);
		
		// When logged out both user sections are hidden; when logged in the subject profile is
		// read and its name and numeric user id are shown.
		if (isLoggedIn()) {
			userInfoHeader.setVisibility(View.VISIBLE);
			userInfoLayout.setVisibility(View.VISIBLE);

			MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
			
			viewSetValue(R.id.name_layout, profile.getFullName());

			String userId = String.valueOf(profile.getUserId());
			viewSetValue(R.id.user_id_layout, userId);
		} else {
			userInfoHeader.setVisibility(View.GONE);
			userInfoLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mlp_about);
		
		setTitleText("About");
		setTitleTextVisibility(View.VISIBLE);
		setTitleBackButtonVisibility(View.VISIBLE);
		
		// Version info
		MLPApplication application = getMLPApplication();

		// Hack: Package name is in the reverse.  Take the last piece of the package name.
		String appName = application.getPackageName();
		// Keeps the text after the last dot, e.g. com.example.app becomes app; a name with no dot
		// is kept whole, since lastIndexOf gives -1 and the substring starts at 0.
		appName = appName.substring(appName.lastIndexOf(".") + 1);
		viewSetValue(R.id.application_layout, appName);
		
		try {
			PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
			String appVersion = packageInfo.versionName;
			viewSetValue(R.id.version_layout, appVersion);
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version row keeps its layout default.
			LolayLog.w(TAG, "onCreate", "Name error trying to load the appVersion, suppressing appVersion parameter.");
		}
		
		viewSetValue(R.id.manufacturer_layout, Build.MANUFACTURER);
		viewSetValue(R.id.product_layout, Build.PRODUCT);
		viewSetValue(R.id.model_layout, Build.MODEL);
		viewSetValue(R.id.release_version_layout, Build.VERSION.RELEASE);
		viewSetValue(R.id.sdk_version_layout, Build.VERSION.SDK);
		
		String pushStatus = PushManager.shared().getPreferences().isPushEnabled() ? "Enabled" : "Disabled";
		viewSetValue(R.id.push_services_layout, pushStatus);
		String pushId = PushManager.shared().getPreferences().getPushId();
		viewSetValue(R.id.push_id_layout, pushId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		getMLPApplication().getTracker().logPage("Android: About");
		
		// Register for the broadcast receiver.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleUserInfo();
			}	
		};
		// Both actions share one receiver, so the single unregisterReceiver in onPause removes
		// both.
		registerReceiver(receiver, new IntentFilter("Login"));
		registerReceiver(receiver, new IntentFilter("Logout"));
		
		// Refreshes now, since a login or logout while paused was not received.
		handleUserInfo();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

        // Unregister for the broadcast receiver.
		unregisterReceiver(receiver);
		receiver = null;
	}
}
