package com.tortevex.android.ui.social;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialComment;
import com.tortevex.android.manager.social.MLSSocialConnection;
import com.tortevex.android.manager.social.MLSSocialFeedDetail;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialFeedSharedItem;
import com.tortevex.android.manager.social.MLSSocialPerson;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.GetThumbnailImageTask;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MLPFacebookDetailActivity extends MLPSocialDetailActivity
{
	private static final String FEED_ITEM_EXTRA = "MLSSocialFeedItem";

	private static final String TAG = MLPSocialDetailActivity.class.getSimpleName();

	private MLSSocialFeedDetail feedDetail;
	private ImageView fromThumbnailImageView;
	private TextView nameTextView;
	private TextView messageTextView;
	private TextView likesHeaderTextView;
	private LinearLayout likesLayout;
	private Map<String, MLSSocialPerson> likes;
	private List<MLSSocialComment> comments;
	private TextView commentsHeaderTextView;
	private LinearLayout commentsLayout;
	private EditText commentEditText;
	private Button commentButton;
	private Button btnViewOn;
	private TextView dateTextView;
	
	public static Intent createStartActivityIntent(MLPSocialActivity activity, MLSSocialFeedItem feedItem)
	{
		// Open the detail page with the specified feed item
		Intent intent = new Intent(activity.getApplicationContext(), MLPFacebookDetailActivity.class);
		// onCreate reads the item back under the same key.
		intent.putExtra(FEED_ITEM_EXTRA, feedItem);
		return intent;
	}
	
	@SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mlp_facebook_detail);
        setTitleText(R.string.facebook);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);
        
        fromThumbnailImageView = (ImageView)findViewById(R.id.thumbnail_image);
        nameTextView = (TextView)findViewById(R.id.name_text);
        messageTextView = (TextView)findViewById(R.id.message_text);
        likesHeaderTextView = (TextView)findViewById(R.id.likes_header);
        likesLayout = (LinearLayout)findViewById(R.id.likes_layout);
        commentsHeaderTextView = (TextView)findViewById(R.id.comments_header);
        commentsLayout = (LinearLayout)findViewById(R.id.comments_layout);
        commentEditText = (EditText)findViewById(R.id.add_comment_text);
        commentButton = (Button)findViewById(R.id.add_comment_button);
    	
        // Retrieve the feed item data passed into the activity and update the display
        feedItem = (MLSSocialFeedItem)this.getIntent().getExtras().get(FEED_ITEM_EXTRA);
        
        likes = new LinkedHashMap<String, MLSSocialPerson>();
        
        btnViewOn = (Button) findViewById(R.id.btn_view_on);
        dateTextView = (TextView) findViewById(R.id.date);
    	
    	// The detail fetch starts before the header is filled from the intent's item. Likes,
    	// comments and the extra buttons appear only when onFeedDetailRetrieved is called.
    	addTaskAndExecute(new GetFeedDetailTask(this, feedItem));
    	
    	MLSSocialPerson from = feedItem.getFrom();
    	URI fromThumbnailUri = from == null? null : from.getThumbnail();

        if (fromThumbnailUri != null) {
        	getMLPApplication().getImageDownloader().download(fromThumbnailUri, fromThumbnailImageView, this);
        }
        
        nameTextView.setText(from == null ? null : from.getName());
        messageTextView.setText(feedItem.getText());
        btnViewOn.setVisibility(feedItem.getUrl() != null? View.VISIBLE : View.GONE);
        updateTimestamp(feedItem);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	getMLPApplication().getTracker().logPage("Android: Social: Facebook Detail");
    }
    
    public void onLikeButtonClicked(View view)
	{
    	addTaskAndExecute(new FavoriteFeedItemTask(this, feedItem));
	}
    
    public void onUnlikeButtonClicked(View view)
	{
    	addTaskAndExecute(new UnfavoriteFeedItemTask(this, feedItem));
	}

	@Override
	public void onLikeSuccess() 
	{
		getMLPApplication().getTracker().logEvent("Android: Social: Facebook Liked");
		
		// Liked successfully - display message to user and add the like
		Toast.makeText(this, "Liked!", Toast.LENGTH_SHORT).show();

		MLSSocialConnection connection = getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.FACEBOOK);
		
		// Minimal like object with just enough info to be able to add it and display something on the screen
		MLSSocialPerson person = new MLSSocialPerson(connection.getId(), connection.getProfileNickname(),
				connection.getProfileThumbnail(), connection.getProfileUrl());
		
		// Keyed by the user's connection id, so liking twice replaces the same entry rather than
		// adding a second row. The LinkedHashMap keeps that key in its first position.
		likes.put(connection.getId(), person);
		
		// Refresh the views now that we added a new like
		refreshLikeViews();
	}
	
	@Override
	public void onUnlikeSuccess() 
	{
		getMLPApplication().getTracker().logEvent("Android: Social: Facebook Unliked");
		
		// Unliked successfully - display message to user and remove the like
		Toast.makeText(this, "Unliked!", Toast.LENGTH_SHORT).show();
		
		MLSSocialConnection connection = getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.FACEBOOK);
		
		likes.remove(connection.getId());
		
		// Refresh the views now that we removed a like
		refreshLikeViews();
	}

	public void onAddCommentButtonClicked(View view)
	{
		hideKeyboard(view);
		
		// TextUtils.isEmpty only rejects null or zero length, so whitespace-only text is still
		// posted.
		if(!TextUtils.isEmpty(commentEditText.getText().toString())) {
	    	addTaskAndExecute(new CommentFeedItemTask(this, feedItem, commentEditText.getText().toString()));
		}
    	
	}

	public void onCommentSuccess(MLSSocialComment newComment)
	{
		getMLPApplication().getTracker().logEvent("Android: Social: Facebook Commented");
		
		// Clear the comment text box
		commentEditText.setText(null);
		
		// Commented successfully - display message to user and add comment
		Toast.makeText(this, "Comment posted!", Toast.LENGTH_SHORT).show();
		
		// Add the comment we created locally
		if(comments == null) {
			// Created here when no detail with comments has set the list yet, so a comment posted
			// before the first fetch still shows.
			comments = new ArrayList<MLSSocialComment>(1);
		}
		
		comments.add(newComment);
		
		// Refresh the views now that we added a new comment
		refreshCommentViews();
	}
	
	public void onNameClicked(View view) 
	{
		handleProfileLinkClicked(feedItem);
	}
	
	@Override
	public void viewOnPressed(View v) {
		// The feed item's own link takes precedence. The detail's link is used only when the item
		// has none.
		URI link = feedItem.getUrl() != null? feedItem.getUrl() : feedDetail.getUrl();
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link.toString()));
		startActivity(browserIntent);
	}

	@Override
	public void onTitleButton1Clicked(View view)
	{
		super.onTitleButton1Clicked(view);

		// Fetch the detail data for this feed item again
        addTaskAndExecute(new GetFeedDetailTask(this, feedItem));
	}
	
	@Override
	public void onTitleButton2Clicked(View view)
	{
		super.onTitleButton2Clicked(view);
		
		// Check if already liked and call unlike, else call like
		if(isAlreadyLiked()) {
			onUnlikeButtonClicked(view);
		} else {
			onLikeButtonClicked(view);
		}
	}
	
	@Override
	public void onFeedDetailRetrieved(MLSSocialFeedDetail feedDetail)
	{
		if(feedDetail != null) {
			this.feedDetail = feedDetail;
			
			// Update the shared item display
			buildSharedItemDisplay(feedDetail);
			// If allow likes, show the like button
			if(feedDetail.getCanLike()) {
				
				// Set button text based on whether we have already liked this one
				boolean alreadyLiked = isAlreadyLiked();
				if(alreadyLiked) {
					setTitleButton2Text("Unlike");
				} else {
					setTitleButton2Text("Like");
				}
				
				setTitleButton2Visibility(View.VISIBLE);
			}
	
			// If allow comments, show the comment button
			if(feedDetail.getCanComment()) {
				commentButton.setVisibility(View.VISIBLE);
				commentEditText.setVisibility(View.VISIBLE);
				hideKeyboard(commentEditText);
			}
	        
			// Populate likes if not null (if it is null, leave the existing likes on the UI in case we liked one).
	        if(feedDetail.getLikes() != null) {
	        	likes.clear();
	        	
	        	if(feedDetail.getLikes().size() > 0) {
		        	// Add the like results, keyed by user ID
		        	for(MLSSocialPerson like : feedDetail.getLikes()) {
		        		likes.put(like.getId(), like);
		        	}
	        	}
	        	
	        	// Refresh the UI with the retrieved likes
		    	refreshLikeViews();
	        }
	        
	        // Populate comments - keep any existing comments on the screen that we (this user) just made
	        comments = combineComments(comments, feedDetail.getComments());
	        
	        // refreshCommentViews calls comments.isEmpty, so it must only run once comments is
	        // non-null.
	        if(comments != null) {
	        	refreshCommentViews();
	        }

	        // viewOnPressed opens the item's own link, or the detail's when the item has none.
	        btnViewOn.setVisibility(feedItem.getUrl() != null || feedDetail.getUrl() != null? View.VISIBLE : View.GONE);
	        
	        // Refresh is offered only when the item can be liked or commented on, since those are
	        // the states a refresh updates.
	        if(feedDetail.getCanLike() || feedDetail.getCanComment()) {
		        // Set refresh button visible
		        setTitleButton1Text("Refresh");
		        setTitleButton1Visibility(View.VISIBLE);
	        }
		}
	}
	
	/**
	 * Merges server comments with ones posted from this screen. A null server list keeps the
	 * current list unchanged, and that list may itself be null. Otherwise the server list comes
	 * first and local comments not already in it follow.
	 */
	private List<MLSSocialComment> combineComments(List<MLSSocialComment> comments,
			List<MLSSocialComment> commentsFromDetail) 
	{
		if(commentsFromDetail != null) {
			if(comments != null) {
				// Add comments to the detail's list of comments as long as they aren't duplicates
				comments = addNonDuplicate(commentsFromDetail, comments);
			} else {
				// There are no comments from this end, return the detail comments
				comments = commentsFromDetail;
			}
		}
		
		return comments;
	}

	/**
	 * Appends to commentsFromDetail in place and returns that same list, so the detail's own
	 * comment list is what the screen keeps afterwards. Duplicates are judged by contains, that is
	 * by MLSSocialComment.equals.
	 */
	private List<MLSSocialComment> addNonDuplicate(List<MLSSocialComment> commentsFromDetail,
			List<MLSSocialComment> comments) 
	{
		for(MLSSocialComment comment : comments) {
			if(!commentsFromDetail.contains(comment)) {
				commentsFromDetail.add(comment);
			}
		}
		return commentsFromDetail;
	}

	/**
	 * Takes a MLSSocialFeedItem, and onFeedDetailRetrieved passes the fetched detail here, so
	 * shared item data comes from the detail. The container opens the shared url only when one
	 * exists.
	 */
	private void buildSharedItemDisplay(MLSSocialFeedItem feedItem) {
       	MLSSocialFeedSharedItem sharedItem = feedItem.getSharedItem();
		View sharedItemContainer = findViewById(R.id.shared_item_container);

		if(sharedItemContainer != null) {
            if (sharedItem == null) {
                sharedItemContainer.setVisibility(View.GONE);
            } else {
                sharedItemContainer.setVisibility(View.VISIBLE);
                ImageView chevron = (ImageView) findViewById(R.id.chevron_image);
                if(chevron != null) {
                	chevron.setVisibility(View.VISIBLE);
                }

                final URI picture = sharedItem.getPicture();
                ImageView imgSharedItem = (ImageView) findViewById(R.id.img_shared_item);
                if (picture != null) {
                    LolayLog.d(TAG, "updateView", "Retrieving image for feed shared item with URI: %s", picture.toString());
                    addTaskAndExecute(new GetThumbnailImageTask(this, imgSharedItem), picture);
                } else {
                    imgSharedItem.setVisibility(View.GONE);
                }

                String title = sharedItem.getTitle();
                TextView tvSharedItemTitle = (TextView) findViewById(R.id.tv_shared_item_title);
                if (MLPUtility.isNotEmpty(title)) {
                    tvSharedItemTitle.setText(title);
                    tvSharedItemTitle.setVisibility(View.VISIBLE);
                } else {
                    tvSharedItemTitle.setVisibility(View.GONE);
                }

                String text = sharedItem.getText();
                TextView tvSharedItemText = (TextView) findViewById(R.id.tv_shared_item_text);
                if (MLPUtility.isNotEmpty(text)) {
                    tvSharedItemText.setText(text);
                    tvSharedItemText.setVisibility(View.VISIBLE);
                } else {
                    tvSharedItemText.setVisibility(View.GONE);
                }
                
                final URI url = sharedItem.getUrl();
                if(url != null) {
            		sharedItemContainer.setOnClickListener(new View.OnClickListener() {
        				@Override
        				public void onClick(View v) {
        					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()));
        					startActivity(browserIntent);
        				}
        			});
                }
            }
        }
	}
	
	/**
	 * Returns false for an empty map. Compares each liker id against the Facebook connection id,
	 * so liker ids must be non-null.
	 */
	private boolean isAlreadyLiked() {
		boolean foundLike = false;
		
		// Determine if current user already likes this
		for (MLSSocialPerson like : likes.values()) {
			if(like.getId().equals(getMLPApplication().getSocialManager().getSubjectConnections().get(MLSSocialType.FACEBOOK).getId())) {
				foundLike = true;
				break;				
			}
		}
		
		return foundLike;
	}

	private void refreshLikeViews() 
	{
		likesLayout.removeAllViews();
		
    	// Display existing likes - this function is also called on a single like add to refresh the views
    	if(likes.isEmpty()) {
        	likesHeaderTextView.setVisibility(View.GONE);
        	likesLayout.setVisibility(View.GONE);
        } else {
        	likesHeaderTextView.setVisibility(View.VISIBLE);
	        likesLayout.setVisibility(View.VISIBLE);
        	for(Map.Entry<String, MLSSocialPerson> like : likes.entrySet()) {
        		String likerName = like.getValue().getName();
        		
				View view = getMLPApplication().getLayoutById(R.layout.mlp_social_feeditem_like_row);
				TextView nameTextView = (TextView) view.findViewById(R.id.name_text);
				nameTextView.setText(likerName);

				ImageView thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
				addTaskAndExecute(new GetThumbnailImageTask(this, thumbnailImage), like.getValue().getThumbnail());
				
				likesLayout.addView(view);
        	}
        	
        	// Hides the divider on the last row only. The cast requires each like row's root to be
        	// a LinearLayout. With three likes, rows 0 and 1 keep their divider and row 2 loses
        	// it.
        	View lastView = likesLayout.getChildAt(likesLayout.getChildCount() - 1);
            if (lastView != null) {
                LinearLayout layout = (LinearLayout)lastView;
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }

    	// Runs after every refresh so the title button label follows the like state, for example
    	// "Unlike" right after onLikeSuccess.
    	if(isAlreadyLiked()) {
			setTitleButton2Text("Unlike");
		} else {
			setTitleButton2Text("Like");
		}
	}
	
	private void refreshCommentViews() 
	{
		// Display existing comments - this function is also called when only a single comment has been
    	// added to refresh the views
		commentsLayout.removeAllViews();
		
    	if(comments.isEmpty()) {
        	commentsHeaderTextView.setVisibility(View.GONE);
        	commentsLayout.setVisibility(View.GONE);
        } else {
        	commentsHeaderTextView.setVisibility(View.VISIBLE);
        	commentsLayout.setVisibility(View.VISIBLE);
        	for(MLSSocialComment comment : comments) {
        		MLSSocialPerson from = comment.getFrom();
        		View view = getMLPApplication().getLayoutById(R.layout.mlp_social_feeditem_comment_row);
        		String name = from.getName();
        		String message = comment.getText();

        		// Escape user-supplied text before it is rendered as HTML
        		String safeName = name == null ? null : TextUtils.htmlEncode(name);
        		String safeMessage = message == null ? null : TextUtils.htmlEncode(message);

        		TextView nameAndMessageTextView = (TextView)view.findViewById(R.id.message_text);
        		// String.format renders a null name or message as the word null, for example
        		// "<b>null:</b> hi".
        		nameAndMessageTextView.setText(Html.fromHtml(String.format("<b>%s:</b> %s", safeName, safeMessage)));

        		URI thumbnailUri = from.getThumbnail();
        		if(thumbnailUri != null) {
        			ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
        			addTaskAndExecute(new GetThumbnailImageTask(this, imageView), thumbnailUri);
        		}

        		commentsLayout.addView(view);
        	}
        	
        	View lastView = commentsLayout.getChildAt(commentsLayout.getChildCount() - 1);
            if (lastView != null) {
                LinearLayout layout = (LinearLayout)lastView;
                layout.findViewById(R.id.divider).setVisibility(View.GONE);
            }
        }
	}
	
	private class CommentFeedItemTask extends LolayAsyncTask<Void, Void, MLSSocialComment>
	{
		/**
		 * Held weakly so the task does not keep a finished activity alive. If the activity has
		 * been collected, a successful result is dropped.
		 */
		private WeakReference<MLPFacebookDetailActivity> activityReference;

		private MLSSocialFeedItem feedItem;
		private String comment;
		private LolayException e;
		
		public CommentFeedItemTask(MLPFacebookDetailActivity activity, MLSSocialFeedItem feedItem, String comment)
		{
			activityReference = new WeakReference<MLPFacebookDetailActivity>(activity);
			this.feedItem = feedItem;
			this.comment = comment;
		}
		
		@Override
		protected MLSSocialComment doInBackground(Void... params)
		{
			MLSSocialComment socialComment = null;
			try {
				// Call uses MLSSocialFeedItem exclusively, so pass in original feedItem, not feed detail
				getMLPApplication().getSocialManager().comment(feedItem, comment);
				
				// The returned comment is built locally from the current Facebook connection
				// rather than read back from the server.
				MLSSocialConnection connection = getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.FACEBOOK);
				
				// Minimal comment object with just enough info on the poster to be able to add it and display something reasonable on the screen
				MLSSocialPerson person = new MLSSocialPerson(connection.getId(), connection.getProfileNickname(),
						connection.getProfileThumbnail(), connection.getProfileUrl());
				
				socialComment = new MLSSocialComment(comment, person);
			} catch (LolayException e) {
				this.e = e;
			}
			
			return socialComment;
		}
		
		@Override
		protected void onPostExecute(MLSSocialComment comment) 
		{
			super.onPostExecute(comment);

			if(comment != null) {
				MLPFacebookDetailActivity activity = activityReference.get();
				if(activity != null) {
					activity.onCommentSuccess(comment);
				}
			} else {
				// A null result means comment threw, and e holds that exception.
				handleException(e);
			}
		}
	}
}
