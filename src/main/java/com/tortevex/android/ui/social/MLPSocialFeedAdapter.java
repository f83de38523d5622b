package com.tortevex.android.ui.social;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.LolayPair;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialFeedResponse;
import com.tortevex.android.manager.social.MLSSocialFeedSharedItem;
import com.tortevex.android.manager.social.MLSSocialPerson;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

/**
 * An adapter for the {@link MLSSocialFeedItem} rows of the social feed. In order to create the
 * correct rows within the list, it must know about the {@link MLPSocialActivity}.
 */
public class MLPSocialFeedAdapter extends BaseAdapter implements ListAdapter {

	/**
	 * Weak references, so the adapter never keeps the screen or the application alive on its own.
	 */
	private WeakReference<MLPSocialActivity> activityReference;
	private WeakReference<MLPApplication> applicationReference;

	private List<MLSSocialFeedItem> items = null;
	/**
	 * Row count reported to the list. It can exceed items.size(); the extra positions show the
	 * loading row.
	 */
	private int count = 0;

	/**
	 * Loads the feed off the main thread. It reaches the activity, application and adapter only
	 * through weak references, so any of them may be gone by the time the result arrives.
	 */
	private class FeedTask extends LolayAsyncTask<Void, Void, Bundle> {
		private WeakReference<MLPSocialActivity> activityReference;
		private WeakReference<MLPApplication> applicationReference;

		private WeakReference<MLPSocialFeedAdapter> adapterReference;

		public FeedTask(MLPSocialActivity activity, MLPSocialFeedAdapter adapter) {
			activityReference = new WeakReference<MLPSocialActivity>(activity);
			applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
			adapterReference = new WeakReference<MLPSocialFeedAdapter>(adapter);
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			LolayLog.v(TAG, "FeedTask.doInBackground", "enter");

			// Sized for the two keys used below, "response" and "exception". If the application
			// has already been collected, the bundle comes back empty.
			Bundle bundle = new Bundle(2);

			MLPApplication application = applicationReference.get();
			if (application != null) {
				try {
					MLSSocialFeedResponse response = application.getSocialManager().feed();
					if (response != null) {
						bundle.putSerializable("response", response);
					}
				} catch (LolayException e) {
					// The exception travels in the bundle so it can be handled on the main thread
					// in onPostExecute.
					bundle.putSerializable("exception", e);
				}
			}

			return bundle;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			LolayLog.d(TAG, "FeedTask.onPostExecute", "enter result=%s", result);

			super.onPostExecute(result);

			Exception exception = (Exception) result.getSerializable("exception");

			MLPApplication application = applicationReference.get();

			MLPSocialActivity activity = activityReference.get();

			// An exception takes precedence; the adapter is left unchanged in that case, and also
			// when no response came back.
			if (exception != null) {
				if (application != null) {
					application.handleException(exception);
				}
			} else if (result.getSerializable("response") != null) {
				MLPSocialFeedAdapter adapter = adapterReference.get();

				MLSSocialFeedResponse response = (MLSSocialFeedResponse) result
						.getSerializable("response");

				// warn once if any of the configured networks reported an error
				List<LolayPair<MLSSocialType, String>> errors = response.getErrors();
				if (errors != null && !errors.isEmpty()) {
					if (application != null) {
						// Without an activity there is nowhere to record the warning, so it is
						// raised each time.
						if (activity == null || !activity.isAlreadyWarnedUnavailable()) {
							application.handleException(application.getErrorManager()
									.createException(
											MLSErrorType.SocialNetworksUnavailable.getCode()));
							if (activity != null) {
								activity.setAlreadyWarnedUnavailable(true);
							}
						}
					}
				}

				List<MLSSocialFeedItem> items = response.getItems();

				// count and items are updated together so that getCount and getItem agree. A null
				// item list gives 0 rows, and isEmpty then returns true.
				if (adapter != null) {
					if (items != null) {
						adapter.count = items.size();
						adapter.items = items;
					} else {
						adapter.count = 0;
						adapter.items = null;
					}

					LolayLog.d(TAG, "FeedTask.onPostExecute", "DataSetChanged count=%s",
							adapter.count);
					// Called after both fields are set, so the list rebinds against the new data.
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * Constructor: Create an instance of this class, requires the screen
	 * {@link MLPSocialActivity} and the initial size of the {@link BaseAdapter} for a
	 * given feed. {@link #startAsync()} should be called to load the feed.
	 * 
	 * @param total
	 *            the initial number of rows.
	 * @param activity
	 *            the {@link MLPSocialActivity}.
	 */
	public MLPSocialFeedAdapter(final int total, MLPSocialActivity activity) {
		super();

		// Until the feed arrives, every one of these rows has no item and renders as a loading
		// row.
		count = total;

		activityReference = new WeakReference<MLPSocialActivity>(activity);
		applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Return the object in the underlying list of {@link MLSSocialFeedItem}.
	 * 
	 * @param position
	 *            the position in the list.
	 * @return the {@link MLSSocialFeedItem} object.
	 */
	@Override
	public Object getItem(int position) {
		// Returns null for positions past the loaded items, which getView treats as loading rows.
		return (items != null && position < items.size() ? items.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// The id is the hash of the item's id string, so two different items can share an id.
		// Loading rows all get 0.
		return (items != null && position < items.size() ? items.get(position).getId().hashCode()
				: 0);
	}

	@Override
	public boolean isEmpty() {
		// Based on count, not items. While loading with a non-zero initial total, the list is not
		// empty.
		return (count == 0);
	}

	/** A static holder for the contents of each row */
	static class ViewHolder {

		/** A {@link ImageView} for a thumbnail for the profile */
		ImageView imgThumbnail;

		/** A {@link TextView} for a nick name for given profile */
		TextView tvNickName;

		/** A {@link TextView} for a post message for given profile */
		TextView tvPost;

		/** A {@link ImageView} for the shared item picture */
		ImageView imgSharedItem;

		/** A shared item title, {@link TextView} */
		TextView tvSharedItemTitle;

		/** The shared item text, {@link TextView} */
		TextView tvSharedItemText;
	}

	/**
	 * Update the view given the feed item from the data. This will construct
	 * the view using the view provided and data in every widget on the view
	 * will be updated.
	 * 
	 * @param view
	 *            the view to update.
	 * @param feedItem
	 *            the feed item with all the data.
	 * @param nickNamePrefix
	 *            the prefix put before the nick name, may be null.
	 */
	private void updateView(View view, MLSSocialFeedItem feedItem, String nickNamePrefix) {
		// feedItem must be non-null. getView only calls this after checking getItem's result.
		LolayLog.d(TAG, "updateView", "building view for feed item: %s", feedItem.toString());

		MLPApplication application = applicationReference.get();
		MLPSocialActivity activity = activityReference.get();

		MLSSocialType socialType = feedItem.getType();
		if (socialType.equals(MLSSocialType.FACEBOOK)) {
			view.findViewById(R.id.facebook_network_image).setVisibility(View.VISIBLE);
		} else if (socialType.equals(MLSSocialType.LINKED_IN)) {
			view.findViewById(R.id.linkedin_network_image).setVisibility(View.VISIBLE);
		} else if (socialType.equals(MLSSocialType.TWITTER)) {
			view.findViewById(R.id.twitter_network_image).setVisibility(View.VISIBLE);
		}

		ImageView imgThumbnail = (ImageView) view.findViewById(R.id.thumbnail_image);
		MLSSocialPerson person = (feedItem == null ? null : feedItem.getFrom());
		if (imgThumbnail != null) {
			URI uri = (person == null ? null : person.getThumbnail());
			// A thumbnail is requested only when the application, the activity and a URI are all
			// present; otherwise the image view is left as it was.
			if (application != null && activity != null && uri != null)
				application.getImageDownloader().download(uri, imgThumbnail, activity);
		}

		TextView tvNickName = (TextView) view.findViewById(R.id.nickname_text);
		if (tvNickName != null) {
			String nickName = (person == null ? null : person.getName());
			if (nickName != null && nickName.length() > 0) {
				tvNickName.setVisibility(View.VISIBLE);
				// Example: prefix "@" with name "jane" gives "@jane".
				if (nickNamePrefix != null && nickNamePrefix.length() > 0) {
					nickName = nickNamePrefix + nickName;
				}
				tvNickName.setText(nickName);

				if (socialType.equals(MLSSocialType.TWITTER)) {
					tvNickName.setTextColor(view.getResources().getColor(R.color.twitter_blue));
				}
			} else {
				tvNickName.setVisibility(View.GONE);
			}
		}

		TextView tvPost = (TextView) view.findViewById(R.id.post_text);
		if (tvPost != null) {
			String postText = feedItem.getText();
			if (postText != null && postText.length() > 0) {
				tvPost.setVisibility(View.VISIBLE);
				tvPost.setText(postText);
			} else {
				tvPost.setVisibility(View.GONE);
			}
		}

		MLSSocialFeedSharedItem sharedItem = feedItem.getSharedItem();
		View sharedItemContainer = view.findViewById(R.id.shared_item_container);
		if (sharedItemContainer != null) {
			if (sharedItem == null) {
				sharedItemContainer.setVisibility(View.GONE);
			} else {
				sharedItemContainer.setVisibility(View.VISIBLE);
				URI picture = sharedItem.getPicture();
				ImageView imgSharedItem = (ImageView) view.findViewById(R.id.img_shared_item);
				// Hidden before any download is requested. This method never makes it visible
				// again.
				imgSharedItem.setVisibility(View.GONE);
				if (application != null && activity != null && picture != null) {
					LolayLog.d(TAG, "updateView",
							"Retrieving image for feed shared item with URI: %s",
							picture.toString());
					application.getImageDownloader().download(picture, imgSharedItem, activity);
				}
				String title = sharedItem.getTitle();
				TextView tvSharedItemTitle = (TextView) view.findViewById(R.id.tv_shared_item_title);
				if (MLPUtility.isNotEmpty(title)) {
					tvSharedItemTitle.setText(title);
					tvSharedItemTitle.setVisibility(View.VISIBLE);
				} else {
					tvSharedItemTitle.setVisibility(View.GONE);
				}
				String text = sharedItem.getText();
				TextView tvSharedItemText = (TextView) view.findViewById(R.id.tv_shared_item_text);
				if (MLPUtility.isNotEmpty(text)) {
					tvSharedItemText.setText(text);
					tvSharedItemText.setVisibility(View.VISIBLE);
				} else {
					tvSharedItemText.setVisibility(View.GONE);
				}
			}
		}

		TextView tvLikesComments = (TextView) view.findViewById(R.id.tv_likes_comments);
		if (tvLikesComments != null) {
			int likes = feedItem.getLikesCount();
			int comments = feedItem.getCommentsCount();

			// Example: 3 likes and 2 comments give "3 Likes • 2 Comments"; 3 likes and 0 comments
			// give "3 Likes". A count only shows when the item also allows that action.
			boolean showLikes = ((feedItem.getCanLike() && likes > 0) ? true : false);
			boolean showComments = ((feedItem.getCanComment() && comments > 0) ? true : false);

			if (!showLikes && !showComments) {
				tvLikesComments.setVisibility(View.GONE);
			} else {
				StringBuilder sb = new StringBuilder();
				if (showLikes) {
					LolayLog.d(TAG, "updateView", "building # Likes");
					sb.append(likes).append(" Likes");
				}

				if (showComments) {
					LolayLog.d(TAG, "updateView", "building # comments");
					if (showLikes) {
						sb.append(" \u2022 ");
					}
					sb.append(comments).append(" Comments");
				}
				tvLikesComments.setText(sb);
				tvLikesComments.setVisibility(View.VISIBLE);
			}
		}

		// The timestamp is set last, after every other widget in the row.
		updateTimestamp(view, feedItem);
	}

	/**
	 * Format the timestamp on the view and set the text of the date text view.
	 * 
	 * @param view
	 *            the view.
	 * @param feedItem
	 *            the feed item with the creating date.
	 */
	private void updateTimestamp(View view, MLSSocialFeedItem feedItem) {
		TextView dateTextView = (TextView) view.findViewById(R.id.date);
		// With no created date, the date view keeps whatever visibility and text it already had.
		if (dateTextView != null && feedItem.getCreatedDate() != null) {
			String timestamp = MLPBaseActivity.getTimestamp(feedItem.getCreatedDate());
			if (timestamp != null) {
				dateTextView.setText(timestamp);
				dateTextView.setVisibility(View.VISIBLE);
			} else {
				dateTextView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LolayLog.v(TAG, "getView", "enter position=%s", position);

		View rowView = null;
		int layoutId;

		MLPSocialActivity activity = activityReference.get();

		// Inflation needs the activity. Without it, null is returned for this position.
		if (activity == null) {
			LolayLog.e(TAG, "getView",
					"Activity was somehow null, shouldn't have happened for position=%s", position);
		} else {
			rowView = convertView;
			// rows past the loaded items show the loading row
			if (items != null && position < items.size()) {
				layoutId = R.layout.mlp_social_feed_row;
			} else {
				layoutId = R.layout.mlp_social_feed_loading_row;
			}

			// A recycled view is reused only when its id equals the chosen layout id; otherwise a
			// new row is inflated.
			if (rowView == null || rowView.getId() != layoutId) {
				// With a null root, attachToRoot has no effect, and the inflated view itself is
				// returned.
				rowView = activity.getLayoutInflater().inflate(layoutId, null, true);
			}

			MLSSocialFeedItem feedItem = (MLSSocialFeedItem) getItem(position);
			if (feedItem != null) {

				MLSSocialType type = feedItem.getType();
				String prefix = null;
				// Twitter names are shown with a leading "@".
				if (MLSSocialType.TWITTER.equals(type))

				{
					prefix = "@";
				}
				updateView(rowView, feedItem, prefix);
			} else {
				LolayLog.e(TAG, "getView", "item was null for position=%s", position);
			}
		}

		return rowView;
	}

	/** Logging tag */
	private static final String TAG = LolayLog.buildTag(MLPSocialFeedAdapter.class);

	/**
	 * Starts the process of running an async task and once executed will
	 * display the contained data. This should be called by an activity once the
	 * activity is created or once it is resumed. Be sure to use the
	 * {@link #MLPSocialFeedAdapter(int, MLPSocialActivity)} constructor to allow the
	 * asynchronous task to know what {@link MLPSocialActivity} to work with.
	 */
	public void startAsync() {
		LolayLog.v(TAG, "startAsync", "enter");
		// Does nothing if the activity has already been collected. The task holds the activity
		// only weakly.
		MLPSocialActivity activity = activityReference.get();
		if (activity != null) {
			activity.addTaskAndExecute(new FeedTask(activity, this));
		}
	}
}
