/*
 * Lets the user write a reply to a feed item, prefilled with an @ mention of the author and
 * publishing the reply on a background task. The activity registers itself as a TextWatcher, so
 * each edit recomputes the remaining-character count against a 140 limit and turns the reply
 * button on or off. On success it asks the application to refresh, sets RESULT_OK and finishes. On
 * failure the stored exception is passed to handleException.
 */
package com.tortevex.android.ui.social;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.util.Arrays;

/**
 * The MyLifePlace tweet reply screen.
 * 
 */
public class MLPTweetReplyActivity extends MLPBaseActivity implements TextWatcher {

    private static final String FEED_ITEM_EXTRA = "MLSSocialFeedItem";

    private EditText postEditText;
    private Button replyButton;
    private TextView charactersRemainingTextView;
    
    /**
     * Set from the intent extra in onCreate and read when the reply task is built.
     */
    private MLSSocialFeedItem feedItem;
    
    /**
     * Create the intent to launch this activity.
     * 
     * @param activity - The activity from which this intent will be launched.
     * @param feedItem - The MLSSocialFeedItem object being replied to.
     * @return - The intent to launch this activity.
     */
    public static Intent createStartActivityIntent(MLPTweetDetailActivity activity, MLSSocialFeedItem feedItem) {
        Intent startActivityIntent = new Intent(activity.getApplicationContext(), MLPTweetReplyActivity.class);
        startActivityIntent.putExtra(FEED_ITEM_EXTRA, feedItem);
        return startActivityIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.mlp_tweet_reply);
        this.setTitleText(R.string.reply);
        this.setTitleTextVisibility(View.VISIBLE);
        this.setTitleBackButtonVisibility(View.VISIBLE);

        this.feedItem = (MLSSocialFeedItem) this.getIntent().getExtras().get(FEED_ITEM_EXTRA);

        this.postEditText = (EditText) this.findViewById(R.id.post_text);
        // The trailing space lets the user type straight after the mention.
        this.postEditText.setText(String.format("@%s ", (this.feedItem.getFrom() == null ? null : this.feedItem.getFrom().getName())));
        this.postEditText.addTextChangedListener(this);
        this.charactersRemainingTextView = (TextView) this.findViewById(R.id.characters_remaining);
        this.replyButton = (Button) this.findViewById(R.id.btnReply);
        // The watcher was added after setText, so the prefill did not trigger it; this call sets
        // the initial count and button state.
        this.updateCharactersRemaining();
    }

    public void reply(View view) {
        // The reply text is captured when the button is tapped, not when the task runs.
        this.addTaskAndExecute(new ReplyToFeedItemTask(this.feedItem, this.postEditText.getText().toString()));
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        this.updateCharactersRemaining();
    }
    
    private void updateCharactersRemaining() {
        // Example: "@sam " has 5 characters, leaving 135, and the button is enabled. 141
        // characters gives -1, so the count turns red and the button is disabled. An empty field
        // gives exactly 140, which also disables the button.
        int remainingCount = 140 - this.postEditText.getText().length();
        this.charactersRemainingTextView.setText(String.format("%d characters remaining", remainingCount));
        
        if (remainingCount < 0) {
            this.charactersRemainingTextView.setTextColor(Color.RED);
            this.toggleSubmitButton(this.replyButton, false);
        } else if (remainingCount >= 140) {
            this.charactersRemainingTextView.setTextColor(Color.BLACK);
            this.toggleSubmitButton(this.replyButton, false);
        } else {
            this.charactersRemainingTextView.setTextColor(Color.BLACK);
            this.toggleSubmitButton(this.replyButton, true);
        }
    }
    
    private class ReplyToFeedItemTask extends LolayAsyncTask<Void, Void, Boolean> {

        private MLSSocialFeedItem feedItem;
        private String replyText;
        private LolayException e;
        
        public ReplyToFeedItemTask(MLSSocialFeedItem feedItem, String replyText) {
            this.feedItem = feedItem;
            this.replyText = replyText;
        }
        
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean success = false;
            
            try {
                // Publishes to the single TWITTER type with the two middle arguments null and the
                // reply text as typed.
                MLPTweetReplyActivity.this.getMLPApplication().getSocialManager().publish(Arrays.asList(MLSSocialType.TWITTER), null, null, this.replyText);
                success = true;
            } catch (LolayException e) {
                this.e = e;
            }
            
            return success;
        }
        
        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            
            if (success) {
                // Starts a refresh before returning RESULT_OK and closing, so the calling screens
                // can pick up the new post.
                MLPTweetReplyActivity.this.getMLPApplication().refreshAsync(MLPTweetReplyActivity.this);
                MLPTweetReplyActivity.this.setResult(RESULT_OK);
                MLPTweetReplyActivity.this.finish();
            } else {
                MLPTweetReplyActivity.this.handleException(this.e);
            }
        }
    }

}
