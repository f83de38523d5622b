/*
 * Collects name, email, password, birthdate, postal code and gender for a new account, enabling
 * Register only when each required field is non-empty, then checking email, password length,
 * birthdate and postal code before starting a background task. The task registers, then logs in
 * through the login and profile managers; success broadcasts "Login", returns RESULT_OK and
 * finishes, while an under-age error sets an application-wide lock that makes later launches show
 * a toast and close at once. Optional search request and response extras fill a teaser with the
 * result count and name highlighted. A registered flag, set on success, decides whether onDestroy
 * records a cancelled event, and the task records the registered event with the pathway as
 * temporary tracker parameters.
 */
package com.tortevex.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.tracker.LolayOmnitureTracker;
import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.search.MLSSearchResponse;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.List;

public class MLPRegistrationActivity extends MLPBaseActivity implements TextWatcher {

    private static final String TAG = MLPRegistrationActivity.class.getSimpleName();

    /**
     * Request code for the login screen, matched in onActivityResult; it shares its value with the
     * login screen's code, and each activity only checks results of launches it started itself.
     */
    public final static int LOGIN_REQUEST = 0;

    public final static String PATHWAY_EXTRA = "pathway";
    /**
     * Both search extras are optional and only feed the teaser, which is shown only when both are
     * present.
     */
    public final static String SEARCH_REQUEST_EXTRA = "search_request";
    public final static String SEARCH_RESPONSE_EXTRA = "search_response";

    //region Fields
    private EditText tbFirstName, tbLastName, tbEmail, tbPassword, tbBirthdate, tbPostalCode, maidenNameEditText;
    private Spinner spinnerGender;
    /**
     * Text of the selected spinner entry, or null while the placeholder at position 0 is selected;
     * register() treats only a case-insensitive "Male" as male.
     */
    private String gender;
    //endregion

    private boolean registered = false;

    /**
     * Used when there is no search context, so the teaser stays hidden.
     */
    public static Intent createStartActivityIntent(final Context context, final MLSPathwayType pathway) {
        final Intent intent = new Intent(context.getApplicationContext(), MLPRegistrationActivity.class);
        if (pathway != null) intent.putExtra(PATHWAY_EXTRA, pathway);
        return intent;
    }

    /**
     * Null arguments leave their extras out; onCreate hides the teaser unless both search objects
     * arrive.
     */
    public static Intent createStartActivityIntent(final Context context, final MLSPathwayType pathway, final MLSSearchRequest searchRequest, final MLSSearchResponse searchResponse) {
        final Intent intent = new Intent(context.getApplicationContext(), MLPRegistrationActivity.class);
        if (pathway != null) intent.putExtra(PATHWAY_EXTRA, pathway);
        if (searchRequest != null) intent.putExtra(SEARCH_REQUEST_EXTRA, searchRequest);
        if (searchResponse != null) intent.putExtra(SEARCH_RESPONSE_EXTRA, searchResponse);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When an earlier attempt hit the under-age error the lock is set and the form is never
        // inflated, so none of the field references are assigned before the screen finishes.
        if (getMLPApplication().getUnderageLock()) {
            this.handleUnderageLock();
        } else {

            setContentView(R.layout.mlp_registration);
            setTitleBackButtonVisibility(View.VISIBLE);
            setTitleButton1Text(R.string.login);
            setTitleButton1Visibility(View.VISIBLE);

            final MLSSearchRequest searchRequest = (MLSSearchRequest) getIntent().getSerializableExtra(SEARCH_REQUEST_EXTRA);
            final MLSSearchResponse searchResponse = (MLSSearchResponse) getIntent().getSerializableExtra(SEARCH_RESPONSE_EXTRA);
            final TextView tvSearchResultsTeaser = (TextView) findViewById(R.id.tvSearchResultsTeaser);
            // Update the teaser with how many results were found, if we have the info
            if (searchRequest != null && searchResponse != null) {
                final int numberResults = searchResponse.getCount();
                // The count comes from the response while the shown name comes from the request,
                // so the user sees what they typed.
                final String personsName = searchRequest.getFullNameAge(); // Use the request (user input), instead of the response
                // The count and the name are passed to the resource's format string in that order.
                CharSequence teaser = String.format(getResources().getString(R.string.searchResultsTeaser), numberResults, personsName);
                // Highlight the count and the name in orange
                teaser = StyleableSpannableStringBuilder.applyStyleToSubstring(teaser, String.valueOf(numberResults), new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
                teaser = StyleableSpannableStringBuilder.applyStyleToSubstring(teaser, personsName, new ForegroundColorSpan(getResources().getColor(R.color.orange_text)));
                tvSearchResultsTeaser.setText(teaser);
                tvSearchResultsTeaser.setVisibility(View.VISIBLE);
            } else { // If there is no searchRequest
                tvSearchResultsTeaser.setVisibility(View.GONE);
            }

            // Display the TOS
            setUpTOS();

            //region Set Up UI
            {
                tbFirstName = (EditText) findViewById(R.id.tbFirstName);
                tbLastName = (EditText) findViewById(R.id.tbLastName);
                tbEmail = (EditText) findViewById(R.id.tbEmail);
                tbPassword = (EditText) findViewById(R.id.tbPassword);
                tbBirthdate = (EditText) findViewById(R.id.tbBirthdate);
                tbPostalCode = (EditText) findViewById(R.id.tbPostalCode);
                maidenNameEditText = (EditText) findViewById(R.id.maiden_name);

                // Restrict the postal code input
                tbPostalCode.setFilters(new InputFilter[]{new MLPBaseActivity.PostalCodeInputFilter()});

                spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
                // Position 0 of the gender array is treated as a placeholder by the listener
                // below, so the first real choice is position 1.
                final ArrayAdapter<CharSequence> adapterGender = ArrayAdapter.createFromResource(this, R.array.array_gender, android.R.layout.simple_spinner_item);

                adapterGender.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerGender.setAdapter(adapterGender);
                spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Choosing "Female" shows the maiden name field and any other real choice
                        // hides it; choosing the placeholder leaves its visibility as it was but
                        // clears gender, which disables Register.
                        if (position > 0) {
                            gender = parent.getItemAtPosition(position).toString();
                            if (gender.equals("Female")) {
                                maidenNameEditText.setVisibility(View.VISIBLE);
                            } else {
                                maidenNameEditText.setVisibility(View.GONE);
                            }
                        } else {
                            gender = null;
                        }
                        Log.d(getTag(), String.format("Gender selected: %s", gender));
                        // The spinner is not a text field, so it re-evaluates the button itself
                        // instead of through the TextWatcher.
                        toggleSubmitButtonAfterInputChanged(findViewById(R.id.btnRegister));
                    }

                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                // The current date is handed over as the picker's starting value, with the
                // birthdate field passed as both trigger and receiver.
                final Calendar c = Calendar.getInstance();
                setUpDatePickerTriggerAndReceiver(tbBirthdate, tbBirthdate, c);

                // The maiden name field is not watched because it plays no part in enabling
                // Register.
                tbFirstName.addTextChangedListener(this);
                tbLastName.addTextChangedListener(this);
                tbEmail.addTextChangedListener(this);
                tbPassword.addTextChangedListener(this);
                tbBirthdate.addTextChangedListener(this);
                tbPostalCode.addTextChangedListener(this);

                // Disable submit button, until all fields are completed
                toggleSubmitButton(findViewById(R.id.btnRegister), false);

                // Hide the progress bar
                findViewById(R.id.progressForAsyncTask).setVisibility(View.INVISIBLE);
            }
            //endregion
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMLPApplication().getTracker().logPage("Android: Registration");
        //If the user is already logged in, finish this activity and return RESULT_OK
        if (this.isLoggedIn()) {
            // If isLoggedIn() is true on resume, the caller gets RESULT_OK and this screen closes
            // without registering.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        LolayLog.v(TAG, "onDestroy", "enter");
        super.onDestroy();
        // If the user hasn't successfully Registered, but the activity is ending due to BackButton or
        // has finished, then log the Cancelled event.  Otherwise, the Registered event will be logged later.
        if (!registered) {
            // registered is set only in the task's success path, so every other exit, including a
            // failed attempt or the under-age lock, logs Cancelled.
            getMLPApplication().getTracker().logEvent("Android: Registration: Cancelled");
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported, as an error-manager
     * exception passed to handleException.
     */
    public void register(final View view) {

        // Hide the keyboard
        hideKeyboard(view);

        final String mailFirstName = tbFirstName.getText().toString();
        final String mailLastName = tbLastName.getText().toString();
        final String mailEmail = tbEmail.getText().toString();
        final String mailPassword = tbPassword.getText().toString();
        final String mailBirthdate = tbBirthdate.getText().toString();
        final String mailPostalCode = tbPostalCode.getText().toString();

        if (TextUtils.isEmpty(mailEmail) || (mailEmail.split("@").length != 2)) {
            this.handleException(this.getMLPApplication().getErrorManager().createException(MLSErrorType.RegistrationEmailInvalid.getCode()));
        } else if (TextUtils.isEmpty(mailPassword) || mailPassword.length() < 6) {
            this.handleException(this.getMLPApplication().getErrorManager().createException(MLSErrorType.RegistrationPasswordInvalid.getCode()));
        } else if (TextUtils.isEmpty(mailBirthdate)) {
            this.handleException(this.getMLPApplication().getErrorManager().createException(MLSErrorType.RegistrationBirthdateRequired.getCode()));
        } else if (TextUtils.isEmpty(mailPostalCode) || mailPostalCode.length() < 5) {
            this.handleException(this.getMLPApplication().getErrorManager().createException(MLSErrorType.RegistrationZipInvalid.getCode()));
        } else {
            String maidenName = null;
            // For male the maiden name stays null; any other selection sends the maiden name text,
            // which may be empty.
            Boolean genderMale = false;

            if ("Male".equalsIgnoreCase(gender)) {
                genderMale = true;
            } else {
                maidenName = maidenNameEditText.getText().toString();
            }

            MLSPathwayType pathway = (MLSPathwayType) getIntent().getSerializableExtra(PATHWAY_EXTRA);

            // A missing pathway extra falls back to Direct, so registration always receives a
            // pathway and the success tracking can report it.
            if (pathway == null) {
                Log.w(TAG, "register: No pathway, so using default");
                pathway = MLSPathwayType.Direct;
            }

            // Positions are fixed: 0 email, 1 password, 2 first name, 3 last name, 4 pathway, 5
            // postal code, 6 male flag, 7 birthdate text, 8 maiden name or null; doInBackground
            // reads them by index.
            addTaskAndExecute(new RegistrationAndLoginTask(this), mailEmail, mailPassword, mailFirstName, mailLastName, pathway, mailPostalCode, genderMale, mailBirthdate, maidenName);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Called both when the lock is already set at creation and right after the task sees the
     * under-age error code.
     */
    public void handleUnderageLock() {
        Toast.makeText(this, "Sorry, we cannot process your registration at this time.", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        toggleSubmitButtonAfterInputChanged(findViewById(R.id.btnRegister));
    }

    /**
     * Enable or disable the Register button, depending on whether all form input fields are filled in.
     */
    private void toggleSubmitButtonAfterInputChanged(View viewToToggle) {
        // Unlike the login screen, nothing is trimmed here, so a field holding only spaces counts
        // as filled; register() then applies stricter rules to some of the fields.
        if (!TextUtils.isEmpty(tbFirstName.getText().toString())
                && !TextUtils.isEmpty(tbLastName.getText().toString())
                && !TextUtils.isEmpty(tbEmail.getText().toString())
                && !TextUtils.isEmpty(tbPassword.getText().toString())
                && !TextUtils.isEmpty(gender)
                && !TextUtils.isEmpty(tbBirthdate.getText().toString())
                && !TextUtils.isEmpty(tbPostalCode.getText().toString())) {
            toggleSubmitButton(viewToToggle, true);
        } else {
            toggleSubmitButton(viewToToggle, false);
        }
    }

    @Override
    public void onTitleButton1Clicked(final View view) {
        Log.d(TAG, "onTitleButton1Clicked: enter");

        final Intent intent = getIntent();
        MLSPathwayType pathway = null;
        if (intent != null) {
            pathway = (MLSPathwayType) intent.getSerializableExtra(PATHWAY_EXTRA);
        }
        startActivityForResult(MLPLoginActivity.createStartActivityIntent(this, pathway), LOGIN_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s", requestCode, resultCode, data));
        // A RESULT_OK from login is passed on to this screen's caller; any other result leaves the
        // form open.
        if (requestCode == LOGIN_REQUEST) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Keeps weak references to the activity, for the registration calls and UI updates, and to the
     * application, so success tracking can still run after the activity is gone; pathway is set in
     * doInBackground and read in onPostExecute.
     */
    private static class RegistrationAndLoginTask extends LolayAsyncTask<Object, Void, Exception> {

        // Use a WeakReference to make sure the activity gets GC
        private WeakReference<MLPRegistrationActivity> activityReference;
        private WeakReference<MLPApplication> applicationReference;
        private MLSPathwayType pathway = null;

        public RegistrationAndLoginTask(final MLPRegistrationActivity activity) {
            this.activityReference = new WeakReference<MLPRegistrationActivity>(activity);
            this.applicationReference = new WeakReference<MLPApplication>(activity.getMLPApplication());
        }

        @Override
        protected Exception doInBackground(final Object... objects) {
            Log.d(TAG, String.format("RegistrationAndLoginTask.doInBackground: enter objects=%s", objects != null ? objects.toString() : objects));

            Exception failure = null;

            try {
                final MLPRegistrationActivity activity = activityReference.get();
                if (activity != null) {
                    // Assigns both the field and a local; the field is what onPostExecute checks
                    // before tracking.
                    final MLSPathwayType pathway = this.pathway = (MLSPathwayType) objects[4];
                    final String omnitureTrackerId = activity.getMLPApplication().getTracker().getTrackerId(LolayOmnitureTracker.class);
                    // The stored search history and a tracker id looked up by tracker class are
                    // sent along with the registration.
                    final List<MLSSearchRequest> searchHistory = activity.getMLPApplication().getStoreManager().getSearchRequests();

                    // The postal code is uppercased, so "k1a 0b1" becomes "K1A 0B1"; the birthdate
                    // text is converted by the activity's fromStringToDate, and a missing maiden
                    // name is passed as null.
                    activity.getMLPApplication().getLoginManager().registration(objects[0].toString(), objects[1].toString(), objects[2].toString(), objects[3].toString(), pathway, objects[5].toString().toUpperCase(), (Boolean) objects[6], activity.fromStringToDate(objects[7].toString()), objects[8] != null ? objects[8].toString() : null, searchHistory, omnitureTrackerId);
                    // Registration is followed by a login with the same email and password, then
                    // the profile manager login; a failure at any step logs the login manager out.
                    activity.getMLPApplication().getLoginManager().login(objects[0].toString(), objects[1].toString());
                    activity.getMLPApplication().getProfileManager().login();
                }
            } catch (Exception e) {
                failure = e;
                final MLPBaseActivity activity = activityReference.get();
                activity.getMLPApplication().getLoginManager().logout();
            }
            return failure;
        }

        @Override
        protected void onPostExecute(final Exception exception) {
            Log.d(TAG, String.format("RegistrationAndLoginTask.onPostExecute: enter exception=%s", exception));
            super.onPostExecute(exception);

            final MLPRegistrationActivity activity = activityReference.get();
            if (activity != null) {
                if (exception != null) {
                    // An under-age code sets the lock on the application so it outlives this
                    // activity, and the early return skips the tracking below.
                    if (exception instanceof LolayException && ((LolayException) exception).getCode() == MLSErrorType.RegistrationUnderAge.getCode()) {
                        activity.getMLPApplication().setUnderageLock(true);
                        activity.handleUnderageLock();
                        return;
                    } else {
                        activity.handleException(exception);
                    }
                } else {
                    // Same success sequence as the login screen: refresh, "Login" broadcast,
                    // RESULT_OK, finish.
                    activity.getMLPApplication().refreshAsync(activity);
                    activity.sendBroadcast(new Intent("Login"));
                    activity.setResult(RESULT_OK);
                    activity.finish();
                    activity.registered = true;
                }
            }
            final MLPApplication application = applicationReference.get();
            // Only log the Registered event when registration actually succeeded
            if (application != null && exception == null && pathway != null) {
                application.getTracker().setGlobalParameter("pathway", pathway.getStringValue());
                application.getTracker().setGlobalParameter("events", "event1");
                application.getTracker().logEvent("Android: Registration: Registered");
                // Remove the same Global Params to avoid affecting future logEvent() calls
                application.getTracker().removeGlobalParameter("pathway");
                application.getTracker().removeGlobalParameter("events");
            }
        }
    }
}
