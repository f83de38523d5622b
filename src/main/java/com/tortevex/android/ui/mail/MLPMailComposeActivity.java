/*
 * Composes and sends a mail message, either new (optionally to a preset contact) or as a reply to
 * a message passed in the launching intent. onCreate, and again the first onResume, read the
 * intent extras into the sender, recipient and reason fields. They also fill the reason spinner
 * from the bootstrap relationship types and start GetContactsTask, whose result lets setContacts
 * build the recipient spinner around any known recipient. Each spinner writes its selection back
 * into recipientId or reasonCode and calls handleControls, which gates the Send title button. Send
 * builds a message from those fields and hands it to SendMailMessageTask, which closes the screen
 * on success.
 */
package com.tortevex.android.ui.mail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.LolayPair;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.mail.MLSMailContact;
import com.tortevex.android.manager.mail.MLSMailContactsResponse;
import com.tortevex.android.manager.mail.MLSMailMessage;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MLPMailComposeActivity extends MLPBaseActivity {
    private static final String TAG = LolayLog.buildTag(MLPMailComposeActivity.class);

    /**
     * Intent extra keys; onCreate and onResume read a serialized MLSMailMessage under
     * MAIL_MESSAGE_EXTRA first and only look at MAIL_CONTACT_EXTRA when there is no message.
     */
    public static final String MAIL_CONTACT_EXTRA = "mail_contact";
    public static final String MAIL_MESSAGE_EXTRA = "mail_message";

    /**
     * The message being replied to, or null for new mail; isReply is derived from it each time the
     * extras are read.
     */
    private MLSMailMessage message;
    private Boolean isReply;
    
    /**
     *  The subject user
     */
    private long senderId;
    
    /**
     *  The relationship type
     */
    private String reasonCode;

    /**
     * Rows of the reason spinner: position 0 is a placeholder with an empty code, followed by the
     * non-blank relationship types in config order, so the type at filtered index i sits at
     * spinner position i + 1.
     */
    private List<SpinnerPair<Object>> reasons;
    
    /**
     * Set from the intent, then overwritten by each recipient spinner selection; handleControls
     * keeps Send disabled while it is LONG_UNKNOWN or negative.
     */
    private long recipientId = MLPGlobals.LONG_UNKNOWN;
    private String recipientName = "";
    
    /**
     * Rows of the recipient spinner, built in setContacts with a placeholder at position 0 whose
     * value is LONG_UNKNOWN.
     */
    private List<SpinnerPair<Long>> contacts;
    // need to have index coordinated with Spinner's position
    private int recipientIndex = 0;
    /**
     * Position to preselect in the reason spinner for a reply; stays 0, the placeholder, when the
     * replied message's relationship type is not among the configured types.
     */
    private int relationshipIndex = 0;

    // true while a known recipient has not been found in the contact list
    private boolean needsReplyRecipient = false;

    // set by the first onResume, so later resumes keep what the user typed or picked
    private boolean resumed = false;

    /**
     * Starts the screen with no extras, so it opens as new mail with an unknown recipient.
     */
    public static Intent createStartActivityIntent(Context context) {
    	Intent intent = new Intent(context.getApplicationContext(), MLPMailComposeActivity.class);
        return intent;
    }

    /**
     * Passing a message makes the screen a reply to it; a null message leaves the extra out and
     * gives the same result as the no-argument overload.
     */
    public static Intent createStartActivityIntent(Context context, MLSMailMessage message) {
    	Intent intent = new Intent(context.getApplicationContext(), MLPMailComposeActivity.class);
        if (message != null) {
        	intent.putExtra(MAIL_MESSAGE_EXTRA, message);
        }
        return intent;
    }

    /**
     * Presets the recipient of a new mail to the contact's usernum and name; a null contact leaves
     * the extra out.
     */
    public static Intent createStartActivityIntent(Context context, MLSMailContact contact) {
    	Intent intent = new Intent(context.getApplicationContext(), MLPMailComposeActivity.class);
        if (contact != null) {
        	intent.putExtra(MAIL_CONTACT_EXTRA, contact);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mlp_mail_compose);

        // message is optional; if provided indicates this is a reply
        message = (MLSMailMessage) getIntent().getSerializableExtra(MAIL_MESSAGE_EXTRA);
        isReply = message != null;

        // contact is an optional; if provided, use it as the initial recipient
        if (isReply) {
        	// Replies go back to the other party: if the subject sent the original, the reply
        	// keeps its sender and goes to its recipient; otherwise the roles swap. For example, a
        	// received message from user 7 to user 3 gives senderId 3 and recipientId 7.
        	senderId = isSentMail() ? message.getSenderId() : message.getRecipientId();
        	recipientId = isSentMail() ? message.getRecipientId() : message.getSenderId();
        	recipientName = isSentMail() ? message.getRecipient() : message.getSender();
        } else {
        	// subject profile is the sender when composing new mail
        	senderId = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();

        	MLSMailContact contact = (MLSMailContact) getIntent().getSerializableExtra(MAIL_CONTACT_EXTRA);
        	if (contact != null) {
        		recipientId = contact.getUsernum();
        		recipientName = contact.getName();
        	} else {
        		// No preset recipient: the recipient spinner will select its placeholder at
        		// position 0, and Send stays disabled until a contact is chosen.
        		recipientIndex = 0;
        		recipientId = MLPGlobals.LONG_UNKNOWN;
        		recipientName = "";
        	}
        }

        // Mail: Relationship Types
        List<LolayPair<String, String>> relationshipTypes = getMLPApplication().getBootstrapManager().getCurrentConfig().getRelationshipTypes();
        // Drops types whose code is blank after trimming; i is stepped back after each removal so
        // the element that shifts into slot i is still checked. For codes "", " ", "F" both blanks
        // go and only "F" remains. The returned list itself is modified.
        for (int i = 0; i < relationshipTypes.size(); i++) {
            LolayPair<String, String> relationship = relationshipTypes.get(i);
            if (relationship.first.trim().length() == 0) {
                relationshipTypes.remove(i);
                i--;
            }
        }
        if (isReply) {
            // The +1 skips the placeholder added below, so with types F, C and a message of type C
            // the spinner preselects position 2. The loop does not stop at a match, so a
            // duplicated code resolves to its last occurrence.
            for (int i = 0; i < relationshipTypes.size(); i++) {
                LolayPair<String, String> relationship = relationshipTypes.get(i);
                if (relationship.first.equals(message.getRelationshipType())) {
                    relationshipIndex = i + 1;
                    reasonCode = message.getRelationshipType();
                }
            }
        }


        // Mail Relationship Types
        List<LolayPair<String, String>> mailReasons = new ArrayList<LolayPair<String, String>>();
        // Selecting this placeholder stores its "" code in reasonCode, which makes handleControls
        // disable Send.
        mailReasons.add(new LolayPair<String, String>("", getResources().getString(R.string.mailReasonPlaceholder)));
        mailReasons.addAll(relationshipTypes);
        reasons = pairToSpinnerPair(mailReasons);

        // Needs reasons to be built first; for a reply it also preselects relationshipIndex so the
        // listener records that row's code.
        setUpReasonsSpinner();

        // replies pre-populate subject and body
        if (isReply) {
            EditText subjectText = (EditText) findViewById(R.id.mail_subject_text);
            EditText bodyText = (EditText) findViewById(R.id.mail_body_text);
            String re = getResources().getString(R.string.mailRe);
            subjectText.setText(re + " " + message.getSubject());
            // The body quotes the original as a header line formatted from its sent date and
            // sender, a blank line, then its body text.
            String originalText = getResources().getString(R.string.mailReplyText, message.getSentDateText(), message.getSender()) + "\n\n" + message.getBody();
            bodyText.setText(originalText);
        }

    	setTitleText(R.string.mailCompose);
    	setTitleTextVisibility(View.VISIBLE);

        setTitleButton1Text(R.string.mailSend);
        setTitleButton1Visibility(View.VISIBLE);

        // show the back arrow in the menu bar which acts/looks like default back button
        setTitleBackButtonVisibility(View.VISIBLE);

        // Sets Send's enabled state from the fields gathered so far; the contacts task started
        // next rebuilds the recipient spinner once the server answers.
        handleControls();

        // refresh the recipients list
        addTaskAndExecute(new GetContactsTask(this));
    }
    
    /**
     * On the first resume only, repeats the onCreate setup from the intent extras, rebuilding both
     * spinners. For replies it also rewrites the subject and body and puts the cursor above the
     * quote.
     */
    @Override
    protected void onResume() {
        LolayLog.v(TAG, "onResume", "enter");

        super.onResume();

        getMLPApplication().getTracker().logPage("Android: Mail: Compose");

        // Later resumes stop here, so coming back to the screen does not overwrite the typed
        // subject, body or chosen rows; the page view above is still logged on every resume.
        if (resumed) {
            return;
        }
        resumed = true;

        message = (MLSMailMessage) getIntent().getSerializableExtra(MAIL_MESSAGE_EXTRA);
        isReply = message != null;

        // contact is an optional; if provided, use it as the initial recipient
        if (isReply) {
            senderId = isSentMail() ? message.getSenderId() : message.getRecipientId();
            recipientId = isSentMail() ? message.getRecipientId() : message.getSenderId();
            recipientName = isSentMail() ? message.getRecipient() : message.getSender();
        } else {
            // subject profile is the sender when composing new mail
            senderId = getMLPApplication().getProfileManager().getSubjectProfile().getUserId();

            MLSMailContact contact = (MLSMailContact) getIntent().getSerializableExtra(MAIL_CONTACT_EXTRA);
            if (contact != null) {
                recipientId = contact.getUsernum();
                recipientName = contact.getName();
            } else {
                recipientIndex = 0;
                recipientId = MLPGlobals.LONG_UNKNOWN;
                recipientName = "";
            }
        }

        // Mail: Relationship Types
        List<LolayPair<String, String>> relationshipTypes = getMLPApplication().getBootstrapManager().getCurrentConfig().getRelationshipTypes();
        for (int i = 0; i < relationshipTypes.size(); i++) {
            LolayPair<String, String> relationship = relationshipTypes.get(i);
            if (relationship.first.trim().length() == 0) {
                relationshipTypes.remove(i);
                i--;
            }
        }
        if (isReply) {
            for (int i = 0; i < relationshipTypes.size(); i++) {
                LolayPair<String, String> relationship = relationshipTypes.get(i);
                if (relationship.first.equals(message.getRelationshipType())) {
                    relationshipIndex = i + 1;
                    reasonCode = message.getRelationshipType();
                }
            }
        }


        // Mail Relationship Types
        List<LolayPair<String, String>> mailReasons = new ArrayList<LolayPair<String, String>>();
        mailReasons.add(new LolayPair<String, String>("", getResources().getString(R.string.mailReasonPlaceholder)));
        mailReasons.addAll(relationshipTypes);
        reasons = pairToSpinnerPair(mailReasons);

        setUpReasonsSpinner();

        // replies pre-populate subject and body
        if (isReply) {
            EditText subjectText = (EditText) findViewById(R.id.mail_subject_text);
            EditText bodyText = (EditText) findViewById(R.id.mail_body_text);
            String re = getResources().getString(R.string.mailRe);
            subjectText.setText(re + " " + message.getSubject());
            String originalText = getResources().getString(R.string.mailReplyText, message.getSentDateText(), message.getSender()) + "\n\n" + message.getBody();
            bodyText.setText(originalText);

            // Puts the cursor at the start of the body so the reply is typed above the quoted
            // original.
            bodyText.requestFocus();
            bodyText.setSelection(0);
        }

        setTitleText(R.string.mailCompose);
        setTitleTextVisibility(View.VISIBLE);

        setTitleButton1Text(R.string.mailSend);
        setTitleButton1Visibility(View.VISIBLE);

        // This first resume follows onCreate, which has already started its own GetContactsTask,
        // so setContacts can run twice and the later result builds the spinner shown.
        handleControls();

        // refresh the recipients list
        addTaskAndExecute(new GetContactsTask(this));
    }

    // internal helper that determines if outgoing or incoming mail
    private boolean isSentMail() {
        // True when the subject profile sent the message being replied to; only valid while
        // message is non-null.
        return message.getSenderId() == getMLPApplication().getProfileManager().getSubjectProfile().getUserId();
    }

    /**
     * Binds reasons to the reason spinner. The listener copies the chosen row's code into
     * reasonCode through String.valueOf, which returns a String code itself, then re-checks Send.
     */
    private void setUpReasonsSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.mail_reason_spinner);
        ArrayAdapter<SpinnerPair<Object>> adapter = new ArrayAdapter<SpinnerPair<Object>>(this, android.R.layout.simple_spinner_item, reasons);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // handle the item selection
                SpinnerPair<Object> item = reasons.get(position);
                reasonCode = String.valueOf(item.first);
                handleControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // For new mail the spinner stays on its default first row, the placeholder.
        if (isReply) {
            spinner.setSelection(relationshipIndex, true);
        }
    }

    /**
     * Builds the recipient rows from the server contacts and selects the known recipient. A known
     * recipientId found at contact i gets position i + 1 after the placeholder, and the flag is
     * cleared so duplicates resolve to the first match. If it is not found, a row for it is
     * inserted at position 1 and selected. Example: contacts 10, 20 with recipientId 20 give rows
     * placeholder, 10, 20 and position 2; recipientId 30 gives placeholder, 30, 10, 20 and
     * position 1.
     */
    private void setContacts(MLSMailContact[] servicesContacts) {
        ArrayList<SpinnerPair<Long>> mailContacts = new ArrayList<SpinnerPair<Long>>();
        // only needed when a recipient is already known
        needsReplyRecipient = (recipientId != MLPGlobals.LONG_UNKNOWN);
        for (int i = 0; i < servicesContacts.length; i++) {
        	mailContacts.add(new SpinnerPair<Long>(servicesContacts[i].getUsernum(), servicesContacts[i].getName()));
            if (needsReplyRecipient && recipientId == servicesContacts[i].getUsernum()) {
                // Don't forget the placeholder
                recipientIndex = i + 1;
                needsReplyRecipient = false;
            }
        }

        if (needsReplyRecipient) {
            // prepend mail replyTo to array of contacts if necessary
            ArrayList<SpinnerPair<Long>> spinnerContacts = new ArrayList<SpinnerPair<Long>>();
            spinnerContacts.add(new SpinnerPair<Long>(MLPGlobals.LONG_UNKNOWN, getResources().getString(R.string.mailToPlaceholder)));
            spinnerContacts.add(new SpinnerPair<Long>(recipientId, recipientName));
            spinnerContacts.addAll(mailContacts);
            recipientIndex = 1;
            this.contacts = spinnerContacts;
        } else {
            ArrayList<SpinnerPair<Long>> spinnerContacts = new ArrayList<SpinnerPair<Long>>();
            spinnerContacts.add(new SpinnerPair<Long>(MLPGlobals.LONG_UNKNOWN, getResources().getString(R.string.mailToPlaceholder)));
            spinnerContacts.addAll(mailContacts);
            this.contacts = spinnerContacts;
        }

    	// setup spinner and adaptor
    	setUpRecipientSpinner(recipientIndex);
    }

    /**
     * Each selection writes the row's id into recipientId, so picking the placeholder resets it to
     * LONG_UNKNOWN and disables Send.
     */
    private void setUpRecipientSpinner(int selectedIndex) {
        Spinner spinner = (Spinner) findViewById(R.id.mail_recipient_spinner);
        ArrayAdapter<SpinnerPair<Long>> adapter = new ArrayAdapter<SpinnerPair<Long>>(this, android.R.layout.simple_spinner_item, contacts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // handle the item selection
                SpinnerPair<Long> item = contacts.get(position);
                recipientId = item.first;
                handleControls();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // selectedIndex must be a valid position in contacts; setContacts passes recipientIndex.
        spinner.setSelection(selectedIndex, true);
    }

    /**
     * Keeps the input order, so list indexes and spinner positions match.
     */
    private List<SpinnerPair<Object>> pairToSpinnerPair(List<LolayPair<String, String>> pairList) {
        List<SpinnerPair<Object>> result = new ArrayList<SpinnerPair<Object>>(pairList.size());
        for (LolayPair<String, String> pair : pairList) {
            result.add(new SpinnerPair<Object>(pair.first, pair.second));
        }
        return result;
    }

    /**
     * Enables Send only when recipientId is non-negative and not LONG_UNKNOWN and reasonCode is
     * not the placeholder's "" code. It runs after every spinner change and at the end of setup.
     */
    private void handleControls() {
        Button sendButton = (Button) findViewById(R.id.mlp_title_button1);

        if (reasonCode != "" && recipientId >= 0 && recipientId != MLPGlobals.LONG_UNKNOWN) {
            sendButton.setEnabled(true);
        } else {
            sendButton.setEnabled(false);
        }
    }

    /**
     * Compose Title Button1 click handler
     */
    @Override
    public void onTitleButton1Clicked(View view) {
        EditText subjectText = (EditText) findViewById(R.id.mail_subject_text);
        EditText bodyText = (EditText) findViewById(R.id.mail_body_text);

        String subject = subjectText.getText().toString();
        String body = bodyText.getText().toString();

        // Subject and body are sent as typed, including any reply quote; reasonCode becomes the
        // message's relationship type, which the task reads back with getRelationshipType.
        MLSMailMessage sendMessage = new MLSMailMessage(senderId, recipientId, subject, body, reasonCode);
        addTaskAndExecute(new SendMailMessageTask(this, sendMessage));
    }

    // This task sends mail to the backend server
    private class SendMailMessageTask extends LolayAsyncTask<Void, Void, Boolean> {
        /**
         * Set in doInBackground when sending fails and checked first in onPostExecute.
         */
        private LolayException e;
        /**
         * onPostExecute looks the activity up here and skips the toast and finish when the
         * reference has been cleared.
         */
        private WeakReference<MLPMailComposeActivity> mailComposeActivityWeakRef;
        /**
         * The message to send, distinct from the activity's replied-to message field of the same
         * name.
         */
        private MLSMailMessage message;

        public SendMailMessageTask (MLPMailComposeActivity mailComposeActivity, MLSMailMessage message) {
            mailComposeActivityWeakRef = new WeakReference<MLPMailComposeActivity>(mailComposeActivity);
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays false when the user is not logged in; with e also null, onPostExecute then
            // does nothing and the screen stays open.
            Boolean result = false;

            if (isLoggedIn()) {
                try {
                    long senderId = message.getSenderId();
                    long recipientId = message.getRecipientId();
                    String subject = message.getSubject();
                    String body = message.getBody();
                    String reasonCode = message.getRelationshipType();

                    getMLPApplication().getMailManager().sendMessage(senderId, recipientId, subject, body, reasonCode);

                    result = true;
                } catch (LolayException e) {
                    e.printStackTrace();
                    this.e = e;
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);
            // A failure goes to handleException; a false result without an error shows nothing.
            if (e != null) {
                handleException(e);
            } else {
                if (response) {
                    MLPMailComposeActivity mailComposeActivity = mailComposeActivityWeakRef.get();
                    if (mailComposeActivity != null) {
                        // Notify user message has been delivered
                        Toast.makeText(mailComposeActivity, R.string.message_sent, Toast.LENGTH_SHORT).show();
                        // Close the mail compose window
                        mailComposeActivity.finish();
                    }
                }
            }
        }
    }

    // This task fetches the list of contacts from the backend server
    private class GetContactsTask extends LolayAsyncTask<Void, Void, MLSMailContactsResponse> {
        /**
         * Set when fetching fails and checked first in onPostExecute.
         */
        private LolayException e;
        private WeakReference<MLPMailComposeActivity> mailComposeActivityWeakRef;

        public GetContactsTask (MLPMailComposeActivity mailComposeActivity) {
            mailComposeActivityWeakRef = new WeakReference<MLPMailComposeActivity>(mailComposeActivity);
        }

        @Override
        protected MLSMailContactsResponse doInBackground(Void... params) {
            // Stays null when logged out, on error, or when the manager returns null;
            // onPostExecute then leaves the recipient spinner as it was.
            MLSMailContactsResponse response = null;

            if (isLoggedIn()) {
                try {
                    MLSMailContactsResponse mailResponse = getMLPApplication().getMailManager().subjectRecipients();
                    if (mailResponse != null) {
                        response = mailResponse;
                    }
                } catch (LolayException e) {
                    e.printStackTrace();
                    this.e = e;
                }
            }

            return response;
        }
        @Override
        protected void onPostExecute(MLSMailContactsResponse response) {
            super.onPostExecute(response);
            if (e != null) {
                handleException(e);
            } else {
                if (response != null) {
                    MLPMailComposeActivity mailComposeActivity = mailComposeActivityWeakRef.get();
                    if (mailComposeActivity != null) {
                        // Update contacts list
                        mailComposeActivity.setContacts(response.getContacts());
                    }
                }
            }
        }
    }
}
