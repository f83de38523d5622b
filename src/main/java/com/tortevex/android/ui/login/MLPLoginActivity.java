/*
 * Presents a username and password sign-in screen whose Login button stays disabled until both
 * fields hold non-blank text, then passes the credentials to a background task that logs in
 * through the login and profile managers and clears stored search requests. On success the
 * activity starts an application refresh, broadcasts an intent with action "Login", returns
 * RESULT_OK and finishes; on failure both managers are logged out and the exception goes to
 * handleException. The title button opens registration with the same pathway extra, and a
 * RESULT_OK from there is passed straight back to this screen's caller. A 'Forgot your password?'
 * link is shown only when the current bootstrap config supplies a password URL.
 */
package com.tortevex.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.net.URI;

/**
 * Implements TextWatcher so that both credential fields can register this activity as their
 * listener and share one enable/disable check.
 */
public class MLPLoginActivity extends MLPBaseActivity implements TextWatcher {

    private static final String TAG = MLPLoginActivity.class.getSimpleName();

    /**
     * Request code for launching registration; onActivityResult matches on it to keep registration
     * results apart from those handled by the base class.
     */
    public final static int REGISTRATION_REQUEST = 0;

    /**
     * Extra key for a serializable MLSPathwayType; this screen only reads it back to forward it to
     * registration.
     */
    public final static String PATHWAY_EXTRA = "pathway";

    /**
     * Builds the intent against the application context; a null pathway leaves the extra out, and
     * onTitleButton1Clicked later reads it back as null.
     */
    public static Intent createStartActivityIntent(final Context context, final MLSPathwayType pathway) {
        final Intent intent = new Intent(context.getApplicationContext(), MLPLoginActivity.class);
        if (pathway != null) intent.putExtra(PATHWAY_EXTRA, pathway);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "onCreate: enter");
        super.onCreate(savedInstanceState);
        // Passing null works because showLoginView never reads its argument; it inflates the
        // layout and wires the listeners, so it must run before any findViewById in this class.
        showLoginView(null);
        setTitleBackButtonVisibility(View.VISIBLE);
        setTitleButton1Text(R.string.registration);
        setTitleButton1Visibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: enter");
        super.onResume();
        getMLPApplication().getTracker().logPage("Android: Login");
    }

    /**
     * Reads the fields at tap time and passes username then password, the order LoginTask's
     * doInBackground relies on as objects[0] and objects[1].
     */
    public void login(final View view) {

        Log.d(TAG, "login: enter");

        // Hide the keyboard
        hideKeyboard(view);

        final EditText textUsername = (EditText) findViewById(R.id.textUserName);
        final String username = textUsername.getText().toString();

        final EditText textPassword = (EditText) findViewById(R.id.textPassword);
        final String password = textPassword.getText().toString();

        addTaskAndExecute(new LoginTask(this), username, password);
    }

    /**
     * Inflating the layout replaces any earlier view tree, so the text watchers and link setup
     * below must be redone each time; the button starts disabled because both fields are empty
     * right after inflation.
     */
    public void showLoginView(final View view) {

        // Set the screen
        setContentView(R.layout.mlp_login);

        // Configure EditTexts
        final EditText textUsername = (EditText) findViewById(R.id.textUserName);
        final EditText textPassword = (EditText) findViewById(R.id.textPassword);
        textUsername.addTextChangedListener(this);
        textPassword.addTextChangedListener(this);

        // Disable the submit button
        toggleSubmitButton(findViewById(R.id.btnLogin),false);

        // Display the TOS
        setUpTOS();

        // Set up the 'Forgot your password?' link
        setUpForgotPasswordLink();
    }

    /**
     * Use the PasswordUrl from MLSConfig, if it is available.  If not, hide the 'Forgot your password?'
     * item from the UI by setting its visibility to GONE.
     */
    protected void setUpForgotPasswordLink() {
        final CharSequence passwordLinkText = getResources().getText(R.string.forgot_password);
        final TextView tvForgotPassword = (TextView)findViewById(R.id.tv_forgot_password);

        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder(passwordLinkText);
        // Only the underlined ranges of the string resource become clickable; if the text has no
        // underline spans, the loop adds nothing and no link appears even when a URL exists.
        UnderlineSpan[] underlineSpans = spannableBuilder.getSpans(0, spannableBuilder.length(), UnderlineSpan.class);

        // Grab the password link from the current config
        URI passwordURL = null;
        final MLSConfig config = getMLPApplication().getBootstrapManager().getCurrentConfig();
        if(config != null){
            passwordURL = config.getPasswordUrl();
        }

        if (passwordURL != null) {
            for(final UnderlineSpan span : underlineSpans) {
                int start = spannableBuilder.getSpanStart(span);
                int end = spannableBuilder.getSpanEnd(span);
                int flags = spannableBuilder.getSpanFlags(span);

                // Copied into a final local so the anonymous ClickableSpan can capture it.
                final URI linkUri = passwordURL;
                ClickableSpan myActivityLauncher = new ClickableSpan() {
                    public void onClick(View view) {
                        // The java.net.URI is turned into an android Uri through its ASCII form
                        // and opened with ACTION_VIEW, leaving the choice of handler to the
                        // system.
                        final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri.toASCIIString()));
                        startActivity(browserIntent);
                    }
                };
                // Reusing the underline's start, end and flags places the click target exactly
                // over the underlined words while the underline span stays in place.
                spannableBuilder.setSpan(myActivityLauncher, start, end, flags);
            }
            tvForgotPassword.setText(spannableBuilder);
            // Without LinkMovementMethod the TextView would not pass taps on to the ClickableSpan.
            tvForgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            LolayLog.w(TAG, "setUpForgotPasswordLink", "password link is null, hiding the link text");
            tvForgotPassword.setVisibility(View.GONE);
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read again because the Editable argument could belong to either one.
        final EditText textUsername = (EditText) findViewById(R.id.textUserName);
        final String username = textUsername.getText().toString();

        final EditText textPassword = (EditText) findViewById(R.id.textPassword);
        final String password = textPassword.getText().toString();

        // trim() makes whitespace-only input count as empty, so a username of three spaces keeps
        // the button disabled.
        if (username != null && username.trim().length() > 0 && password != null && password.trim().length() > 0) {
            toggleSubmitButton(findViewById(R.id.btnLogin), true);
        } else {
            toggleSubmitButton(findViewById(R.id.btnLogin), false);
        }
    }

    /**
     * Opens registration with the pathway this screen was launched with, or null when absent, and
     * waits for a result under REGISTRATION_REQUEST.
     */
    public void onTitleButton1Clicked(final View view) {
        Log.d(TAG, "onTitleButton1Clicked: enter");

        final Intent intent = getIntent();
        MLSPathwayType pathway = null;
        if (intent != null) {
            pathway = (MLSPathwayType) intent.getSerializableExtra(PATHWAY_EXTRA);
        }
        startActivityForResult(MLPRegistrationActivity.createStartActivityIntent(this, pathway), REGISTRATION_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));

        // Registration logs the user in as well, so a RESULT_OK from it is reported to this
        // screen's caller and the screen closes; a cancelled registration leaves the login form
        // showing.
        if (requestCode == REGISTRATION_REQUEST) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Holds the activity only weakly, so a task that outlives a finished activity does nothing
     * when it completes; it returns the caught exception, or null on success.
     */
    private static class LoginTask extends LolayAsyncTask<String, Void, Exception> {

        // Use a WeakReference to make sure the activity gets GC
        private final WeakReference<MLPLoginActivity> activityReference;

        public LoginTask(final MLPLoginActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Exception doInBackground(final String... objects) {
            Log.d(TAG, String.format("RegistrationAndLoginTask.doInBackground: enter objects=%s", objects != null ? objects.toString() : null));

            Exception failure = null;

            // If the activity has already been collected, no login is attempted and null is
            // returned, which onPostExecute then ignores because it checks the reference again.
            final MLPLoginActivity activity = activityReference.get();
            if (activity != null) {
                try {
                    // The login manager signs in first, then the profile manager, then cached
                    // search requests are cleared; an exception from any step rolls both managers
                    // back through logout.
                    activity.getMLPApplication().getLoginManager().login(objects[0], objects[1]);
                    activity.getMLPApplication().getProfileManager().login();
                    activity.getMLPApplication().getStoreManager().clearSearchRequests();
                } catch (final Exception e) {
                    failure = e;
                    activity.getMLPApplication().getLoginManager().logout();
                    activity.getMLPApplication().getProfileManager().logout();
                }
            }
            return failure;
        }

        @Override
        protected void onPostExecute(final Exception exception) {
            Log.d(TAG, String.format("LoginTask.onPostExecute: enter exception=%s", exception));
            super.onPostExecute(exception);

            final MLPLoginActivity activity = activityReference.get();
            if (activity != null) {
                // Success path: start an async refresh, notify receivers with a "Login" broadcast,
                // then report RESULT_OK and finish.
                if (exception != null) {
                    activity.handleException(exception);
                } else {
                    activity.getMLPApplication().refreshAsync(activity);
                    activity.sendBroadcast(new Intent("Login"));
                    activity.setResult(RESULT_OK);
                    activity.finish();
                }
            }
        }
    }
}
