/*
 * Lets the user edit their work details: company name, industry and job role. When the screen is
 * created, all three inputs start disabled and a background task fetches the stored work info.
 * When that task returns, onRetrieveWorkContactInfo fills the text box, builds both spinners from
 * the bootstrap config's option lists and enables the inputs. Each text edit or spinner selection
 * reruns updateSaveButtonEnabledState. saveWorkInfo copies the inputs into a new info object and
 * runs a save task; on success it refreshes the app and closes with RESULT_OK, and either task's
 * failure goes to handleException.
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
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lolay.android.error.LolayException;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.LolayPair;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.manager.profile.MLSProfileWorkContactInfo;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MLPWorkContactInfoActivity extends MLPBaseActivity implements
		TextWatcher {

	private static final String TAG = MLPWorkContactInfoActivity.class
			.getSimpleName();
	
	// UI references
	private EditText tbCompany;
	private Spinner spinnerIndustry;
	private Spinner spinnerJobRole;

	public MLSProfileWorkContactInfo workContactInfo;

	/**
	 * Returns the intent used to start this activity
	 * 
	 * @param context
	 */
	public static Intent createStartActivityIntent(Context context) {
		Intent intent = new Intent(context.getApplicationContext(),
				MLPWorkContactInfoActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Log.d(TAG, "entering...");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mlp_profile_edit_work);

		setTitleText(R.string.mlp_my_profile);
		setTitleTextVisibility(View.VISIBLE);
		setTitleBackButtonVisibility(View.VISIBLE);

		// The listener is attached before the field is disabled. The field stays disabled until
		// the fetched data arrives, so a user edit can't be overwritten by the later setText.
		this.tbCompany = (EditText) findViewById(R.id.tbCompany);
		tbCompany.addTextChangedListener(this);
		tbCompany.setEnabled(false);

		this.spinnerIndustry = (Spinner) findViewById(R.id.spinnerIndustryType);
		spinnerIndustry.setEnabled(false);

		this.spinnerJobRole = (Spinner) findViewById(R.id.spinnerJobRole);
		spinnerJobRole.setEnabled(false);

		// The fetch runs off the main thread, and its result reaches onRetrieveWorkContactInfo
		// through the task's onPostExecute.
		addTaskAndExecute(new GetWorkContactInfoTask());

	}

	/**
	 * Configure the screen with the specified work contact data
	 * 
	 * @param profileWorkContactInfo
	 */
	public void onRetrieveWorkContactInfo(
			MLSProfileWorkContactInfo profileWorkContactInfo) {
		MLSConfig config = getMLPApplication().getBootstrapManager()
				.getCurrentConfig();
		// A null result means no stored info: the company stays empty and both spinners start on
		// their placeholder entry.
		if (profileWorkContactInfo != null) {
			tbCompany.setText(profileWorkContactInfo.getCompany());

			setupSpinner(spinnerIndustry, config.getIndustryTypes(),
					profileWorkContactInfo.getIndustry(),
					"No Industry Selected");
			setupSpinner(spinnerJobRole, config.getJobRoles(),
					profileWorkContactInfo.getJobRole(), "No Job Role Selected");
		} else {
			setupSpinner(spinnerIndustry, config.getIndustryTypes(), null,
					"No Industry Selected");
			setupSpinner(spinnerJobRole, config.getJobRoles(), null,
					"No Job Role Selected");
		}

		// The inputs are enabled only after both spinners have adapters, so the user never sees an
		// empty, adapter-less spinner.
		tbCompany.setEnabled(true);
		spinnerIndustry.setEnabled(true);
		spinnerJobRole.setEnabled(true);
		// The setText above already fired afterTextChanged, but at that point the job role spinner
		// had no adapter, so getSelectedItem returned null and save stayed off. This call
		// recomputes the state once every input is filled.
		updateSaveButtonEnabledState();

	}

	public void saveWorkInfo(View target) {
		MLSProfileWorkContactInfo workInfo = new MLSProfileWorkContactInfo();
		workInfo.setCompany(this.tbCompany.getText().toString());
		SpinnerPair<String> industry = (SpinnerPair<String>) spinnerIndustry
				.getSelectedItem();
		// The stored value is the option key (first), not its display label.
		workInfo.setIndustry(industry.first.toString());
		SpinnerPair<String> jobRole = (SpinnerPair<String>) spinnerJobRole
				.getSelectedItem();
		workInfo.setJobRole(jobRole.first.toString());
		
		//copy other profile  info to be persisted with the submit
		workInfo.setUserNum(getMLPApplication().getProfileManager().getSubjectProfile().getUserId());
		// The start year comes from no input; it is always the current calendar year at the moment
		// of saving.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		workInfo.setStartYear(currentYear);

		addTaskAndExecute(new SaveWorkContactInfoTask(workInfo));

	}

	private void updateSaveButtonEnabledState() {
		boolean enableSubmit = true;
		// TextUtils.isEmpty only catches an empty string, so whitespace-only text such as "  "
		// still counts as a company.
		if (TextUtils.isEmpty(tbCompany.getText().toString())) {
			enableSubmit = false;
		}

		SpinnerPair<String> industry = (SpinnerPair<String>) spinnerIndustry
				.getSelectedItem();
		SpinnerPair<String> jobRole = (SpinnerPair<String>) spinnerJobRole
				.getSelectedItem();
		// The placeholder entry has a null key, so leaving either spinner on it keeps save
		// disabled.
		if (industry == null || industry.first == null || jobRole == null
				|| jobRole.first == null) {
			enableSubmit = false;
		}

		View buttonSubmit = findViewById(R.id.btnSave);
		toggleSubmitButton(buttonSubmit, enableSubmit);
	}

	/**
	 * Sets the adapter used for the spinner and wires all the actions when an
	 * item is selected
	 * 
	 * @param spinner
	 * @param lolayPairs
	 * @param selectedKey
	 * @param noSelectValue
	 */
	private void setupSpinner(Spinner spinner,
			List<LolayPair<String, String>> lolayPairs, String selectedKey,
			String noSelectValue) {
		// Creating the ArrayAdapter instance
		List<SpinnerPair<String>> pairs = new ArrayList<SpinnerPair<String>>();
		// The placeholder always sits at index 0 with a null key and the given label. With three
		// config pairs, the adapter therefore holds four items, and the real options are at
		// indices 1 to 3.
		SpinnerPair<String> defaultPair = new SpinnerPair<String>(null, noSelectValue);
		pairs.add(defaultPair);
		// Each config pair's first value becomes the option key and its second the shown label.
		for (LolayPair<String, String> lolayPair : lolayPairs) {
			pairs.add(new SpinnerPair<String>(lolayPair.first, lolayPair.second));
		}

		ArrayAdapter<SpinnerPair<String>> adapter = new ArrayAdapter<SpinnerPair<String>>(
				this, android.R.layout.simple_spinner_item, pairs);

		// Setting dropdown layout style
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(adapter);

		// set selected if need be
		for (int i = 0; i < spinner.getCount(); i++) {
			SpinnerPair<String> peeked = adapter.getItem(i);
			String itemKey = peeked.first;
			// Keys match case-insensitively, so a stored "it" selects key "IT", and the first
			// match wins. A null selectedKey never matches, because equalsIgnoreCase(null) returns
			// false, which leaves index 0 selected.
			if (itemKey != null && itemKey.equalsIgnoreCase(selectedKey)) {
				spinner.setSelection(i);
				break;
			}
		}

		// Setting OnItemSelectedListener
		OnItemSelectedListener itemListener = new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Both callbacks recompute the save state, so picking the placeholder disables
				// save again.
				updateSaveButtonEnabledState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				updateSaveButtonEnabledState();

			}

		};

		// attach listener to spinner
		spinner.setOnItemSelectedListener(itemListener);
	}

	
	
	// TEXT WATCHER METHODS

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// This runs on every edit, including the programmatic setText in
		// onRetrieveWorkContactInfo.
		updateSaveButtonEnabledState();
	}

	

	// LOLAY ASNC TASK CLASSES

	private class GetWorkContactInfoTask extends
			LolayAsyncTask<Void, Void, Boolean> {
		/**
		 * This field shadows the activity's public field of the same name; only this task's copy
		 * is passed to onRetrieveWorkContactInfo.
		 */
		private MLSProfileWorkContactInfo workContactInfo;
		private LolayException e;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				workContactInfo = getMLPApplication().getProfileManager()
						.getProfileWorkContactInfo();
				return true;
			} catch (LolayException e) {
				// The exception is kept so that onPostExecute, which runs on the main thread, can
				// hand it to handleException.
				this.e = e;
				Log.e(TAG, "could not retrieve work contact info.", e);
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			if (success) {
				// The result may be null here, and onRetrieveWorkContactInfo handles that case.
				onRetrieveWorkContactInfo(workContactInfo);
			} else {
				handleException(e);
			}
		}

	}

	private class SaveWorkContactInfoTask extends
			LolayAsyncTask<Void, Void, Boolean> {

		private MLSProfileWorkContactInfo workContactInfo;

		private LolayException e;

		public SaveWorkContactInfoTask(
				MLSProfileWorkContactInfo workContactInfo) {
			this.workContactInfo = workContactInfo;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				getMLPApplication().getProfileManager()
						.saveProfileWorkContactInfo(workContactInfo);
				return true;
			} catch (LolayException ex) {
				// Unlike the fetch task, a save failure is not logged here; it is only passed on
				// to handleException.
				this.e = ex;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);

			if (success) {
				// The application refresh is started asynchronously before the result is set and
				// the activity finishes, so it does not delay closing.
				getMLPApplication().refreshAsync(MLPWorkContactInfoActivity.this);				
				setResult(RESULT_OK);
				finish();
			} else {
				handleException(e);
			}
		}
	}

	@Override
    protected void onResume() {
            super.onResume();
            // The page view is logged on every resume, not just on first creation, so returning to
            // this screen logs it again.
            getMLPApplication().getTracker().logPage("Android: MyProfile: Work Contact Info");
    }
	
}
