/*
 * Shows one LinkedIn feed item in full: author, text, thumbnail, a shared link preview, the list
 * of likers and the comment thread, and lets the current user like, unlike and comment. onCreate
 * reads the serialized detail from the intent, copies its likes into an id-keyed map and takes its
 * comment list, then draws both through refreshLikeViews and refreshCommentViews. Comments are
 * posted in the background by AddCommentTask, and likes by FavoriteFeedItemTask and
 * UnfavoriteFeedItemTask. The onCommentSuccess, onLikeSuccess and onUnlikeSuccess callbacks update
 * the same list or map and redraw, so the rows and the title button follow that in-memory state
 * rather than a fresh copy from the server.
 */
package com.tortevex.android.ui.social;

import android.content.Context;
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

public class MLPLinkedInDetailActivity extends MLPSocialDetailActivity {

	private static final String TAG = "MLPLinkedInDetailActivity";
	
	/**
	 * Intent extra key under which createIntent stores the serialized detail and onCreate reads it
	 * back.
	 */
	private static final String FEED_ITEM_EXTRA 		= "feed_item";
	
	private TextView tvFeedAuthor;
	private TextView tvFeedText;
	private TextView likesHeaderTextView;
	private LinearLayout likesLayout;
	private TextView commentsHeaderTextView;
	private LinearLayout commentsLayout;
	private Button btnViewOn;
	private Button btnAddComment;
	private EditText tbComment;
	
	/**
	 * The item being shown; set once in onCreate and passed to every task started here.
	 */
	private MLSSocialFeedDetail detail;
	/**
	 * Likers keyed by person id, in insertion order, so a repeated id keeps one row and
	 * onUnlikeSuccess can remove the current user by id alone.
	 */
	private Map<String, MLSSocialPerson> likes;
	/**
	 * Comment thread taken from detail, so it may be null until onCommentSuccess creates it.
	 */
	private List<MLSSocialComment> comments;
	
	
	/**
	 * Builds the launch intent; a null feed adds no extra, and onCreate expects the extra to be
	 * present.
	 */
	public static Intent createIntent(Context context, MLSSocialFeedDetail feed) {
		Intent intent = new Intent(context, MLPLinkedInDetailActivity.class);
		if (feed != null) {
			intent.putExtra(FEED_ITEM_EXTRA, feed);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mlp_linkedin_detail);
		
		setTitleText(R.string.linkedIn);
		setTitleTextVisibility(View.VISIBLE);
		setTitleBackButtonVisibility(View.VISIBLE);
				
		detail = (MLSSocialFeedDetail) getIntent().getExtras().getSerializable(FEED_ITEM_EXTRA);
		// feedItem is declared in the superclass; pointing it at the same detail lets the author
		// thumbnail lookup below read this item.
		feedItem = detail;

		tvFeedAuthor = (TextView) findViewById(R.id.tv_feed_author);
		tvFeedText = (TextView) findViewById(R.id.tv_feed_text);
		
		likesHeaderTextView = (TextView) findViewById(R.id.likes_header);
		likesLayout = (LinearLayout) findViewById(R.id.likes_layout);

		commentsHeaderTextView = (TextView) findViewById(R.id.comments_header);
		commentsLayout = (LinearLayout) findViewById(R.id.comments_layout);
		
		comments = detail.getComments();
		
		// Starts empty and is filled from detail's likes further down, so isAlreadyLiked always
		// has a map to scan.
		likes = new LinkedHashMap<String, MLSSocialPerson>();
		
		tbComment = (EditText) findViewById(R.id.tb_comment);		
		btnAddComment = (Button) findViewById(R.id.btn_add_comment);

		btnViewOn = (Button) findViewById(R.id.btn_view_on);
		
		ImageView ivDetail = (ImageView) findViewById(R.id.thumbnail_image);				
		// The author picture is loaded in the background only when both the image view and a
		// thumbnail URI exist.
		URI picture = feedItem.getFrom() == null ? null : feedItem.getFrom().getThumbnail();
		if(ivDetail != null && picture != null)
		{
			addTaskAndExecute(new GetThumbnailImageTask(this, ivDetail), picture);
		}
						
		tvFeedAuthor.setText(detail.getFrom() == null ? null : detail.getFrom().getName());
		tvFeedText.setText(detail.getText());
		// The view-on button is hidden when the item carries no URL.
		btnViewOn.setVisibility(detail.getUrl() != null ? View.VISIBLE : View.GONE);
				
		// The like button appears only for likeable items. At this point likes is still empty, so
		// isAlreadyLiked returns false and the text starts as Like; refreshLikeViews below
		// rewrites it from the filled map when the detail has a likes list.
		if (detail.getCanLike()) {
			boolean alreadyLiked = isAlreadyLiked();
			if (alreadyLiked) {
				setTitleButton1Text("Unlike");
			} else {
				setTitleButton1Text("Like");
			}
			setTitleButton1Visibility(View.VISIBLE);
		}
		
		// Example: likes from ids a, b, a give two map entries and two rows, with the second a
		// replacing the first one's person but keeping its position.
		if (detail.getLikes() != null) {
			likes.clear();
			if (detail.getLikes().size() > 0) {
				LolayLog.d(TAG, "onCreate", "has likes: %s", detail.getLikes().toString());
				for (MLSSocialPerson person : detail.getLikes()) {
					likes.put(person.getId(), person);
				}
			}
			// always refresh it, so the header and container are shown or hidden
			refreshLikeViews();
		}
		
		// With a null comment list the thread views keep their layout's default visibility,
		// because refreshCommentViews needs a non-null list.
		if (comments != null) {
			LolayLog.d(TAG, "onCreate", "Has comments: %s", comments.toString());
			refreshCommentViews();
		}
			
		// The comment box and its button are shown together, and only when the item accepts
		// comments.
		tbComment.setVisibility(detail.getCanComment() ? View.VISIBLE : View.GONE);	
		btnAddComment.setVisibility(detail.getCanComment() ? View.VISIBLE : View.GONE);
		
		buildSharedItemDisplay(detail);
		updateTimestamp(detail);
	}
	
	/**
	 * Fills the shared link preview from the item's shared item, hiding the container when there
	 * is none and doing nothing if the layout lacks a container. Title and text rows are hidden
	 * when empty, the image row when there is no picture, and a tap opens the shared URL in a
	 * browser only when one is set.
	 */
	private void buildSharedItemDisplay(MLSSocialFeedItem item) {
		final MLSSocialFeedSharedItem sharedItem = item.getSharedItem();
		
		View sharedItemContainer = findViewById(R.id.shared_item_container);
		
		if ( sharedItemContainer != null) {
		
		if ( sharedItem == null ) {
			
			sharedItemContainer.setVisibility(View.GONE);
		} else {
		
			sharedItemContainer.setVisibility(View.VISIBLE);
			
			// make the chevron present
			ImageView chevron = (ImageView) findViewById(R.id.chevron_image);
			
			if ( chevron != null) {
				chevron.setVisibility(View.VISIBLE);
			}
			
			// image
			URI picture = sharedItem.getPicture();
			ImageView imgSharedItem = (ImageView) findViewById(R.id.img_shared_item);
			
			if ( picture != null) {
				LolayLog.d(TAG, "updateView", "Retrieving image for feed shared item with URI: %s", picture.toString());
				// The picture is loaded in the background into the preview's image row.
				addTaskAndExecute(new GetThumbnailImageTask(this, imgSharedItem), picture);
			} else {
				imgSharedItem.setVisibility(View.GONE);
			}
			
			// title
			String title = sharedItem.getTitle();
			TextView tvSharedItemTitle = (TextView) findViewById(R.id.tv_shared_item_title);
			
			if ( MLPUtility.isNotEmpty(title) ) {
				tvSharedItemTitle.setText(title);
				tvSharedItemTitle.setVisibility(View.VISIBLE);
			} else {
				tvSharedItemTitle.setVisibility(View.GONE);
			}
			
			// text
			String text = sharedItem.getText();
			TextView tvSharedItemText = (TextView) findViewById(R.id.tv_shared_item_text);
			
			if ( MLPUtility.isNotEmpty(text) ) {
				tvSharedItemText.setText(text);
				tvSharedItemText.setVisibility(View.VISIBLE);
			} else {
				tvSharedItemText.setVisibility(View.GONE);
			}
				
			// onClick to open browser with url
			final URI url = sharedItem.getUrl();
			
			if ( url != null) {
			
				sharedItemContainer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Converting through the ASCII form percent-encodes any non-ASCII
						// characters before Android parses the string.
						Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toASCIIString()));
						startActivity(browserIntent);
					}
				});
			}
			
		}
		
		}
	}
	
	/**
	 * True when any liker's id equals the id of the current user's LinkedIn connection; an empty
	 * map gives false without reading the connection. The connection lookup is repeated on each
	 * pass of the loop.
	 */
	private boolean isAlreadyLiked() {
		boolean alreadyLiked = false;
		
		for (MLSSocialPerson person : likes.values()) {
			String id = getMLPApplication().getSocialManager().getSubjectConnections().get(MLSSocialType.LINKED_IN).getId();
			if (person.getId().equals(id)) {
				alreadyLiked = true;
				break;
			}
		}
		LolayLog.d(TAG, "isAlreadyLiked", "isAlreadyLiked = %s", alreadyLiked);
		return alreadyLiked;
	}
	
	/**
	 * Rebuilds liker rows from the likes map, hiding header and container when it is empty.
	 * Clearing the container first keeps repeated calls, as after each like or unlike, from
	 * duplicating rows. It ends by setting the title button text from isAlreadyLiked, which keeps
	 * the label in step after every change to the map.
	 */
	private void refreshLikeViews() {
				
		likesLayout.removeAllViews();
		
		if (likes.isEmpty()) {
			likesHeaderTextView.setVisibility(View.GONE);
			likesLayout.setVisibility(View.GONE);
		} else {
			likesHeaderTextView.setVisibility(View.VISIBLE);
			likesLayout.setVisibility(View.VISIBLE);
			for (Map.Entry<String, MLSSocialPerson> entry : likes.entrySet()) {
				String likerName = entry.getValue().getName();
				
				// Each row is a fresh view from the row layout, filled with the liker's name and,
				// when present, a thumbnail loaded in the background.
				View view = getMLPApplication().getLayoutById(R.layout.mlp_social_feeditem_like_row);
				
				TextView nameTextView = (TextView) view.findViewById(R.id.name_text);
				nameTextView.setText(likerName);
				
				URI likeThumbnail = entry.getValue().getThumbnail();
				if ( likeThumbnail != null) {
					ImageView thumbnailImage = (ImageView) view.findViewById(R.id.thumbnail_image);
					addTaskAndExecute(new GetThumbnailImageTask(this, thumbnailImage), likeThumbnail);
				}
	            
	            likesLayout.addView(view);
			}
			
			// hide the divider for the last one so that the bottom edge of the container is not ugly
			LinearLayout lastChild = (LinearLayout) likesLayout.getChildAt(likesLayout.getChildCount() - 1);
			if (lastChild != null) {
				lastChild.findViewById(R.id.divider).setVisibility(View.GONE);
			}
		}
		if (isAlreadyLiked()) {
			setTitleButton1Text("Unlike");
		} else {
			setTitleButton1Text("Like");
		}
	}
	
	/**
	 * Rebuilds the comment rows the same way as refreshLikeViews, in list order; comments must not
	 * be null here. Each row shows the author's name in bold followed by the message.
	 */
	private void refreshCommentViews() {
		
		commentsLayout.removeAllViews();
		
		if (comments.isEmpty()) {
			commentsHeaderTextView.setVisibility(View.GONE);
			commentsLayout.setVisibility(View.GONE);
		} else {
			commentsHeaderTextView.setVisibility(View.VISIBLE);
			commentsLayout.setVisibility(View.VISIBLE);
			for (MLSSocialComment comment : comments) {
				MLSSocialPerson from = comment.getFrom();
				
				View view = getMLPApplication().getLayoutById(R.layout.mlp_social_feeditem_comment_row);

				// Remote text is escaped before it is parsed as HTML.
				String name = from.getName() == null ? null : TextUtils.htmlEncode(from.getName());
				String message = comment.getText() == null ? null : TextUtils.htmlEncode(comment.getText());

				TextView nameAndMessageTextView = (TextView) view.findViewById(R.id.message_text);
				// For example, name Ann and message a<b give the markup <b>Ann:</b> a&lt;b, which
				// displays as the bold name followed by the literal text a<b.
				nameAndMessageTextView.setText(Html.fromHtml(String.format("<b>%s:</b> %s", name, message)));
	            
				URI thumbnailUri = from.getThumbnail();
				if (thumbnailUri != null) {
					ImageView imageView = (ImageView) view.findViewById(R.id.thumbnail_image);
					addTaskAndExecute(new GetThumbnailImageTask(this, imageView), thumbnailUri);
				}
				
	            commentsLayout.addView(view);
			}
			
			// hide the divider for the last one so that the bottom edge of the container is not ugly
			LinearLayout lastChild = (LinearLayout) commentsLayout.getChildAt(commentsLayout.getChildCount() - 1);
			if (lastChild != null) {
				lastChild.findViewById(R.id.divider).setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		getMLPApplication().getTracker().logPage("Android: Social: LinkedIn Detail");
	}
	
	
	/**
	 * Builds a header TextView with white text on the dark table header background and 5 pixels of
	 * bottom padding.
	 */
	private View buildListHeader(String headerText) {
		TextView tvHeader = new TextView(this);
		tvHeader.setText(headerText);
		tvHeader.setPadding(0, 0, 0, 5);
		tvHeader.setTextColor(getResources().getColor(R.color.white));
		tvHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.mlp_table_header_dark));
		
		return tvHeader;
	}
	
	
	/**
	 * Posts the typed comment, ignoring text that is empty or only whitespace; the keyboard is
	 * hidden either way. detail and the text are passed in that order because AddCommentTask reads
	 * them as params[0] and params[1].
	 */
	public void addCommentPressed(View view) {
		
		hideKeyboard(view);
		
		String comment = tbComment.getText().toString();
		if (comment == null || comment.trim().length() == 0)
			return;
		
		addTaskAndExecute(new AddCommentTask(this), detail, comment);
	}	

	public void likePressed(View view) {
		addTaskAndExecute(new FavoriteFeedItemTask(this, detail));
	}

	public void unlikePressed(View view) {
		addTaskAndExecute(new UnfavoriteFeedItemTask(this, detail));
	}

	public void onFeedAuthorClicked(View view)
	{
		handleProfileLinkClicked(detail);
	}
	
	@Override
	public void onFeedDetailRetrieved(MLSSocialFeedDetail result) {
		// not implemented
	}

	/**
	 * Adds the current user, built from the LinkedIn connection's id, nickname, thumbnail and
	 * profile URL, to likes without fetching the item again. Keying by the connection id makes
	 * isAlreadyLiked true afterwards, so refreshLikeViews keeps the Unlike label and the next
	 * title button tap unlikes.
	 */
	@Override
	public void onLikeSuccess() {
		getMLPApplication().getTracker().logEvent("Android: Social: LinkedIn Liked");
		Toast.makeText(MLPLinkedInDetailActivity.this, "Liked!", Toast.LENGTH_SHORT).show();
		
		MLSSocialConnection connection = getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.LINKED_IN);
		MLSSocialPerson me = new MLSSocialPerson(connection.getId(), connection.getProfileNickname(), connection.getProfileThumbnail(), connection.getProfileUrl());
		
		// be optimistic
		setTitleButton1Text("Unlike");
		
		likes.put(connection.getId(), me);
		refreshLikeViews();
	}

	/**
	 * Removes the current user's entry by connection id; a missing key leaves the map unchanged.
	 * refreshLikeViews then redraws the rows and keeps the Like label.
	 */
	@Override
	public void onUnlikeSuccess() {
		getMLPApplication().getTracker().logEvent("Android: Social: LinkedIn Unliked");
		Toast.makeText(MLPLinkedInDetailActivity.this, "Unliked!", Toast.LENGTH_SHORT).show();
		
		// be optimistic
		setTitleButton1Text("Like");
		
		MLSSocialConnection connection = getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.LINKED_IN);
		likes.remove(connection.getId());
		refreshLikeViews();
	}

	/**
	 * The title button toggles: it unlikes when the current user is among the likers in the map
	 * and likes otherwise.
	 */
	@Override
	public void onTitleButton1Clicked(View view) {
		super.onTitleButton1Clicked(view);
		if (isAlreadyLiked()) {
			unlikePressed(view);
		} else {
			likePressed(view);
		}
	}

	/**
	 * Clears the box, appends the new comment at the end of the thread, then redraws every comment
	 * row.
	 */
	public void onCommentSuccess( MLSSocialComment feedComment) {
		getMLPApplication().getTracker().logEvent("Android: Social: LinkedIn Commented");
		tbComment.setText(null);
		Toast.makeText(this, "Comment posted!", Toast.LENGTH_SHORT).show();
		
		// A detail sent without a comment list gets one for the first comment posted here.
		if (comments == null) {
			comments = new ArrayList<MLSSocialComment>(1);
		}
		comments.add(feedComment);
		refreshCommentViews();		
	}
	
	/**
	 * Posts a comment off the main thread and returns a locally built comment for display. The
	 * activity is held through a WeakReference, so a task that finishes after its screen is gone
	 * does not deliver the comment.
	 */
	private class AddCommentTask extends LolayAsyncTask<Object, Void, MLSSocialComment> {
		private static final String TAG = "AddCommentTask";

		private WeakReference<MLPLinkedInDetailActivity> activityWeakReference;

		/**
		 * Exception caught in doInBackground, read in onPostExecute to report the failure.
		 */
		private LolayException e;

		private AddCommentTask(MLPLinkedInDetailActivity activity) {
			activityWeakReference = new WeakReference<MLPLinkedInDetailActivity>(activity);
		}

		@Override
		protected MLSSocialComment doInBackground(Object... params) {
			MLSSocialFeedItem feedItem = (MLSSocialFeedItem) params[0];
			String comment = (String) params[1];
			MLSSocialComment feedComment = null;
			try {
				// After the post succeeds, the displayed comment is assembled from the sent text
				// and the current user's LinkedIn profile, not read back from the server.
				getMLPApplication().getSocialManager().comment(feedItem, comment);
				MLSSocialConnection socialConnection = 
					getMLPApplication().getSocialManager().getSubjectConnectionType(MLSSocialType.LINKED_IN);
				
				MLSSocialPerson from = new MLSSocialPerson(socialConnection.getId(), 
						                                   socialConnection.getProfileNickname(),
						                                   socialConnection.getProfileThumbnail(),
						                                   socialConnection.getProfileUrl());
				feedComment = new MLSSocialComment(comment, from);
			} catch (LolayException e) {
				this.e = e;
				LolayLog.e(TAG, "AddCommentTask.doInBackground", "Error comment on feed", e);
			}
			return feedComment;
		}
		

		@Override
		protected void onPostExecute(MLSSocialComment feedComment) {
			super.onPostExecute(feedComment);
			MLPLinkedInDetailActivity activity = activityWeakReference.get();
			// a failed comment yields no result and must not be added
			if (activity != null && feedComment != null) {
				activity.onCommentSuccess(feedComment);
			} else if (e != null) {
				handleException(e);
			}
		}
	}
	
}
