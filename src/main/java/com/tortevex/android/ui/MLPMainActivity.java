/*
 * Hosts the app's five tabbed screens (home, social, search, mail, more) in one TabHost, with each
 * tab's child activity run by a LocalActivityManager that this activity drives through its own
 * lifecycle callbacks. On the first creation in the process it shows a splash screen that closes
 * on a "Config" broadcast or after a 10-second timer; later creations show the quick tour instead
 * if it has not been dismissed. currentTabId, updated by onTabChanged, decides the title buttons'
 * text and visibility and what each button does. Intents carrying a message id switch to the mail
 * tab and open that message, and activity results not handled here go to the current tab's
 * activity.
 */
package com.tortevex.android.ui;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.TabHost;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.mail.MLPMailActivity;
import com.tortevex.android.ui.mail.MLPMailComposeActivity;
import com.tortevex.android.ui.mail.MLPMailMessageActivity;
import com.tortevex.android.ui.more.MLPMoreActivity;
import com.tortevex.android.ui.search.MLPSearchActivity;
import com.tortevex.android.ui.social.MLPSocialActivity;
import com.tortevex.android.ui.social.MLPSocialComposeActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;

import java.lang.ref.WeakReference;

public class MLPMainActivity extends MLPBaseActivity implements TabHost.OnTabChangeListener {

	private static final String TAG = MLPMainActivity.class.getSimpleName();

	/**
	 * Key under which createStartActivityIntent stores a message id; handlePushNotification reads
	 * it back.
	 */
	public static final String MESSAGE_ID_EXTRA = "MessageIdExtra";

	/**
	 * Runs the tabs' child activities; it only moves them through their lifecycle when this
	 * activity forwards dispatchCreate, dispatchResume, dispatchPause and dispatchDestroy.
	 */
	private LocalActivityManager mlam;
	/**
	 * Created fresh in each onResume and unregistered and cleared in onPause, so it is registered
	 * only while this activity is resumed.
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Set only by showSplash; it closes the splash when "Config" arrives, and onDestroy
	 * unregisters it if it is still set.
	 */
	private BroadcastReceiver splashReceiver = null;
	
	TabHost tabHost;

	/**
	 * These indexes follow the order of the addTab calls in onCreate, so reordering the tabs means
	 * renumbering them.
	 */
	public static final int HOME_INDEX = 0;
	public static final int SOCIAL_INDEX = 1;
	public static final int SEARCH_INDEX = 2;
	public static final int MAIL_INDEX = 3;
	public static final int MORE_INDEX = 4;

	/**
	 * Holds one of the tab ids given to newTabSpec; it starts as "home" because the first
	 * setCurrentTab runs before the change listener is attached.
	 */
	private String currentTabId = "home";

	/**
	 * Whether we've done the splash once, so we don't do it any more.
	 */
	private static boolean splashed = false;

	/**
	 * Whether we started an intent from the push notification.
	 */
	private boolean startedMailIntent;
		
	/**
	 * Chooses splash or tour, starts the async refresh, builds the tabs, and handles the launch
	 * intent last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "onCreate: enter");
		
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.mlp_tabs);

        // The flag is static, so it survives recreation of this activity within the same process;
        // a recreated activity goes to the quick-tour check instead of showing the splash again.
        if (!splashed) {
        	splashed = true;
        	showSplash();
        }
        else if (!getMLPApplication().getStoreManager()
					.getQuickTourDismissed()) {
        	
			showTour();
        }

        getMLPApplication().refreshAsync(this);
        
        Resources res = getResources(); // Resource object to get Drawables
		// singleMode false lets every tab's activity stay alive at once instead of only the
		// current one.
		mlam = new LocalActivityManager(this, false);
		
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        
        // The manager gets the saved state and is created before setup hands it to the TabHost,
        // which then starts the tab activities.
        mlam.dispatchCreate(savedInstanceState);
        tabHost.setup(mlam);
        
        Intent intent;
        
        // Intent to launch an Activity for the tab
        intent = new Intent().setClass(this, MLPHomeActivity.class);
        // Each tab id given here is the string that currentTabId is compared against and that
        // mlam.getActivity looks up.
        TabHost.TabSpec spec = tabHost.newTabSpec("home")
							  .setIndicator(res.getString(R.string.home), res.getDrawable(R.drawable.ic_tabs_home))
							  .setContent(intent);
        
        tabHost.addTab(spec);
        
        intent = new Intent().setClass(this, MLPSocialActivity.class);
        spec = tabHost.newTabSpec("social")
        					  .setIndicator(res.getString(R.string.social), res.getDrawable(R.drawable.ic_tabs_social))
        					  .setContent(intent);

        tabHost.addTab(spec);

        intent = new Intent().setClass(this, MLPSearchActivity.class);
        spec = tabHost.newTabSpec("search")
        					  .setIndicator(res.getString(R.string.search), res.getDrawable(R.drawable.ic_tabs_search))
        					  .setContent(intent);

        tabHost.addTab(spec);

        intent = new Intent().setClass(this, MLPMailActivity.class);
        spec = tabHost.newTabSpec("mail")
        					  .setIndicator(res.getString(R.string.mail), res.getDrawable(R.drawable.ic_tabs_mail))
        					  .setContent(intent);

        tabHost.addTab(spec);

        intent = new Intent().setClass(this, MLPMoreActivity.class);
        spec = tabHost.newTabSpec("more")
        					  .setIndicator(res.getString(R.string.more), res.getDrawable(R.drawable.ic_tabs_more))
        					  .setContent(intent);

        tabHost.addTab(spec);

        // Set the default tab to be touched first
        tabHost.setCurrentTab(HOME_INDEX);
        
        tabHost.setOnTabChangedListener(this);

		Log.d(TAG, "onCreate: exit");
		
		// Runs after the tabs and the listener exist, because it may call setCurrentTab, which
		// then fires onTabChanged for the mail tab.
		handlePushNotification(getIntent());
    }

    @Override
    protected void onResume() {
		
		Log.d(TAG, "onResume: enter");

        super.onResume();
        // Resumes the current tab's activity along with this one.
        mlam.dispatchResume();

		getMLPApplication().getTracker().logPage("Android: Main");
		
        // A single receiver serves all three actions, and the one unregisterReceiver call in
        // onPause removes every filter registered for it.
        receiver = new BroadcastReceiver() {
    		@Override
    		public void onReceive(Context context, Intent intent) {
    			handleTitle();
    			handleSocialConnections();
    		}
        };

        registerReceiver(receiver, new IntentFilter("Login"));
        registerReceiver(receiver, new IntentFilter("Logout"));
        registerReceiver(receiver, new IntentFilter("Refresh"));
        
        // Login state may have changed while paused, so the buttons are recomputed on every
        // resume.
        handleTitle();
    }

    @Override
	protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// An intent delivered to a running instance gets the same message-id handling as the
    	// launch intent.
    	handlePushNotification(intent);
	}
    
    /**
     * Acts only when the extra differs from LONG_UNKNOWN. The flag is set first, so later
     * connection broadcasts do not pull the user away from mail; nothing in this class sets it
     * back to false.
     */
    private void handlePushNotification(Intent intent) {
    	long messageId = intent.getLongExtra(MESSAGE_ID_EXTRA, MLPGlobals.LONG_UNKNOWN);
    	if (messageId != MLPGlobals.LONG_UNKNOWN) {
    		startedMailIntent = true;
    		tabHost.setCurrentTab(MAIL_INDEX);	
    		Intent mailIntent = MLPMailMessageActivity.createStartActivityIntent(getApplicationContext(), messageId);
    		startActivity(mailIntent);
    	}
    }
    
    /**
     * Runs on Login, Logout and Refresh broadcasts and selects the social tab whenever the subject
     * has any connection, unless a message was opened from an intent.
     */
    protected void handleSocialConnections() {

    	if (!startedMailIntent && getMLPApplication().getSocialManager().getSubjectConnectionsSomethingConnected()) {
			Log.d(TAG, "subject has connections; showing social tab.");
			tabHost.setCurrentTab(SOCIAL_INDEX);
    	}
    }
    
	/**
	 * Action depends on the tab: home starts login (request 0, ignored in onActivityResult),
	 * social asks for a social refresh by broadcast, mail starts compose (request 9, forwarded to
	 * the current tab), more ends the process with System.exit. Search does nothing.
	 */
	@Override
	public void onTitleButton1Clicked(View view) {

		Log.d(TAG, String.format("onTitleButton1Clicked: enter currentTabId=%s", currentTabId));
		
		if (currentTabId.equals("home")) {
	        startActivityForResult(MLPLoginActivity.createStartActivityIntent(this, MLSPathwayType.Direct), 0);
		}
		else if (currentTabId.equals("social")) {
			sendBroadcast(new Intent("Need Social Refresh"));
		}
		else if (currentTabId.equals("mail")) {
			startActivityForResult(MLPMailComposeActivity.createStartActivityIntent(this), 9);
		}
		else if (currentTabId.equals("more")) {
			System.exit(0);
		}
	}
	
	/**
	 * Home starts registration (request 1) and social starts a share compose (request 19); both
	 * results reach the current tab's activity through the default case. On more, every manager is
	 * logged out and the store reset before the broadcast, so listeners see the cleared state.
	 */
	@Override
	public void onTitleButton2Clicked(View view) {
		
		Log.d(TAG, String.format("onTitleButton2Clicked: enter currentTabId=%s", currentTabId));

		if (currentTabId.equals("home")) {
	        startActivityForResult(MLPRegistrationActivity.createStartActivityIntent(this, MLSPathwayType.Direct), 1);
		}
		else if (currentTabId.equals("social")) {
			startActivityForResult(MLPSocialComposeActivity.createStartActivityIntent(this), 19);
		}
		else if (currentTabId.equals("more")) {

			getMLPApplication().getLoginManager().logout();
			getMLPApplication().getProfileManager().logout();
			getMLPApplication().getSearchManager().logout();
			getMLPApplication().getSocialManager().logout(); 
			getMLPApplication().getStoreManager().reset();

			// While resumed, this activity's own receiver also gets this broadcast and recomputes
			// the title.
			sendBroadcast(new Intent("Logout"));
			
			// Switching tabs fires onTabChanged, which redraws the buttons for the logged-out home
			// tab.
			tabHost.setCurrentTab(HOME_INDEX);
		}
	}
    
	/**
	 * Search and unknown ids hide both buttons without changing their text. Example: a logged-in
	 * user on more sees Quit and Logout, while on home the same user sees no buttons.
	 */
	private void handleTitle() {

		Log.d(TAG, String.format("handleTitle: enter currentTabId=%s", currentTabId));
		
		setTitleButtonClickable(false);

		if (currentTabId.equals("home")) {
			setTitleButton1Text(R.string.login);
			setTitleButton1Visibility(isLoggedIn() ? View.GONE : View.VISIBLE);
			setTitleButton2Text(R.string.registration);
			setTitleButton2Visibility(isLoggedIn() ? View.GONE : View.VISIBLE);
		}
		else if (currentTabId.equals("social")) {
			setTitleButton1Text("Refresh");
			setTitleButton2Text("Share");
			if (getMLPApplication().getSocialManager().getSubjectConnectionsSomethingConnected()) {
				setTitleButton1Visibility(View.VISIBLE);
				setTitleButton2Visibility(View.VISIBLE);				
			}
			else {
				setTitleButton1Visibility(View.GONE);
				setTitleButton2Visibility(View.GONE);								
			}
		}
		else if (currentTabId.equals("search")) {
			setTitleButton1Visibility(View.GONE);
			setTitleButton2Visibility(View.GONE);			
		}
		else if (currentTabId.equals("mail")) {
			setTitleButton1Text(R.string.mlp_compose);
			setTitleButton1Visibility(isLoggedIn() ? View.VISIBLE : View.GONE);
			setTitleButton2Visibility(View.GONE);			
		}
		else if (currentTabId.equals("more")) {
			setTitleButton1Text("Quit");
			setTitleButton1Visibility(View.VISIBLE);
			setTitleButton2Text(R.string.logout);
			setTitleButton2Visibility(isLoggedIn() ? View.VISIBLE : View.GONE);
		}
		else {
			setTitleButton1Visibility(View.GONE);
			setTitleButton2Visibility(View.GONE);
		}
	}
	
	@Override
    protected void onPause() {
		
		Log.d(TAG, "onPause: enter");

        super.onPause();
        // isFinishing tells the tab activities whether they are finishing or only pausing.
        mlam.dispatchPause(isFinishing());
        unregisterReceiver(receiver);
        // Cleared so the next onResume registers a new receiver instead of reusing the
        // unregistered one.
        receiver = null;
    }

	@Override
	protected void onDestroy() {

		LolayLog.d(TAG, "onDestroy:", "enter");

		super.onDestroy();
		// Destroys the tab activities; the splash receiver may still be registered if neither the
		// broadcast nor the timer closed the splash.
		mlam.dispatchDestroy(isFinishing());
		try {
			if (splashReceiver != null) {
				unregisterReceiver(splashReceiver);
			}
		} catch (Exception e) {
			LolayLog.e(TAG, "onDestroy", "Error unregister splash receiver", e);
		}
		splashReceiver = null;
	}

    /**
     * The extra is handled in onCreate on a fresh launch, or in onNewIntent when the intent
     * reaches a running instance.
     */
    public static Intent createStartActivityIntent(Context context, long messageId) {
    	
    	Intent intent = new Intent(context.getApplicationContext(), MLPMainActivity.class);
    	
    	intent.putExtra(MESSAGE_ID_EXTRA, messageId);

		return intent;
    }

    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

	@Override
	public void onTabChanged(String tabId) {

		Log.d(TAG, String.format("onTabChanged: enter tabId=%s", tabId));
		
		currentTabId = tabId;
		
		handleTitle();
		
		// Hides the keyboard for whatever view has focus in the newly selected tab's activity.
		Activity currentActivity = mlam.getActivity(tabId);
		View view = currentActivity.getCurrentFocus();
		hideKeyboard(view);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));
		
		// Example: compose started from the mail tab returns with code 9 and goes to whichever tab
		// activity is current when the result arrives.
		switch (requestCode) {

			case 0: // login
				break;
			// Arrives when the splash was finished by the Config broadcast or by the timer, so the
			// tour follows the first splash.
			case 12: // splash screen
				if (!getMLPApplication().getStoreManager()
							.getQuickTourDismissed()) {
					
					showTour();
				}
				break;
			default:
				// The cast requires every tab activity to be an MLPBaseActivity; the tour's code 4
				// also lands here.
				MLPBaseActivity currentActivity = (MLPBaseActivity)mlam.getActivity(currentTabId);
				currentActivity.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	private void showTour() {
		
		LolayLog.d(TAG, "showTour", "enter");
		
		Intent tourIntent = MLPQuickTourActivity.createStartActivityIntent(getApplicationContext());
		// Started with request code 4 and IsModal set to false.
		tourIntent.putExtra("IsModal", false);

		startActivityForResult(tourIntent, 4);
	}
	
	private void showSplash() {
		
		LolayLog.d(TAG, "showSplash", "enter");

		splashReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LolayLog.d(TAG, "showSplash", "onReceive intent=%s", intent);
				finishActivity(12);
			}
		};

		// Registered before bootstrapping starts, so a Config broadcast sent during the bootstrap
		// is not missed.
		registerReceiver(splashReceiver, new IntentFilter("Config"));
		
		// Bootstrap asynchronously and wait for our config to come back.
    	getMLPApplication().bootstrapAsync(this);
    	
		// We'll give up after 10 seconds.
		final MLPMainActivity mainActivity = this;
		new Handler().postDelayed(new Runnable() {

			// The runnable holds the activity only weakly, so a pending delay does not keep a
			// destroyed activity reachable.
			private WeakReference<MLPMainActivity> activityReference = new WeakReference<MLPMainActivity>(mainActivity);

			public void run() {

				MLPMainActivity activity = activityReference.get();

				if (activity != null) {
					LolayLog.d(TAG, "showSplash", "Finishing it just in case as timer was triggered");

					// Closes request 12, the same request the Config receiver closes.
					activity.finishActivity(12);
				}
			}
		}, 10000);
						
    	// The splash is started last, after its receiver and timer are in place, with the request
    	// code that onActivityResult handles as the splash case.
    	startActivityForResult(MLPSplashscreenActivity.createStartActivityIntent(getApplicationContext()), 12);
	}
    
}
