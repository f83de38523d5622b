/*
 * Edits the home city and state of the subject profile. onCreate disables both inputs and starts
 * GetHomeContactInfoTask. When that task finishes, onRetrieveHomeContactInfo fills the city,
 * builds the states spinner, selects the stored state and re-enables the inputs. Every text change
 * or state choice re-runs updateSaveButtonEnabledState. Save builds a new record, which
 * SaveHomeContactInfoTask sends; on success the task refreshes app data and closes with RESULT_OK.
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
import android.widget.EditText;
import android.widget.Spinner;

import com.lolay.android.error.LolayException;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.profile.MLSProfileHomeContactInfo;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class MLPHomeContactInfoActivity extends MLPBaseActivity implements TextWatcher {

    private final static String TAG = MLPHomeContactInfoActivity.class.getSimpleName();

    private EditText tbCity;
    private Spinner spinnerState;

    public static Intent createStartActivityIntent(final Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MLPHomeContactInfoActivity.class);
        return intent;

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Log.d(TAG, "entering...");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_profile_edit_home);

        setTitleText(R.string.mlp_my_profile);
        setTitleTextVisibility(View.VISIBLE);
        setTitleBackButtonVisibility(View.VISIBLE);

        // City and state stay disabled until onRetrieveHomeContactInfo runs, which re-enables
        // both.
        tbCity = (EditText) findViewById(R.id.tbCity);
        tbCity.addTextChangedListener(this);
        tbCity.setEnabled(false);

        spinnerState = (Spinner) findViewById(R.id.spinnerState);
        spinnerState.setEnabled(false);

        addTaskAndExecute(new GetHomeContactInfoTask(this));
    }

    /**
     * Runs on the UI thread from GetHomeContactInfoTask.onPostExecute. homeContactInfo may be
     * null, for example when no user is logged in; the spinner is then built with no preselected
     * state and the city stays empty.
     */
    public void onRetrieveHomeContactInfo(MLSProfileHomeContactInfo homeContactInfo) {

        AdapterView.OnItemSelectedListener onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                updateSaveButtonEnabledState();
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
            }
        };

        if (homeContactInfo != null) {
            tbCity.setText(homeContactInfo.getCity());

            setUpStatesSpinner(spinnerState, homeContactInfo.getState(), onItemSelectedListener);

            @SuppressWarnings("unchecked")
            ArrayAdapter<SpinnerPair<Object>> adapter = (ArrayAdapter<SpinnerPair<Object>>) spinnerState.getAdapter();
            // Case-insensitive match on each entry's code; with no match the spinner keeps its
            // default entry.
            for (int i = 0; i < spinnerState.getCount(); i++) {
                String stateCode = adapter.getItem(i).first.toString();
                if (stateCode.equalsIgnoreCase(homeContactInfo.getState())) {
                    spinnerState.setSelection(i);
                    break;
                }
            }
        } else {
            setUpStatesSpinner(spinnerState, null, onItemSelectedListener);
        }

        tbCity.setEnabled(true);
        spinnerState.setEnabled(true);
        // Re-checks Save against the loaded values, so the button state matches the stored record
        // right away.
        updateSaveButtonEnabledState();
    }

    /**
     * Called from the Save button. Builds a new record rather than editing the fetched one. It
     * holds the city, the selected state code, the subject profile's user id, the current calendar
     * year as start year and no end year.
     */
    public void saveHomeInfo(final View view) {
        MLSProfileHomeContactInfo homeContactInfo = new MLSProfileHomeContactInfo();
        homeContactInfo.setCity(tbCity.getText().toString());

        @SuppressWarnings("unchecked")
        SpinnerPair<Object> selected = (SpinnerPair<Object>) spinnerState.getSelectedItem();
        homeContactInfo.setState(selected.first.toString());
        homeContactInfo.setUserNum(getMLPApplication().getProfileManager().getSubjectProfile().getUserId());

        Calendar calendar = Calendar.getInstance();
        homeContactInfo.setStartYear(calendar.get(Calendar.YEAR));
        homeContactInfo.setEndYear(null);

        addTaskAndExecute(new SaveHomeContactInfoTask(homeContactInfo));
    }

    @Override
    protected void onResume() {
        super.onResume();
        getMLPApplication().getTracker().logPage("Android: MyProfile: Home Contact Info");
    }

    @Override
    public void afterTextChanged(final Editable editable) {
        updateSaveButtonEnabledState();
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {
    }

    /**
     * Save needs a non-empty city and a selected state whose text is not the placeholder No State
     * Selected. For example, with the city filled but the placeholder selected, Save stays
     * disabled.
     */
    private void updateSaveButtonEnabledState() {
        boolean enable = true;
        if (TextUtils.isEmpty(tbCity.getText().toString())) {
            enable = false;
        }

        Object selectedItem = spinnerState.getSelectedItem();
        if (selectedItem == null || selectedItem.toString().equalsIgnoreCase("No State Selected")) {
            enable = false;
        }

        toggleSubmitButton(findViewById(R.id.btnSave), enable);
    }

    private class GetHomeContactInfoTask extends LolayAsyncTask<Void, Void, Boolean> {

        private WeakReference<MLPHomeContactInfoActivity> activity;

        private MLSProfileHomeContactInfo homeContactInfo;

        private LolayException e;

        public GetHomeContactInfoTask(MLPHomeContactInfoActivity activity) {
            this.activity = new WeakReference<MLPHomeContactInfoActivity>(activity);
        }

        /**
         * Fetches only for a logged-in user. Otherwise it returns false with e still null, so
         * onPostExecute passes a null record to the form instead of reporting an error.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean success;
            if (isLoggedIn()) {
                try {
                    homeContactInfo = getMLPApplication().getProfileManager().getProfileHomeContactInfo();
                } catch (LolayException e) {
                    success = false;
                    this.e = e;
                    Log.e(TAG, "could not retrieve home contact info.", e);
                    return success;
                }
                success = true;
            } else {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // An error goes to handleException; otherwise the form is filled, even when the record
            // is null.
            if (e != null) {
                MLPHomeContactInfoActivity.this.handleException(e);
            } else {
                activity.get().onRetrieveHomeContactInfo(homeContactInfo);
            }
        }
    }

    /**
     * Sends the record built by saveHomeInfo. Only LolayException is caught and stored, and the
     * success flag picks the path in onPostExecute.
     */
    private class SaveHomeContactInfoTask extends LolayAsyncTask<Void, Void, Boolean> {
        private LolayException e;

        private MLSProfileHomeContactInfo homeContactInfo;

        /**
         * constructor to set the necessary field.
         *
         * @param homeContactInfo - POJO containing the information that needs to update the profile.
         */
        public SaveHomeContactInfoTask(MLSProfileHomeContactInfo homeContactInfo) {
            this.homeContactInfo = homeContactInfo;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean success;
            try {

                getMLPApplication().getProfileManager().saveProfileHomeContactInfo(homeContactInfo);
                success = true;

            } catch (LolayException e) {
                success = false;
                this.e = e;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // On success, app data is refreshed and the screen closes with RESULT_OK; on failure
            // it stays open and the stored exception goes to handleException.
            if (success) {
                getMLPApplication().refreshAsync(MLPHomeContactInfoActivity.this);
                MLPHomeContactInfoActivity.this.setResult(RESULT_OK);
                MLPHomeContactInfoActivity.this.finish();
            } else {
                MLPHomeContactInfoActivity.this.handleException(e);
            }
        }
    }
}
