/*
 * Drives the social tab: when any social account is connected it shows the merged feed with a
 * badge per connected network, and otherwise a get-started screen with a sample feed.
 * handleConnections picks and fills the layout; it runs on each onResume and on any Login, Logout,
 * Refresh or Need Social Refresh broadcast received while resumed, since the receiver is
 * registered in onResume and removed in onPause. Tapping a feed row opens the matching network's
 * detail screen. Tapping get-started leads through registration, when not logged in, and then
 * account setup, both started for a result.
 */
package com.tortevex.android.ui.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lolay.android.log.LolayLog;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.social.MLSSocialFeedDetail;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPRegistrationActivity;

public class MLPSocialActivity extends MLPBaseActivity {

    private final static String TAG = MLPSocialActivity.class.getSimpleName();

    /**
     * Request codes that tell onActivityResult which started screen returned.
     */
    private static final int SETUP_REQUEST_CODE = 0;
    private static final int REGISTRATION_REQUEST_CODE = 1;

    /**
     * True while the feed layout is on screen, so repeated refreshes reuse it instead of inflating
     * it again and losing the list and its adapter.
     */
    private boolean contentSet;
    private BroadcastReceiver receiver = null;
    /**
     * Flag exposed through its getter and setter; this class itself never reads or changes it.
     */
    private boolean alreadyWarnedUnavailable;

    /**
     * Shows the feed list when its adapter has at least one row and the empty-text view otherwise.
     * Example: an adapter with 0 rows, or no adapter, hides the list and shows the text; if the
     * layout has no list, only the text is shown.
     */
    private void handleFeed() {
        boolean showNoFeedText = true;
        
    	ListView feedList = (ListView) findViewById(R.id.feed_list);
    	TextView feedNoneText = (TextView) findViewById(R.id.feed_none_text);
    	
        if (feedList != null) {
        	
            if (feedList.getAdapter() != null && feedList.getAdapter().getCount() > 0) {
                feedList.setVisibility(View.VISIBLE);
            	if (feedNoneText != null) {
    				feedNoneText.setVisibility(View.GONE);
            	}
            	showNoFeedText = false;
            }

        }
        
		if (showNoFeedText) {
			if (feedList != null) {
				feedList.setVisibility(View.GONE);
			}
			if (feedNoneText != null) {
				feedNoneText.setVisibility(View.VISIBLE);
			}
		}

    }

    /**
     * Chooses and fills the screen from the connection state. With at least one connection it
     * inflates the feed layout once, shows a badge per connected network, shows the setup prompt
     * and add-accounts text until all networks are connected, and attaches or reuses the feed
     * adapter before starting its load. With none it switches to the get-started layout with a
     * sample feed and clears contentSet so a later connection inflates the feed layout afresh.
     */
    private void handleConnections() {
        MLSSocialManager socialManager = this.getMLPApplication().getSocialManager();
		boolean hasSomething = socialManager.getSubjectConnectionsSomethingConnected();
        if (hasSomething) {
            if (contentSet == false) {
                setContentView(R.layout.mlp_social_feed);
                contentSet = true;
            }
            boolean hasAll = socialManager.getSubjectConnectionsAllConnected();
            boolean hasFacebook = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
            boolean hasTwitter = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
            boolean hasLinkedIn = socialManager.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);
            // Only these three networks count toward showing the connected-with label.
            boolean hasSocialNetwork = hasFacebook || hasTwitter || hasLinkedIn;

            this.findViewById(R.id.setup_layout).setVisibility(hasAll ? View.GONE : View.VISIBLE);
            this.findViewById(R.id.tv_connected_with).setVisibility(hasSocialNetwork ? View.VISIBLE : View.GONE);  
            this.findViewById(R.id.facebook_image).setVisibility(hasFacebook ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.twitter_image).setVisibility(hasTwitter ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.linked_in_image).setVisibility(hasLinkedIn ? View.VISIBLE : View.GONE);
            this.findViewById(R.id.tv_add_accounts).setVisibility(hasAll ? View.GONE : View.VISIBLE);

            ListView feedList = (ListView) this.findViewById(R.id.feed_list);
            final TextView feedNoneText = (TextView) this.findViewById(R.id.feed_none_text);
            int feedCount = socialManager.getSubjectFeedCount();
            if (feedList != null) {
                MLPSocialFeedAdapter feedAdapter = null;
                // A new adapter is made only for a freshly inflated list; on later refreshes the
                // existing adapter is reused and started again.
                if (feedList.getAdapter() == null) {
                	feedAdapter = new MLPSocialFeedAdapter(feedCount, this);
                	// The observer reruns handleFeed whenever adapter data changes or is
                	// invalidated, and after a change replaces the empty text with the no-news
                	// message.
                	feedAdapter.registerDataSetObserver(new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            LolayLog.v(TAG, "DataSetObserver.onChanged", "enter");
                            feedNoneText.setText("Sorry, No Recent News Items");
                            handleFeed();
                        }

                        @Override
                        public void onInvalidated() {
                            LolayLog.v(TAG, "DataSetObserver.onInvalidated", "enter");
                            handleFeed();
                        }
                	});
                    feedList.setAdapter(feedAdapter);
                } else {
                	feedAdapter = (MLPSocialFeedAdapter) feedList.getAdapter();
                }
                
                // Setting the listener on every refresh replaces the previous one rather than
                // adding another.
                feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    	
                    	MLPSocialFeedAdapter adapter = (MLPSocialFeedAdapter) adapterView.getAdapter();
                    	
                    	MLSSocialFeedItem item = (MLSSocialFeedItem) adapter.getItem(pos);
                        
                    	if (item != null) {
                            MLSSocialType type = item.getType();
                            
                            switch (type) {
								case FACEBOOK:
								MLPSocialActivity.this.startActivity(MLPFacebookDetailActivity.createStartActivityIntent(MLPSocialActivity.this, item));
								break;
								// LinkedIn items are cast to MLSSocialFeedDetail because
								// createIntent takes that type; this relies on LinkedIn feed items
								// being of that class.
								case LINKED_IN:
								MLPSocialActivity.this.startActivity(MLPLinkedInDetailActivity.createIntent(MLPSocialActivity.this, (MLSSocialFeedDetail)item));
								break;
								case TWITTER:
								MLPSocialActivity.this.startActivity(MLPTweetDetailActivity.createStartActivityIntent(MLPSocialActivity.this, item));
								break;
								// Any other type gets the coming-soon response.
								default:
								MLPSocialActivity.this.comingSoon(view);
								break;
                            }
                            
                            
                    	}
                        
                    }
                });
                // The load starts on each refresh; the empty text reads Loading... until the
                // observer's onChanged sets the no-news message.
                feedAdapter.startAsync();
                if (feedNoneText != null) {
                	feedNoneText.setText("Loading...");
                }
            }
            // Sets list versus empty text from what the adapter holds at this moment.
            handleFeed();
        } else {
            // Switching to this layout discards the feed layout, so contentSet is cleared.
            this.setContentView(R.layout.mlp_social_get_started);
            this.contentSet = false;

            // make a pretty sample
            ListView feedList = (ListView) this.findViewById(R.id.feed_list);
            if (feedList != null) {
                ListAdapter feedAdapter = new MLPSocialSampleFeedAdapter(this);
                feedList.setAdapter(feedAdapter);
                // Any tap on a sample row behaves like the get-started button.
                feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        onGetStartedClicked(view);
                    }
                });
            } else {
                LolayLog.v(TAG, "handleFeed", "feedList was null");

            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: enter");
        super.onCreate(savedInstanceState);
    }
    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: enter");
        super.onResume();

        this.getMLPApplication().getTracker().logPage("Android: Social");
        
        // A new receiver is made on each resume; all four actions are registered to that one
        // receiver and handled the same way.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                LolayLog.d(TAG, "BroadcastReceiver.onReceive", "Received broadcast with action %s", intent.getAction());

                handleConnections();
            }
        };
        this.registerReceiver(this.receiver, new IntentFilter("Login"));
        this.registerReceiver(this.receiver, new IntentFilter("Logout"));
        this.registerReceiver(this.receiver, new IntentFilter("Refresh"));
        this.registerReceiver(this.receiver, new IntentFilter("Need Social Refresh"));

        handleConnections();
    }

    @Override
	protected void onPause() {
		super.onPause();

		// unregisterReceiver drops all four registrations of the receiver at once; it must pair
		// with the registration in onResume so no receiver stays registered past pause.
		this.unregisterReceiver(this.receiver);
        this.receiver = null;

	}

    /**
     * Logged-in users go straight to account setup; others go to registration on the social
     * pathway first, and onActivityResult then continues to setup.
     */
    public void onGetStartedClicked(View v) {
        Log.d(TAG, "onGetStartedClicked: enter");

        if (this.isLoggedIn()) {
            Intent intent = MLPSocialSetupActivity.createStartActivityIntent(this);
            this.startActivityForResult(intent, SETUP_REQUEST_CODE);
        } else {
            Intent intent = MLPRegistrationActivity.createStartActivityIntent(this, MLSPathwayType.Social);
            this.startActivityForResult(intent, REGISTRATION_REQUEST_CODE);
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));

        // A successful registration chains into setup only if the user is now logged in; setup
        // results and any other request codes go to the superclass.
        if (requestCode == REGISTRATION_REQUEST_CODE) {
            if (resultCode == RESULT_OK && this.isLoggedIn() == true) {
                Intent intent = MLPSocialSetupActivity.createStartActivityIntent(this);
                this.startActivityForResult(intent, SETUP_REQUEST_CODE);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Don't create the options menu
		return false;
	}
	
	public boolean isAlreadyWarnedUnavailable() {
		return alreadyWarnedUnavailable;
	}
	
	public void setAlreadyWarnedUnavailable(boolean alreadyWarnedUnavailable) {
		this.alreadyWarnedUnavailable = alreadyWarnedUnavailable;
	}
	
}
