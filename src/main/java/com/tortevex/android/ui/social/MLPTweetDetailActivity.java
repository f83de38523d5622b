/*
 * Shows one social feed item passed in through the launching intent: the author's thumbnail and
 * name, the post text, an optional shared-link card and a timestamp. onCreate reads the item from
 * the extra written by createStartActivityIntent into the inherited feedItem field, and the reply,
 * retweet, favorite and nickname handlers all act on that field. Retweeting runs in a background
 * task whose result comes back on the UI thread to onRetweetSuccess or handleException. The title
 * bar's first button is labelled Favorite and routes to favorite, and onLikeSuccess hides it
 * again.
 */
package com.tortevex.android.ui.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialConnection;
import com.tortevex.android.manager.social.MLSSocialFeedDetail;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialFeedSharedItem;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.GetThumbnailImageTask;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;

import java.net.URI;

/**
 * The MyLifePlace tweet detail screen.
 * 
 */
public class MLPTweetDetailActivity extends MLPSocialDetailActivity {

    private static final String TAG = MLPTweetDetailActivity.class.getSimpleName();
    /**
     * Key shared by createStartActivityIntent, which writes the item, and onCreate, which reads it
     * back; both must use the same string.
     */
    private static final String FEED_ITEM_EXTRA = "MLSSocialFeedItem";

    private ImageView thumbnailImageView;
    private TextView nicknameTextView;
    private TextView postTextView;
    private Button btnViewOn;
    private Button retweetButton;
    
    /**
     * Create the intent to launch this activity.
     * 
     * @param activity - The activity from which this intent will be launched.
     * @param feedItem - The MLSSocialFeedItem object whose details will be displayed.
     * @return - The intent to launch this activity.
     */
    public static Intent createStartActivityIntent(MLPSocialActivity activity, MLSSocialFeedItem feedItem) {
        Intent startActivityIntent = new Intent(activity.getApplicationContext(), MLPTweetDetailActivity.class);
        startActivityIntent.putExtra(FEED_ITEM_EXTRA, feedItem);
        return startActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they would find no views.
        this.setContentView(R.layout.mlp_tweet_detail);
        this.setTitleText(R.string.twitter);
        this.setTitleTextVisibility(View.VISIBLE);
        this.setTitleBackButtonVisibility(View.VISIBLE);
        this.setTitleButton1Text("Favorite");
        this.setTitleButton1Visibility(View.VISIBLE);

        this.thumbnailImageView = (ImageView) this.findViewById(R.id.thumbnail_image);
        this.nicknameTextView = (TextView) this.findViewById(R.id.nickname_text);
        this.postTextView = (TextView) this.findViewById(R.id.post_text);
        this.retweetButton = (Button) this.findViewById(R.id.btnRetweet);
        this.btnViewOn = (Button)this.findViewById(R.id.btn_view_on);

        // Expects the extra set by createStartActivityIntent. Every handler later in the class
        // reads feedItem, so it is only valid after this line has run.
        this.feedItem = (MLSSocialFeedItem) this.getIntent().getExtras().get(FEED_ITEM_EXTRA);
        
        MLSSocialConnection twitterConnection = this.getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.TWITTER);
        // Retweet is disabled only when a connection exists and its profile nickname equals the
        // author's name. Each null check short-circuits, so a missing connection, author or
        // nickname leaves the button enabled.
        if (twitterConnection != null && this.feedItem.getFrom() != null && twitterConnection.getProfileNickname() != null && twitterConnection.getProfileNickname().equals(this.feedItem.getFrom().getName())) {
            // We are the author
            this.retweetButton.setEnabled(false);
        }

        // An item with no author passes a null thumbnail URI to the downloader.
        this.getMLPApplication().getImageDownloader().download((this.feedItem.getFrom() == null ? null : this.feedItem.getFrom().getThumbnail()), this.thumbnailImageView, this);
        this.nicknameTextView.setText((this.feedItem.getFrom() != null ? this.feedItem.getFrom().getName() : null));
        this.postTextView.setText(this.feedItem.getText());
        // GONE rather than INVISIBLE, so an item without a URL leaves no empty space for the
        // button.
        this.btnViewOn.setVisibility(this.feedItem.getUrl()!=null ? View.VISIBLE : View.GONE);
        this.buildSharedItemDisplay(this.feedItem);
        this.updateTimestamp(this.feedItem);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        this.getMLPApplication().getTracker().logPage("Android: Social: Twitter Detail");
    }
    
    /**
     * Build shared item display.
     * @param feedItem
     */
    private void buildSharedItemDisplay(MLSSocialFeedItem feedItem) {
        MLSSocialFeedSharedItem sharedItem = feedItem.getSharedItem();
        // If the layout has no shared-item container, this method changes nothing at all.
        View containerView = this.findViewById(R.id.shared_item_container);
        
        if (containerView != null) {
            if (sharedItem == null) {
                containerView.setVisibility(View.GONE);
            } else {
            	containerView.setVisibility(View.VISIBLE);
                
                // Image
                URI imageUri = sharedItem.getPicture();
                ImageView sharedItemImageView = (ImageView)findViewById(R.id.img_shared_item);
                if (imageUri != null) {
                	LolayLog.d(TAG, "updateView", "Retrieving image for feed shared item with URI: %s", imageUri.toString());
                	
                	// The picture is loaded off the UI thread by the task, which is given the
                	// target view and the URI.
                	this.addTaskAndExecute(new GetThumbnailImageTask(this, sharedItemImageView), imageUri);
                } else {
                	sharedItemImageView.setVisibility(View.GONE);
                }
                
                // Title
                String title = sharedItem.getTitle();
                TextView sharedItemTitleTextView = (TextView)findViewById(R.id.tv_shared_item_title);
                // Title and text are each shown only when non-empty and are otherwise set to GONE,
                // so the card has no blank rows.
                if (MLPUtility.isNotEmpty(title)) {
                	sharedItemTitleTextView.setText(title);
                	sharedItemTitleTextView.setVisibility(View.VISIBLE);
                } else {
                	sharedItemTitleTextView.setVisibility(View.GONE);
                }
                
                // Text
                String text = sharedItem.getText();
                TextView sharedItemTextView = (TextView)findViewById(R.id.tv_shared_item_text);
                if (MLPUtility.isNotEmpty(text)) {
                	sharedItemTextView.setText(text);
                	sharedItemTextView.setVisibility(View.VISIBLE);
                } else {
                	sharedItemTextView.setVisibility(View.GONE);
                }
                
                // URL
                final URI url = sharedItem.getUrl();
                // With no URL, no click listener is set and tapping the card does nothing.
                if (url != null) {
                	containerView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// toASCIIString percent-encodes any non-ASCII characters before
							// Android's Uri parses the string.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()));
							startActivity(intent);
						}
					});
                }
            }
        }
    }
    
    public void reply(View view) {
        // Opens the reply screen for the same item this screen is showing.
        this.startActivity(MLPTweetReplyActivity.createStartActivityIntent(this, this.feedItem));
    }
    
    public void retweet(View view) {
        this.addTaskAndExecute(new RetweetFeedItemTask(this.feedItem));
    }
    
    public void onRetweetSuccess() {
        // Disables the retweet button after success so it cannot be pressed again on this screen.
        this.toggleSubmitButton(this.retweetButton, false);
        Toast.makeText(this, "Retweeted!", Toast.LENGTH_SHORT).show();
        this.getMLPApplication().getTracker().logEvent("Android: Social: Twitter Retweeted");
    }
    
    public void favorite(View view) {
        this.addTaskAndExecute(new FavoriteFeedItemTask(this, this.feedItem));
    }
    
    @Override
    public void onLikeSuccess() {
        // Hides the Favorite title button once favoriting succeeds.
        this.setTitleButton1Visibility(View.GONE);
        Toast.makeText(this, "Favorited!", Toast.LENGTH_SHORT).show();
        this.getMLPApplication().getTracker().logEvent("Android: Social: Twitter Favorited");
    }

    /**
     * Feed details and unlike results have no effect on this screen, so these overrides are empty.
     */
    @Override
    public void onFeedDetailRetrieved(MLSSocialFeedDetail feedDetail) {
    }
    
    public void onNicknameClicked(View view) {
        this.handleProfileLinkClicked(this.feedItem);
    }

    @Override
    public void onUnlikeSuccess() {
    }
    
    @Override
    public void onTitleButton1Clicked(View titleButton1) {
        // The parent's handling runs first; then the click is treated as a favorite request.
        super.onTitleButton1Clicked(titleButton1);
        this.favorite(titleButton1);
    }
    
    /**
     * Calls the social manager's retweet in the background. The result is true only when no
     * LolayException was thrown, and the caught exception is kept for onPostExecute, which runs on
     * the UI thread.
     */
    private class RetweetFeedItemTask extends LolayAsyncTask<Void, Void, Boolean> {

        private MLSSocialFeedItem feedItem;
        private LolayException e;
        
        public RetweetFeedItemTask(MLSSocialFeedItem feedItem) {
            this.feedItem = feedItem;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            
            try {
                MLPTweetDetailActivity.this.getMLPApplication().getSocialManager().retweet(this.feedItem);
                success = true;
            } catch (LolayException e) {
                // The catch parameter hides the field, so the this prefix is needed to store it.
                this.e = e;
            }
            
            return success;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            
            if (success) {
                MLPTweetDetailActivity.this.onRetweetSuccess();
            } else {
                MLPTweetDetailActivity.this.handleException(this.e);
            }
        }
        
    }

}
