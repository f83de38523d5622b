/*
 * Shows one mail message and lets the user reply to it or delete it. A message passed in the
 * starting intent is drawn at once, and the message is then fetched again by id on a background
 * task, whose result goes through the same updateMessage check. updateMessage accepts a message
 * only after confirming the logged-in user is its sender or recipient, and both the reply button
 * state and the delete menu item read the held message field. Both background tasks report back
 * through a weak reference, so an activity that has been collected gets no callback.
 */
package com.tortevex.android.ui.mail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.mail.MLSMailMessage;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;

public class MLPMailMessageActivity extends MLPBaseActivity {
	/**
	 * Extra holding a whole serialized message; read first in onCreate so the screen can show
	 * content before the fetch returns.
	 */
	public static final String MAIL_MESSAGE_EXTRA = "mail_message";
	/**
	 * Extra holding only a message id, read as a long; used when the message extra is absent.
	 */
	public static final String MAIL_MESSAGE_ID_EXTRA = "mail_message_id";
	private static final String TAG = LolayLog.buildTag(MLPMailMessageActivity.class);
	
	/**
	 * Message currently shown; reply and delete both check it, and it stays null until a message
	 * arrives from the intent or the fetch.
	 */
	private MLSMailMessage message;
	
	/**
	 * Reply is allowed only for a held message whose type is not SYSTEM_MESSAGE; with no message
	 * held yet the result is false, so the reply button starts disabled.
	 */
	private boolean canReply() {
		return (message == null || message.getMessageType().equals("SYSTEM_MESSAGE")) ? false : true;
	}
	
	/**
	 * Builds an intent carrying the full message so onCreate can render it before the fetch; a
	 * null message yields an intent with neither extra, and onCreate then reads an id of 0.
	 */
	public static Intent createStartActivityIntent(Context context, MLSMailMessage message) {
		Intent intent = new Intent(context.getApplicationContext(), MLPMailMessageActivity.class);
		if (message != null) {
			intent.putExtra(MAIL_MESSAGE_EXTRA, message);
		}
		return intent;
	}

	/**
	 * Builds an intent carrying only the id; the screen stays empty until GetMailMessageTask
	 * returns.
	 */
	public static Intent createStartActivityIntent(Context context, long messageId) {
		Intent intent = new Intent(context.getApplicationContext(), MLPMailMessageActivity.class);
		intent.putExtra(MAIL_MESSAGE_ID_EXTRA, messageId);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mlp_mail_message);

		// Add in the custom title controls.
		setTitleTextVisibility(View.VISIBLE);
		setTitleButton1Text(R.string.mailReply);
		setTitleButton1Visibility(View.VISIBLE);
		setTitleBackButtonVisibility(View.VISIBLE);

		// The field is set straight from the extra; updateMessage then draws it, or finishes the
		// activity if the logged-in user is neither sender nor recipient.
		message = (MLSMailMessage) this.getIntent().getSerializableExtra(MAIL_MESSAGE_EXTRA);
		long messageId;
		if (message != null) {
			updateMessage(message);
			messageId = message.getId();
		} else {
			messageId = this.getIntent().getLongExtra(MAIL_MESSAGE_ID_EXTRA, 0);
		}
		
		// Runs after the extra is applied so the reply button reflects whether a message is held;
		// it runs again once a fetched message is drawn.
		handleControls();
		
		// Fetches by id even when a message came in the intent, so the shown copy is refreshed
		// from the mail manager.
		addTaskAndExecute(new GetMailMessageTask(this), new Long[] { messageId });
	}
	
	@Override
	protected void onResume() {
		LolayLog.v(TAG, "onResume", "enter");
		super.onResume();
		
		getMLPApplication().getTracker().logPage("Android: Mail: Message");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mlp_mail_message, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reply and delete are consumed here; any other item goes to the base class, whose answer
		// is returned.
		boolean handled = true;
        switch (item.getItemId()) {
            case R.id.mlp_mail_reply_item:
            	handleReply();
            	break;
            case R.id.mlp_mail_delete_item:
            	// The task gets the message as currently held and deletes by its id, so nothing is
            	// deleted before a message is held.
            	if (message != null) {
            		addTaskAndExecute(new DeleteMailMessageTask(this, message), new Void[0]);
            	}
            	break;
    		default:
    			handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}
	
	private void handleReply() {
		if (canReply()) {
			// Request code 11; the compose screen is given the held message to reply to.
			startActivityForResult(MLPMailComposeActivity.createStartActivityIntent(this, message), 11);
		}
	}
	
	private void handleControls() {
		// Reply button
		Button replyButton = (Button) findViewById(R.id.mlp_title_button1);
		// Re-evaluated on each call, so the button follows whatever message is held at that
		// moment.
		if (!canReply()) {
			replyButton.setEnabled(false);
		} else {
			replyButton.setEnabled(true);
		}
	}
	
	private void updateMessage(MLSMailMessage message) {
		// A null message, such as from a fetch that returned nothing without an error, leaves the
		// screen unchanged.
		if (message != null) {
			// Double check this is the same user id that is logged in.
			MLSProfile subject = getMLPApplication().getProfileManager().getSubjectProfile();
			// Accepted when the logged-in profile's user id equals either the recipient id or the
			// sender id; with no subject profile the message is rejected.
			if (subject != null && (message.getRecipientId() == subject.getUserId() || message.getSenderId() == subject.getUserId())) {
				// Success
				this.message = message;
				
				String headline = message.getSubject();
				// Subjects of 12 or more characters are cut for the title: a 15-character subject
				// becomes its first 10 characters plus "..."; an 11-character subject is shown
				// whole.
				if (headline.length() > 11) {
					headline = headline.substring(0, 10) + "...";
				}
				setTitleText(headline);
				
				TextView mailFrom = (TextView) findViewById(R.id.mail_from_text);
				TextView mailTo = (TextView) findViewById(R.id.mail_to_text);
				TextView mailSubject = (TextView) findViewById(R.id.mail_subject_text);
				TextView mailSentDate = (TextView) findViewById(R.id.mail_sentdate_text);
				
				// To and from
				mailTo.setText(formattedToText(message));
				mailFrom.setText(formattedFromText(message));
				
				// Subject
				mailSubject.setText(message.getSubject());
				
				// Sent date
				mailSentDate.setText(formattedSentDateText(message));
	
				// Body
				TextView mailBody = (TextView) findViewById(R.id.mail_body_text);
				mailBody.setVisibility(View.VISIBLE);
				mailBody.setText(message.getBody());
				
				// Enables or disables reply now that this message is held.
				handleControls();
			} else {
				LolayLog.w(TAG, "updateMessage", "Got a message that was for a different user.  Current user id %d, message intended for %d", subject != null ? subject.getUserId() : null, message.getRecipientId()); 
				Toast.makeText(this, "Sorry, this email message was for a different user.", Toast.LENGTH_SHORT).show();
				// Leaves the screen instead of showing mail addressed to another user.
				finish();
			}
		}
	}

	/**
	 * Builds the From line as a label coloured with mlp_mail_message_heading, a space, then the
	 * unstyled sender.
	 */
	private CharSequence formattedFromText(MLSMailMessage message) {
		StyleableSpannableStringBuilder spannable = new StyleableSpannableStringBuilder();
		spannable.appendWithStyle(getResources().getString(R.string.mailFrom) + " ", new ForegroundColorSpan(getResources().getColor(R.color.mlp_mail_message_heading)));
		spannable.append(message.getSender());
		return spannable;
	}
	
	private CharSequence formattedToText(MLSMailMessage message) {
		StyleableSpannableStringBuilder spannable = new StyleableSpannableStringBuilder();
		spannable.appendWithStyle(getResources().getString(R.string.mailTo) + " ", new ForegroundColorSpan(getResources().getColor(R.color.mlp_mail_message_heading)));
		spannable.append(message.getRecipient());
		return spannable;
	}
	
	/**
	 * The sent-date text is drawn at 0.8 of normal size in the heading colour.
	 */
	private CharSequence formattedSentDateText(MLSMailMessage message) {
		StyleableSpannableStringBuilder spannable = new StyleableSpannableStringBuilder();
		spannable.appendWithStyle(message.getSentDateTimeText(), new RelativeSizeSpan(0.8f), new ForegroundColorSpan(getResources().getColor(R.color.mlp_mail_message_heading)));
		return spannable;
	}
	
	@Override
	public void onTitleButton1Clicked(View view) {
		handleReply();
    }
	
	/**
	 * Called after a delete succeeds; RESULT_OK tells the starting activity the message is gone.
	 */
	public void deleteComplete() {
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	public void onMailRecipientMismatch() {
		finish();
	}
	
	/**
	 * Loads the message by id off the UI thread and hands it to updateMessage, or closes the
	 * screen on a recipient mismatch.
	 */
	private class GetMailMessageTask extends LolayAsyncTask<Long, Void, MLSMailMessage> {
		private WeakReference<MLPMailMessageActivity> mailMessageActivityWeakRef;
		/**
		 * Error captured in doInBackground and read in onPostExecute; when non-null, updateMessage
		 * is skipped.
		 */
		private LolayException e;

		public GetMailMessageTask(MLPMailMessageActivity mailMessageActivity) {
			mailMessageActivityWeakRef = new WeakReference<MLPMailMessageActivity>(mailMessageActivity);
		}
	
		@Override
		protected MLSMailMessage doInBackground(Long... parameters) {
			MLSMailMessage response = null;
			long id = parameters[0];
			if (isLoggedIn()) {
				try {
					response = getMLPApplication().getMailManager().message(id);
				} catch (LolayException e) {
					// A NotLoggedIn error from the manager is turned into MailRecipientMismatch,
					// which onPostExecute answers by closing the screen; any other error is kept
					// as is and only reported.
					if (e.getCode() == MLSErrorType.NotLoggedIn.getCode()) {
						this.e = getMLPApplication().getErrorManager().createException(MLSErrorType.MailRecipientMismatch.getCode());
					} else {
						e.printStackTrace();
						this.e = e;
					}
				}
			} else {
				// User is not logged in so assume this is a MLSErrorType.MailRecipientMismatch.
				e = getMLPApplication().getErrorManager().createException(MLSErrorType.MailRecipientMismatch.getCode());
			}
			return response;
		}		
		
		@Override
		protected void onPostExecute(MLSMailMessage response) {
			super.onPostExecute(response);
			if (e != null) {
				// handleException runs for every error; closing the screen happens only for the
				// mismatch code.
				handleException(e);
				
				if (e.getCode() == MLSErrorType.MailRecipientMismatch.getCode()) {
					MLPMailMessageActivity mailMessageActivity = mailMessageActivityWeakRef.get();
					if (mailMessageActivity != null) {
						mailMessageActivity.onMailRecipientMismatch();
					}
				}
			} else {
				MLPMailMessageActivity mailMessageActivity = mailMessageActivityWeakRef.get();
				if (mailMessageActivity != null) {
					mailMessageActivity.updateMessage(response);
				}
			}
		}
	}

	/**
	 * Deletes the held message by id off the UI thread, then closes the screen with RESULT_OK.
	 */
	private class DeleteMailMessageTask extends LolayAsyncTask<Void, Void, Boolean> {
		private WeakReference<MLPMailMessageActivity> mailMessageActivityWeakRef;
		/**
		 * Message captured when the task is created, so the id deleted is the one held at the time
		 * of the tap.
		 */
		private MLSMailMessage message;
		private LolayException e;

		public DeleteMailMessageTask(MLPMailMessageActivity mailMessageActivity, MLSMailMessage message) {
			mailMessageActivityWeakRef = new WeakReference<MLPMailMessageActivity>(mailMessageActivity);
			this.message = message;
		}
	
		@Override
		protected Boolean doInBackground(Void... parameters) {
			if (isLoggedIn()) {
				try {
					getMLPApplication().getMailManager().deleteMessage(this.message.getId());
				} catch (LolayException e) {
					e.printStackTrace();
					this.e = e;
					return false;
				}
			} else {
				// This error makes onPostExecute report it instead of calling deleteComplete, even
				// though true is returned.
				e = getMLPApplication().getErrorManager().createException(MLSErrorType.NotLoggedIn.getCode());
			}
			return true;
		}		
		
		@Override
		protected void onPostExecute(Boolean response) {
			super.onPostExecute(response);
			if (e != null) {
				handleException(e);
			} else {
				MLPMailMessageActivity mailMessageActivity = mailMessageActivityWeakRef.get();
				if (mailMessageActivity != null) {
					mailMessageActivity.deleteComplete();
				}
			}
		}
	}
}
