/*
 * Edits the stored profile's general details: first, last and maiden name, gender, home town with
 * its state, and birth date. onCreate reads the cached profile and fills the form. It then wires
 * two spinners, text watchers and a date picker, and leaves Save disabled. Each edit or spinner
 * choice re-runs one check, which enables Save once the required fields hold text. Save packs the
 * form into a positional argument array for SaveProfileGeneralInfoTask. That task runs an
 * age-based check and the update in the background, and on success refreshes app data and closes
 * with RESULT_OK.
 */
package com.tortevex.android.ui.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.profile.MLSProfileGeneralInfo;
import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;

public class MLPGeneralInfoActivity extends MLPBaseActivity implements TextWatcher {

    private final static String TAG = MLPGeneralInfoActivity.class.getSimpleName();

    private MLSProfile profile;
    private MLSProfileGeneralInfo generalProfile;
    private EditText tbFirstName;
    private EditText tbLastName;
    private Spinner spinnerGender;
    private EditText tbHomeTown;
    private Spinner spinnerHomeTownState;
    private EditText tbBirthdate;
    private Button btnSave;

    /**
     * The chosen gender label and state code live in fields, not only in the widgets, because the
     * spinner listeners write them and the enable check and save read them.
     */
    private String gender;
    private String homeTownState;
    /**
     * Shown only while the gender is Female and hidden with GONE otherwise, but its text is sent
     * on every save.
     */
    private EditText maidenNameEditText;

    public static Intent createStartActivityIntent(final Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MLPGeneralInfoActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "entering...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_profile_edit_general);
        setTitleText(R.string.mlp_my_profile);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);

        // The profile comes from the store manager's cached copy; generalProfile may be null,
        // which is checked before home town data is read.
        profile = getMLPApplication().getStoreManager().getProfile();
        generalProfile = profile.getProfileGeneralInfo();
        tbFirstName = (EditText) findViewById(R.id.tbFirstName);
        tbLastName = (EditText) findViewById(R.id.tbLastName);
        maidenNameEditText = (EditText) findViewById(R.id.maiden_name);

        tbHomeTown = (EditText) findViewById(R.id.tbHomeTown);
        spinnerHomeTownState = (Spinner) findViewById(R.id.spinnerHomeTownState);
        spinnerGender = (Spinner) findViewById(R.id.spinnerGender);
        tbBirthdate = (EditText) findViewById(R.id.tbBirthdate);

        setUpGenderSpinner();
        spinnerHomeTownState = (Spinner) findViewById(R.id.spinnerHomeTownState);
        // The listener finds the chosen pair by position in the application's state list and keeps
        // its first value as the state code, so that list and the spinner's adapter must share one
        // order.
        setUpStatesSpinner(spinnerHomeTownState, homeTownState, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                @SuppressWarnings("unchecked")
                SpinnerPair<Object> selected = (SpinnerPair<Object>) getMLPApplication().getStates().get(position);
                homeTownState = String.valueOf(selected.first);
                Log.d(TAG, String.format("State selected : %s", homeTownState));
                toggleSubmitButtonAfterInputChanged(btnSave);
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });

        tbFirstName.setText(profile.getFirstName());
        tbLastName.setText(profile.getLastName());
        maidenNameEditText.setText(profile.getMaidenName());

        // Without general info, home town stays empty and homeTownState stays null, so no state
        // entry matches in the loop below.
        if (generalProfile != null) {
            tbHomeTown.setText(generalProfile.getHomeTown());
            homeTownState = generalProfile.getHomeTownState();
        }
        gender = profile.getGender();

        // Both spinners start at their first entry; the gender and state steps below then move
        // them to the profile's values.
        spinnerHomeTownState.setSelection(0);
        spinnerGender.setSelection(0);

        tbBirthdate.setText(MLPUtility.formatMdYYYY(profile.getBirthdate()));

        @SuppressWarnings("unchecked")
        ArrayAdapter<CharSequence> genderAdapter = (ArrayAdapter<CharSequence>) spinnerGender.getAdapter();
        // The gender entry is found in the adapter by its text, so these strings must match
        // R.array.array_gender; any profile not marked male is shown as Female, with the maiden
        // name field visible.
        if (profile.isMale()) {
            int position = genderAdapter.getPosition("Male");
            spinnerGender.setSelection(position);
        } else {
            int position = genderAdapter.getPosition("Female");
            spinnerGender.setSelection(position);
            maidenNameEditText.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("unchecked")
        ArrayAdapter<SpinnerPair<Object>> adapter = (ArrayAdapter<SpinnerPair<Object>>) spinnerHomeTownState.getAdapter();

        // Linear scan for the entry whose code equals the stored state, ignoring case; a match at
        // entry 5 selects position 5, and with no match the first entry stays selected.
        for (int i = 0; i < spinnerHomeTownState.getCount(); i++) {
            String stateCode = adapter.getItem(i).first.toString();
            if (stateCode.equalsIgnoreCase(homeTownState)) {
                spinnerHomeTownState.setSelection(i);
                break;
            }
        }

        // If the birth date text cannot be parsed, the exception is only logged and the calendar
        // keeps the current time, so the picker opens on today.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(fromStringToDate(tbBirthdate.getText().toString()));
        } catch (Exception e) {
            Log.d(TAG, "error: " + e.getMessage());
        }
        setUpDatePickerTriggerAndReceiver(tbBirthdate, tbBirthdate, calendar);
        tbFirstName.addTextChangedListener(this);
        tbLastName.addTextChangedListener(this);
        tbHomeTown.addTextChangedListener(this);
        tbBirthdate.addTextChangedListener(this);

        btnSave = (Button) findViewById(R.id.btnSave);
        // Save starts disabled and is enabled only by the check run from a text watcher or spinner
        // callback.
        toggleSubmitButton(findViewById(R.id.btnSave), false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMLPApplication().getTracker().logPage("Android: MyProfile: General Info");
    }

    /**
     * Gender choices come from a string array resource; each selection stores the label, re-runs
     * the Save check and shows or hides the maiden name field.
     */
    private void setUpGenderSpinner() {
        spinnerGender = (Spinner) findViewById(R.id.spinnerGender);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.array_gender, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGender.setAdapter(adapter);

        spinnerGender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                String selected = adapterView.getItemAtPosition(position).toString();
                Log.d(getTag(), String.format("Gender selected: %s", selected));
                gender = selected;
                toggleSubmitButtonAfterInputChanged(findViewById(R.id.btnSave));

                // Only the exact text Female shows the maiden name field; every other label hides
                // it.
                if (gender.equals("Female")) {
                    maidenNameEditText.setVisibility(View.VISIBLE);
                } else {
                    maidenNameEditText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        });
    }

    /**
     * Called from the Save button. The argument order is positional and must match the indices
     * doInBackground reads: 0 user id, 1 profile id, 2 first name, 3 last name, 4 home town, 5
     * state, 6 male flag, 7 birth date text, 8 profile type, 9 maiden name.
     */
    public void saveGeneralInfo(final View view) {
        Log.d(TAG, "entering saveGeneralInfo...");
        hideKeyboard(view);
        String firstName = tbFirstName.getText().toString();
        String lastName = tbLastName.getText().toString();
        String maidenName = maidenNameEditText.getText().toString();
        String homeTown = tbHomeTown.getText().toString();
        String birthdate = tbBirthdate.getText().toString();

        // male is true only when the label equals Male, ignoring case; an empty label or any other
        // label saves as not male.
        Boolean male = Boolean.FALSE;
        if ("Male".equalsIgnoreCase(gender)) {
            male = Boolean.TRUE;
        }

        String userId = String.valueOf(profile.getUserId());
        String profileId = String.valueOf(profile.getUserId());

        addTaskAndExecute(new SaveProfileGeneralInfoTask(this), userId, profileId, firstName, lastName, homeTown, homeTownState, male, birthdate, profile.getProfileType(), maidenName);
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        toggleSubmitButtonAfterInputChanged(findViewById(R.id.btnSave));
    }

    /**
     * Save needs first name, last name, gender and birth date; home town and state may be empty.
     * For example, with both names and the gender filled but the birth date blank, Save stays
     * disabled.
     */
    private void toggleSubmitButtonAfterInputChanged(View viewToToggle) {
        if (TextUtils.isEmpty(tbFirstName.getText().toString()) ||
                TextUtils.isEmpty(tbLastName.getText().toString()) ||
                TextUtils.isEmpty(gender) ||
                TextUtils.isEmpty(tbBirthdate.getText().toString())
                ) {
            toggleSubmitButton(viewToToggle, false);
        } else {
            toggleSubmitButton(viewToToggle, true);
        }
    }

    /**
     * Runs the save off the UI thread. Any exception from parsing or from the manager calls is
     * kept in e and reported in onPostExecute, and the screen does not finish.
     */
    private class SaveProfileGeneralInfoTask extends LolayAsyncTask<Object, Void, Void> {

        private Exception e;
        private long userId;
        private MLSProfileType profileType;
        private WeakReference<MLPGeneralInfoActivity> generalInfoActivityWeakRef;

        public SaveProfileGeneralInfoTask(MLPGeneralInfoActivity generalInfoActivity) {
            generalInfoActivityWeakRef = new WeakReference<MLPGeneralInfoActivity>(generalInfoActivity);

        }

        @Override
        protected Void doInBackground(Object... objects) {
            Log.d(TAG, "entering doInBackground...");
            // Reads the arguments by the positions saveGeneralInfo passed them in.
            profileType = (MLSProfileType) objects[8];
            userId = Long.parseLong(objects[0].toString());
            try {
                // The birth date is parsed from the same text the form shows; a parse failure
                // jumps to the catch, and neither manager call runs.
                Date birthDate = fromStringToDate(objects[7].toString());
                Date now = new Date();

                // elapsed whole days divided by 365.25 days per year
                int age = (int) (((now.getTime() - birthDate.getTime()) / 1000 / 60 / 60 / 24) / 365.25);
                // The millisecond difference is integer-divided down to whole days before the
                // division by 365.25, and the cast truncates. For example, 10000 elapsed days
                // gives 27.38, stored as 27. This check runs first, so if it throws,
                // saveGeneralInfo is skipped.
                getMLPApplication().getProfileManager().objectWsfyCountWithUserIdCheck(Long.parseLong(objects[0].toString()), objects[2].toString(), objects[3].toString(), age);

                getMLPApplication().getProfileManager().saveGeneralInfo(
                        objects[0].toString(),
                        objects[1].toString(),
                        objects[2].toString(),
                        objects[3].toString(),
                        objects[4].toString(),
                        objects[5].toString(),
                        (Boolean) objects[6],
                        birthDate,
                        objects[9].toString()
                );
            } catch (Exception e) {
                Log.d(TAG, "error: " + e.getMessage());
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void aVoid) {
            Log.d(TAG, "entering onPostExecute...");
            super.onPostExecute(aVoid);
            // On success, app data is refreshed through the activity held by the weak reference,
            // then the screen returns RESULT_OK and closes; on failure it stays open after
            // handleException.
            if (generalInfoActivityWeakRef != null) {
                MLPBaseActivity activity = generalInfoActivityWeakRef.get();
                if (e != null) {
                    e.printStackTrace();
                    MLPGeneralInfoActivity.this.handleException(e);
                } else {
                    activity.getMLPApplication().refreshAsync(activity);
                    MLPGeneralInfoActivity.this.setResult(RESULT_OK);
                    MLPGeneralInfoActivity.this.finish();
                }
            }
        }
    }
}
