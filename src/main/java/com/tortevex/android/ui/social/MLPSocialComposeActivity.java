/*
 * Composes one text post and sends it to whichever connected social networks the user leaves
 * selected. Three selection flags start true. Each toggle handler flips one flag and calls
 * handleConnected. handleConnected picks the enabled or disabled button per connected network,
 * hides both buttons for an unconnected one, then calls handleTextCount, which updates the
 * remaining-character label and ends in handleValid to enable or disable Send. The same chain runs
 * on every text edit, on resume, and on each Login, Logout or Refresh broadcast received while
 * resumed. Send rebuilds the target list and posts it on a background PostTask, which finishes the
 * activity with RESULT_OK on success.
 */
package com.tortevex.android.ui.social;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class MLPSocialComposeActivity extends MLPBaseActivity {
    private static final String TAG = LolayLog.buildTag(MLPSocialComposeActivity.class);

    private BroadcastReceiver receiver = null;
    /**
     * A flag only matters together with the social manager's connection state: a network is a
     * target only when it is both connected and selected.
     */
    private boolean facebookSelected = true;
    private boolean twitterSelected = true;
    private boolean linkedInSelected = true;
        
    public static Intent createStartActivityIntent(Context context) {
    		Intent intent = new Intent(context.getApplicationContext(), MLPSocialComposeActivity.class);
    		return intent;
    }
    
    /**
     * Send is enabled only when at least one connected network is selected and the text length
     * fits. Example: with Twitter connected and selected, 150 characters gives false even if
     * Facebook is also selected. With Twitter deselected, the same 150 characters pass, because
     * only non-empty text is then required.
     */
    private void handleValid() {
    		MLSSocialManager manager = this.getMLPApplication().getSocialManager();
    		boolean hasFacebook = manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
    		boolean hasTwitter = manager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
    		boolean hasLinkedIn = manager.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);
    		
    		boolean somethingSelected = (hasFacebook && facebookSelected) || (hasTwitter && twitterSelected) || (hasLinkedIn && linkedInSelected);
    		
    		EditText postText = (EditText) this.findViewById(R.id.post_text);
    		boolean postTextInRange = false;
    		// The 140-character limit applies only while Twitter is an active target.
    		if (hasTwitter && twitterSelected) {
    			postTextInRange = postText.length() > 0 && postText.length() <= 140;
    		} else {
    			postTextInRange = postText.length() > 0;
    		}
    		
    		Button button = (Button) this.findViewById(R.id.send_button);
    		button.setEnabled(somethingSelected && postTextInRange);
    }
    
    private void handleTextCount() {
    		EditText postText = (EditText) this.findViewById(R.id.post_text);
    		TextView countText = (TextView) this.findViewById(R.id.character_count);
    		// Goes negative past the limit; for example, 145 characters shows -5 and turns the
    		// label red.
    		int left = 140 - postText.length();
    		countText.setText(getString(R.string.mlp_character_count,  left));
    		countText.setTextColor(getResources().getColor(left < 0 ? R.color.red : R.color.backgroundDarkGrey));
    		// Ending here keeps the Send button in step with every text change, since the text
    		// watcher reaches handleValid only through this method.
    		handleValid();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LolayLog.d(TAG, "onCreate", "enter");
    		super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_social_compose);
        setTitleText("Share");
        setTitleTextVisibility(View.VISIBLE);
        
        this.setTitleBackButtonVisibility(View.VISIBLE);
        
        EditText postText = (EditText) this.findViewById(R.id.post_text);
        postText.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {
              handleTextCount();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            public void onTextChanged(CharSequence s, int start, int before, int count){}
        }); 

        // With no profile, the name and thumbnail views keep whatever the layout gives them.
        MLSProfile profile = this.getMLPApplication().getProfileManager().getSubjectProfile();
        if (profile != null) {
            TextView nameText = (TextView) this.findViewById(R.id.full_name_text);
            nameText.setText(profile.getFullName());
            // The URI stays null when the profile has no photo; it is still passed to the
            // downloader.
            URI uri = profile.getPhoto() != null ? profile.getPhoto().getSmallUrl() : null;
            ImageView thumbnailView = (ImageView) this.findViewById(R.id.thumbnail_image);
            this.getMLPApplication().getImageDownloader().download(uri, thumbnailView, this);
        }
    }
    
    /**
     * Reconciles the six network buttons with current connections and selections. A connected
     * network shows exactly one of its two buttons, and an unconnected one shows neither.
     */
    private void handleConnected() {
    		MLSSocialManager manager = this.getMLPApplication().getSocialManager();
    		boolean hasFacebook = manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
    		boolean hasTwitter = manager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
    		boolean hasLinkedIn = manager.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);
    		
    		Button facebookButton = (Button) this.findViewById(R.id.facebook_button);
    		Button facebookDisabledButton = (Button) this.findViewById(R.id.facebook_disabled_button);
    		Button twitterButton = (Button) this.findViewById(R.id.twitter_button);
    		Button twitterDisabledButton = (Button) this.findViewById(R.id.twitter_disabled_button);
    		Button linkedInButton = (Button) this.findViewById(R.id.linked_in_button);
    		Button linkedInDisabledButton = (Button) this.findViewById(R.id.linked_in_disabled_button);
    		
    		if (!hasFacebook) {
			facebookButton.setVisibility(View.GONE);
			facebookDisabledButton.setVisibility(View.GONE);
		} else {
			facebookButton.setVisibility(facebookSelected ? View.VISIBLE : View.GONE);
			facebookDisabledButton.setVisibility(facebookSelected ? View.GONE : View.VISIBLE);
		}
    		
		if (!hasTwitter) {
			twitterButton.setVisibility(View.GONE);
			twitterDisabledButton.setVisibility(View.GONE);
		} else {
			twitterButton.setVisibility(twitterSelected ? View.VISIBLE : View.GONE);
			twitterDisabledButton.setVisibility(twitterSelected ? View.GONE : View.VISIBLE);
		}
		
		if (!hasLinkedIn) {
			linkedInButton.setVisibility(View.GONE);
			linkedInDisabledButton.setVisibility(View.GONE);
		} else {
			linkedInButton.setVisibility(linkedInSelected ? View.VISIBLE : View.GONE);
			linkedInDisabledButton.setVisibility(linkedInSelected ? View.GONE : View.VISIBLE);
		}
		
		TextView countText = (TextView) this.findViewById(R.id.character_count);
		// The counter is shown only while Twitter is an active target, matching the condition
		// under which handleValid enforces the 140 limit.
		countText.setVisibility(hasTwitter && twitterSelected ? View.VISIBLE : View.GONE);
		
		// Runs last so the count, its colour and the Send state reflect the selections just
		// applied.
		handleTextCount();
    }
    
    @Override
    protected void onResume() {
        LolayLog.v(TAG, "onResume", "enter");
        super.onResume();
        
        this.getMLPApplication().getTracker().logPage("Android: Social: Compose");
        
        // A fresh receiver is created on each resume and registered under three action filters.
        // The single unregisterReceiver in onPause removes all three registrations, since the
        // platform drops every filter registered for that receiver.
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                handleConnected();
            }
        };
        
        this.registerReceiver(receiver, new IntentFilter("Login"));
        this.registerReceiver(receiver, new IntentFilter("Logout"));
        this.registerReceiver(receiver, new IntentFilter("Refresh"));
	
        // Called directly because connections may have changed while paused, when no broadcasts
        // reached this activity.
        handleConnected();
    }
    
    @Override
    protected void onPause() {
        LolayLog.v(TAG, "onPause", "enter");
        super.onPause();
        
        // Must pair with the registration in onResume; unregistering a receiver that is not
        // registered throws.
        this.unregisterReceiver(receiver);
		receiver = null;
    }
    
    public void onFacebookPressed(View view) {
    		LolayLog.v(TAG, "onFacebookPressed", "enter");
    		
    		facebookSelected = !facebookSelected;
    		handleConnected();
    }
    
    public void onTwitterPressed(View view) {
		LolayLog.v(TAG, "onTwitterPressed", "enter");
		
		twitterSelected = !twitterSelected;
		handleConnected();
    }
    
    public void onLinkedInPressed(View view) {
		LolayLog.v(TAG, "onLinkedInPressed", "enter");
		
		linkedInSelected = !linkedInSelected;
		handleConnected();
    }
    
    /**
     * Targets are recomputed from live connection state at press time and kept in a fixed order:
     * Facebook, Twitter, LinkedIn.
     */
    public void onSendPressed(View view) {
		LolayLog.v(TAG, "onSendPressed", "enter");
	
		MLSSocialManager manager = this.getMLPApplication().getSocialManager();
		boolean hasFacebook = manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK);
		boolean hasTwitter = manager.getSubjectConnectionsTypeConnected(MLSSocialType.TWITTER);
		boolean hasLinkedIn = manager.getSubjectConnectionsTypeConnected(MLSSocialType.LINKED_IN);
		
		List<MLSSocialType> types = new ArrayList<MLSSocialType>(3);
		if (hasFacebook && facebookSelected) {
			types.add(MLSSocialType.FACEBOOK);
		}
		if (hasTwitter && twitterSelected) {
			types.add(MLSSocialType.TWITTER);
		}
		if (hasLinkedIn && linkedInSelected) {
			types.add(MLSSocialType.LINKED_IN);
		}
		
		EditText postText = (EditText) this.findViewById(R.id.post_text);
 
		// Parameter order matters: index 0 is the type list and index 1 is the text, matching the
		// casts in doInBackground.
		this.addTaskAndExecute(new PostTask(this), types, postText.getText().toString());
		
    }
    
    /**
     * Holds the activity and application only weakly, so a running post does not keep them from
     * being collected.
     */
    private class PostTask extends LolayAsyncTask<Object, Void, Exception> {
		private WeakReference<MLPSocialComposeActivity> activityReference;
		private WeakReference<MLPApplication> applicationReference;
		
		public PostTask(MLPSocialComposeActivity activity) {
			super();
			this.activityReference = new WeakReference<MLPSocialComposeActivity>(activity);
			this.applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected Exception doInBackground(Object... params) {
			// A caught exception is returned instead of thrown, so onPostExecute can report it on
			// the UI thread. A null return counts as success, and that includes the case where
			// publishing was skipped because a parameter or the application was null.
			Exception e = null;
			
			List<MLSSocialType> types = (List<MLSSocialType>) params[0];
			String text = (String) params[1];
			MLPApplication application = this.applicationReference.get();

			if (types != null && text != null && application != null) {
				try {
					application.getSocialManager().publish(types, null, null, text);
				} catch (LolayException ex) {
					e = ex;
				}
			}
			return e;
		}
		
		@Override
		protected void onPostExecute(Exception exception) {
			LolayLog.d(TAG, "PostTask.onPostExecute", "enter");
			super.onPostExecute(exception);
			
			// On failure the activity stays open with its text in place; only success sets the
			// result and finishes.
			if (exception != null) {
				MLPApplication application = this.applicationReference.get();
				if (application != null) {
					application.handleException(exception);
				}
			} else {
				MLPSocialComposeActivity activity = this.activityReference.get();
				if (activity != null) {
					activity.setResult(RESULT_OK);
					activity.finish();
				}
			}
		}
	}
}
