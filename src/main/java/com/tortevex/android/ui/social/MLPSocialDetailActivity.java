/*
 * Abstract base for screens that show one social feed item. It gives subclasses background tasks
 * to like, unlike and load an item's details, plus helpers to open links and show a timestamp.
 * Each task calls the social manager off the UI thread and keeps any LolayException in a field.
 * Back on the UI thread it reports the exception through handleException or calls the matching
 * abstract callback if the activity is still reachable. viewOnPressed reads feedItem, which this
 * class never assigns, so a subclass must set it first.
 */
package com.tortevex.android.ui.social;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialFeedDetail;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialPerson;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;

public abstract class MLPSocialDetailActivity extends MLPBaseActivity {
	private static final String TAG = MLPSocialDetailActivity.class.getSimpleName();
	
    protected MLSSocialFeedItem feedItem;
    
    /**
     * Likes the given item; onLikeSuccess runs only when like returns without throwing.
     */
    protected class FavoriteFeedItemTask extends LolayAsyncTask<Void, Void, Boolean> {
    	private LolayException e;
    	private WeakReference<MLPSocialDetailActivity> activityReference;
    	private MLSSocialFeedItem feedItem;
    	
    	public FavoriteFeedItemTask(MLPSocialDetailActivity activity, MLSSocialFeedItem feedItem) {
    		super();
    		this.activityReference = new WeakReference<MLPSocialDetailActivity>(activity);
    		this.feedItem = feedItem;
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		// False exactly when like threw, in which case e holds the exception for
    		// onPostExecute.
    		boolean succeeded = false;
    		try {
				MLPSocialDetailActivity.this.getMLPApplication().getSocialManager().like(this.feedItem);
				succeeded = true;
			} catch (LolayException e) {
				this.e = e;
			}
    		return succeeded;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean success) {
    		super.onPostExecute(success);
    		if (success) {
    			MLPSocialDetailActivity activity = this.activityReference.get();
    			if (activity != null) {
    				activity.onLikeSuccess();
    			}
    		} else {
    			// Errors are reported through the enclosing activity, not the weakly held one.
    			MLPSocialDetailActivity.this.handleException(this.e);
    		}
    	}
    }
    
    public abstract void onLikeSuccess();
    
    /**
     * Mirror of the like task: calls unlike and then either onUnlikeSuccess or the error handler.
     */
    protected class UnfavoriteFeedItemTask extends LolayAsyncTask<Void, Void, Boolean> {
    	private LolayException e;
    	private WeakReference<MLPSocialDetailActivity> activityReference;
    	private MLSSocialFeedItem feedItem;
    	
    	public UnfavoriteFeedItemTask(MLPSocialDetailActivity activity, MLSSocialFeedItem feedItem) {
    		super();
    		this.activityReference = new WeakReference<MLPSocialDetailActivity>(activity);
    		this.feedItem = feedItem;
    	}
    	
    	@Override
    	protected Boolean doInBackground(Void... params) {
    		boolean succeeded = false;
    		try {
				MLPSocialDetailActivity.this.getMLPApplication().getSocialManager().unlike(this.feedItem);
				succeeded = true;
			} catch (LolayException e) {
				this.e = e;
			}
    		return succeeded;
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean success) {
    		super.onPostExecute(success);
    		if (success) {
    			MLPSocialDetailActivity activity = this.activityReference.get();
    			if (activity != null) {
    				activity.onUnlikeSuccess();
    			}
    		} else {
    			MLPSocialDetailActivity.this.handleException(this.e);
    		}
    	}
    }
    
    public abstract void onUnlikeSuccess();
	
    public void viewOnPressed(View view) {
		Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.getUrl().toString()));
		startActivity(browse);
		
	}
    
    /**
     * Loads full detail for the item's type and id. After any error is reported,
     * onFeedDetailRetrieved is still called, with null, so implementations must accept a null
     * detail.
     */
    protected class GetFeedDetailTask extends LolayAsyncTask<Void, Void, MLSSocialFeedDetail> {
    	private LolayException e;
    	private WeakReference<MLPSocialDetailActivity> activityReference;
    	private MLSSocialFeedItem feedItem;
    	
    	public GetFeedDetailTask(MLPSocialDetailActivity activity, MLSSocialFeedItem feedItem) {
    		super();
    		this.activityReference = new WeakReference<MLPSocialDetailActivity>(activity);
    		this.feedItem = feedItem;
    	}

    	@Override
    	protected MLSSocialFeedDetail doInBackground(Void... params) {
    		MLSSocialFeedDetail detail = null;
    		try {
				detail = MLPSocialDetailActivity.this.getMLPApplication().getSocialManager().feedDetail(this.feedItem.getType(), this.feedItem.getId());
			} catch (LolayException e) {
				this.e = e;
			}
    		return detail;
    	}
    	
    	@Override
    	protected void onPostExecute(MLSSocialFeedDetail result) {
    		super.onPostExecute(result);
    		if (e != null) {
    			MLPSocialDetailActivity.this.handleException(this.e);
    		}
    		
    		MLPSocialDetailActivity activity = this.activityReference.get();
			if (activity != null) {
				activity.onFeedDetailRetrieved(result);
			}
    		
    	}
    }
    
    public abstract void onFeedDetailRetrieved(MLSSocialFeedDetail detail);
	
	/**
	 * Does nothing when the item has no sender or the sender has no profile URI; otherwise opens
	 * that URI with an external view intent.
	 */
	protected void handleProfileLinkClicked(MLSSocialFeedItem item) {
		MLSSocialPerson from = item.getFrom();
		URI uri = from == null ? null : from.getProfile();
		if (uri == null) {
			return;
		}
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
	    this.startActivity(browserIntent);
	}
	
	/**
	 * A missing date view or a null created date leaves the view untouched, while a null formatted
	 * timestamp hides it.
	 */
	protected void updateTimestamp(MLSSocialFeedItem feedItem) {
		TextView dateTextView = (TextView) this.findViewById(R.id.date);
    	
    	if (dateTextView != null && feedItem.getCreatedDate() != null) {
	    	String dateText = getTimestamp(feedItem.getCreatedDate());
	    	if (dateText != null) {
	    		dateTextView.setText(dateText);
	    		dateTextView.setVisibility(View.VISIBLE);
	    	} else {
	    		dateTextView.setVisibility(View.GONE);
	    	}
    	} 
	}
}
