/*
 * Drives a search screen that switches between two layouts. The form layout takes first name, last
 * name, age, city, a state and a reason, and enables submit only when every input except city is
 * filled. The history layout lists earlier searches and loads more as the list is scrolled to its
 * end. Each resume registers a login/logout receiver that wipes the in-memory history, and starts
 * a task that loads the first page of 15 entries into searchHistoryResponse, searchHistory and
 * totalSearchHistoryCount. Both layouts are swapped with setContentView on this one activity, so
 * view fields must be looked up again after each swap.
 */
package com.tortevex.android.ui.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.LolayPair;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.manager.search.MLSSearchHistoryResponse;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Search screen, allows user to enter information for new search or
 * render results of previous searches.
 */
public class MLPSearchActivity extends MLPBaseActivity implements TextWatcher {

    /**
     * Request code used for every launch of the results screen, whether it comes from the form or
     * from a history row.
     */
    private static final int SEARCH_RESULTS_REQUEST_CODE = 0;

    private static final String TAG = MLPSearchActivity.class.getSimpleName();

    private Button btnSearchHistory;
    private Button btnSubmit;
    private EditText tbFirstName;
    private EditText tbLastName;
    private EditText tbAge;
    private EditText tbCity;

    /**
     * Codes taken from the selected spinner entries; both must be non-empty for the submit button
     * to be enabled.
     */
    private String stateCode;
    private String reasonCode;

    /**
     * Created in each onResume and unregistered in onPause, so it only listens while the screen is
     * in the foreground.
     */
    BroadcastReceiver receiver;
    
    /**
     * Total number of history entries the server reports; the scroll listener keeps loading pages
     * while the list holds fewer rows than this.
     */
    int totalSearchHistoryCount;
    /**
     * Search reasons shown in the reason spinner, with a placeholder whose code is the empty
     * string inserted at index 0.
     */
    private List<SpinnerPair<Object>> reasons;

    /**
     * Initial search history response, also holds total count
     */
    private MLSSearchHistoryResponse searchHistoryResponse;
    /**
     * List of MLSSearchRequest holding previous searches
     */
    private List<MLSSearchRequest> searchHistory;

    /**
     * Set while a next-page load is running, so repeated scroll callbacks at the end of the list
     * start at most one GetMoreSearchHistoryTask; it is cleared in that task's onPostExecute.
     */
    AtomicBoolean loadingInProgress = new AtomicBoolean(false);

    /**
     * Updates the search header with the new/unviewed results
     */
    private void updateHistoryCount(Button btnSearchHistory, int historyCount) {
        // A count of zero or less leaves the button text as the layout set it. For a count of 3
        // the text is the searchHistory string, then " (3 ", then the searchHistoryNew string and
        // ")".
        if(historyCount > 0) {
            String searchHistry = String.format("%s (%d %s)",
                    getResources().getString(R.string.searchHistory),
                    historyCount, getResources().getString(R.string.searchHistoryNew));
            btnSearchHistory.setText(searchHistry);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts on the form layout; the history layout only replaces it when the history button
        // is used.
        setContentView(R.layout.mlp_search);
        setUpNewSearchView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        LolayLog.d(TAG, "onResume", "entering");
        getMLPApplication().getTracker().logPage("Android: Search");

        // re-init receiver in onResume, it is unregistered in onPause
        // after logout, search history is cleaned up
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Received Logged out notification, clearing search history");
                // Runs for both the Logout and Login broadcasts, and also drops the screen back to
                // a fresh form layout.
                clearSearchHistory();
            }
        };
        registerReceiver(receiver, new IntentFilter("Logout"));
        // search history is also cleaned up after a new login
        registerReceiver(receiver, new IntentFilter("Login"));
        // Reloads the first history page on every resume, so searchHistory is refreshed after
        // returning from the results screen or from the background.
        addTaskAndExecute(new GetSearchHistoryTask(this));
    }

    @Override
    protected void onPause() {
        LolayLog.d(TAG, "onPause", "entering");
        super.onPause();
        // Pairs with the registration in onResume; the receiver field is replaced on the next
        // resume.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // no options menu for this screen
        return false;
    }

    /**
     * Resets history to an empty response rather than null, so the history button still opens the
     * history layout, which then shows its empty view. The form is rebuilt afterwards, which also
     * discards any text already typed.
     */
    public void clearSearchHistory() {
        searchHistory = Collections.emptyList();
        searchHistoryResponse = new MLSSearchHistoryResponse(0, Collections.<MLSSearchRequest>emptyList());
        totalSearchHistoryCount = 0;
        updateHistoryCount((Button)findViewById(R.id.btnSearchHistory), totalSearchHistoryCount);
        startNewSearch(null);
    }

    private void setUpNewSearchView() {
        // Looked up again on every call because each setContentView creates new views.
        btnSearchHistory = (Button)findViewById(R.id.btnSearchHistory);
        // The badge count comes from the profile manager, not from the loaded history response.
        updateHistoryCount(btnSearchHistory, getMLPApplication().getProfileManager().getSearchPeopleNewCount());
        btnSubmit = (Button)findViewById(R.id.btnSearchNow);
        
        
        tbFirstName = (EditText)findViewById(R.id.tbFristName);
        tbLastName = (EditText)findViewById(R.id.tbLastName);
        tbAge = (EditText)findViewById(R.id.tbAge);
        // for button state toggle
        tbFirstName.addTextChangedListener(this);
        tbLastName.addTextChangedListener(this);
        tbAge.addTextChangedListener(this);

        tbCity = (EditText)findViewById(R.id.tbCity);

        setUpStatesSpinner();

        final MLSConfig currrentConfig = getMLPApplication().getBootstrapManager().getCurrentConfig();
        // Reasons from the current server config are used when present; the application's default
        // list is used when there is no config or it has no reasons.
        if (currrentConfig != null && currrentConfig.getSearchReasons() != null) {
            reasons = pairToSpinnerPair(currrentConfig.getSearchReasons());
        } else {
            reasons = pairToSpinnerPair(getMLPApplication().getDefaultSearchReasons());
        }
        // insert to top
        reasons.add(0, new SpinnerPair<Object>("", getString(R.string.no_search_reason_selected)));
        // The adapter is built after the placeholder is inserted, so spinner positions line up
        // with indexes into reasons.
        setUpReasonsSpiner();

        
        // submit button is by default inactive
        toggleSubmitButton(btnSubmit, false);
        // not only disable, but also hide the progress indicator for LolayAsyncTask
        findViewById(R.id.progressForAsyncTask).setVisibility(View.INVISIBLE);
        // don't show the keyboard for text view unless user presses on them
        tbFirstName.clearFocus();
    }

    private void setUpStatesSpinner() {
        Spinner spinner = (Spinner) findViewById(R.id.spinnerUSStates);
        // must use a final for access in anonymous inner class
        final List<SpinnerPair<Object>> states = getMLPApplication().getSearchStates();
        ArrayAdapter<SpinnerPair<Object>> adapter = new ArrayAdapter<SpinnerPair<Object>>(this,
                android.R.layout.simple_spinner_item, states);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner position indexes states directly because the adapter was built on
                // that same list.
                SpinnerPair<Object> selected = states.get(position);
                // String.valueOf turns a null code into the text "null", which the submit check
                // counts as filled.
                stateCode = String.valueOf(selected.first);
                Log.d(TAG, String.format("State selected : %s", stateCode));
                // Re-evaluates the submit button because a state is one of the required inputs.
                toggleSubmitButtonAfterInputChange(btnSubmit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // intentionally left blank
            }
        });
    }

    private void setUpReasonsSpiner() {

        Spinner spinner = (Spinner) findViewById(R.id.spinnerReasonForSearch);
        ArrayAdapter<SpinnerPair<Object>> adapter = new ArrayAdapter<SpinnerPair<Object>>(this,
                android.R.layout.simple_spinner_item, reasons);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(adapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                SpinnerPair<Object> selected = reasons.get(position);
                // Picking the placeholder at index 0 gives an empty reasonCode, which keeps submit
                // disabled until a real reason is chosen.
                reasonCode = String.valueOf(selected.first);
                Log.d(TAG, String.format("Search reason : %s", reasonCode));

                toggleSubmitButtonAfterInputChange(btnSubmit);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // intentionally left blank
            }
        });
    }

    /**
     * List of LolayPair to SpinnerPair
     */
    private List<SpinnerPair<Object>> pairToSpinnerPair(List<LolayPair<String, String>> pairs) {
        // Keeps the input order and maps first to the code and second to the label. The result is
        // a new ArrayList, so the caller can insert the placeholder at the top.
        List<SpinnerPair<Object>> result = new ArrayList<SpinnerPair<Object>>(pairs.size());
        for(LolayPair<String, String> pair : pairs) {
            result.add( new SpinnerPair<Object>(pair.first, pair.second) );
        }
        return result;
    }

    /**
     * Starts the search results screen for the entered search.
     * Called by Button click event bound in xml/layout
     */
    public void performSearch(View view) {
        // get rid of shown keyboard if possible
        hideKeyboard(view);
        // Age is parsed from the age field; the submit button that calls this is only enabled when
        // that field is non-empty. City may be empty, while state and reason come from the spinner
        // selections.
        MLSSearchRequest search = new MLSSearchRequest(
                tbFirstName.getText().toString(),
                tbLastName.getText().toString(),
                Integer.parseInt(tbAge.getText().toString()),
                stateCode,
                tbCity.getText().toString(),
                reasonCode);

        // Results open as a separate activity started for a result, using the shared request code.
        startActivityForResult(MLPSearchResultsActivity.createStartActivityIntent(this, search),
                SEARCH_RESULTS_REQUEST_CODE);

    }

    /**
     * Renders search history UI from previous searches.
     * Called by Button click event bound in xml/layout
     */
    public void showSearchHistory(View view) {

        // null until the search history has been loaded
        if(searchHistoryResponse != null) {
            // get rid of shown keyboard if possible
            hideKeyboard(view);

            // Replaces the form layout; the form's field references keep pointing at the detached
            // views until startNewSearch rebuilds them.
            setContentView(R.layout.mlp_search_history);
            btnSearchHistory = (Button)findViewById(R.id.btnSearchHistory);
            updateHistoryCount(btnSearchHistory, getMLPApplication().getProfileManager().getSearchPeopleNewCount());

            ListView listView = (ListView) findViewById(R.id.lvSearchHistory);
            listView.setEmptyView(findViewById(R.id.noSearchHistory));

            // ArrayAdapter keeps searchHistory as its backing list, so rows added by the paging
            // task also end up in that list.
            MLPSearchHistoryListAdapter adapter = new MLPSearchHistoryListAdapter(this, searchHistory);
            listView.setAdapter(adapter);

            // On item click is associated to individual item within a list
            // this will be the handler for when an item is clicked
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View viewClicked, int position, long id) {
                    // Each row's item is the stored MLSSearchRequest, so tapping a row runs that
                    // search again on the results screen.
                    MLSSearchRequest request = (MLSSearchRequest) parent.getItemAtPosition(position);
                    startActivityForResult(MLPSearchResultsActivity.createStartActivityIntent(MLPSearchActivity.this,
                            request), SEARCH_RESULTS_REQUEST_CODE);
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Zero when the last item is on screen; for example first 10, visible 5 and
                    // total 15 gives 15 - 15 = 0.
                    int distanceFromBottom = (firstVisibleItem + visibleItemCount) - totalItemCount;
                    if(distanceFromBottom == 0 && 
                            totalItemCount < totalSearchHistoryCount) {
                        // let only one thread pass...
                        if(loadingInProgress.compareAndSet(false, true)){
                            Log.d(getTag(), "Starting GetMoreSearchResultsTask...");
                            Log.d(getTag(), String.format(
                                    "firstVisibleItem %d, visibleItemCount %d, totalItemCount %d, totalSearchHistoryCount %d.",
                                    firstVisibleItem, visibleItemCount, totalItemCount, totalSearchHistoryCount));
                            // totalItemCount is handed to the task as its Integer argument; with
                            // 15 rows loaded and a server total of 40, this asks for page 2.
                            addTaskAndExecute(new GetMoreSearchHistoryTask(MLPSearchActivity.this, (MLPSearchHistoryListAdapter)view.getAdapter()), totalItemCount);
                        }
                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // we don't care about this event
                }
            });
        }
    }


    /**
     * Handles clearing old search results, and re-setting the view
     * Called by Button click event bound in xml/layout
     */
    public void startNewSearch(View view) {
        // Inflating the form again creates new empty views, and setUpNewSearchView rewires the
        // listeners and disables the submit button.
        setContentView(R.layout.mlp_search);
        setUpNewSearchView();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Fires for first name, last name and age edits; city has no watcher because it is not
        // required.
        toggleSubmitButtonAfterInputChange(btnSubmit);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        // intentionally left blank

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // intentionally left blank
    }

    /**
     * Toggle the button state depending on the setting of all fields in the view
     *
     * @param viewToToggle the button/view to be toggled
     */
    private void toggleSubmitButtonAfterInputChange(View viewToToggle)
    {
        // if all fields are populated, then button should be active
        if(TextUtils.isEmpty(tbFirstName.getText().toString())
                || TextUtils.isEmpty(tbLastName.getText().toString())
                || TextUtils.isEmpty(tbAge.getText().toString())
                || TextUtils.isEmpty(stateCode)
                || TextUtils.isEmpty(reasonCode)) {
            // City is not checked, so it is optional; each of the other five inputs must be
            // non-empty.
            toggleSubmitButton(viewToToggle, false);
        } else {
            toggleSubmitButton(viewToToggle, true);
        }
    }

    /**
     * Retrieve the next page of search history from service.
     */
    private class GetMoreSearchHistoryTask extends LolayAsyncTask<Integer, Void, Map<String, Object>> {

        /**
         * Keys of the result map, which carries either the page response or the failure from the
         * background thread to onPostExecute.
         */
        private static final String EXCEPTION = "exception";
        private static final String RESPONSE = "response";
        /**
         * Weak references let the activity and adapter be collected if the screen goes away while
         * the request runs; both are checked again on each use.
         */
        private WeakReference<MLPSearchActivity> activityReference;
        private WeakReference<MLPSearchHistoryListAdapter> adapterReference;


        public GetMoreSearchHistoryTask(MLPSearchActivity activity, MLPSearchHistoryListAdapter adapter) {
            activityReference = new WeakReference<MLPSearchActivity>(activity);
            adapterReference = new WeakReference<MLPSearchHistoryListAdapter>(adapter);
        }

        @Override
        protected Map<String, Object> doInBackground(Integer... arguments) {
            Log.d(TAG, String.format("GetMoreSearchHistoryTask.doInBackground: enter arguments=%s", arguments != null ? arguments.toString() : arguments));

            Map<String, Object> result = new HashMap<String, Object>(2);
            MLPSearchActivity activity = activityReference.get();
            MLPSearchHistoryListAdapter adapter = adapterReference.get();
            // When either reference has been cleared, an empty map is returned and no request is
            // made.
            if(activity != null && adapter != null) {
                int numberAlreadyLoaded = arguments[0];

                // pages hold 15 entries
                int pagesAlreadyLoaded = numberAlreadyLoaded/15;
                // Pages start at 1 and hold 15 entries, so 15 loaded rows gives 15 / 15 + 1 = page
                // 2, and 30 gives page 3. Integer division drops any partial page, so 20 rows also
                // requests page 2.
                int nextPage = pagesAlreadyLoaded+1;
                Log.d(TAG, String.format("Total results %d, already retrieved %d, retrieving next %d for page %d",
                        totalSearchHistoryCount, numberAlreadyLoaded, 15, nextPage));
                try {
                    MLSSearchHistoryResponse response =
                        activity.getMLPApplication().getSearchManager().historyWithPage(nextPage, 15);
                    result.put(RESPONSE, response);
                    Log.d(TAG, String.format("Retrieved %d results for page %d: %s", response.getRequests().size(), nextPage, response.getRequests()));
                } catch (LolayException e) {
                	Log.e(TAG, "Error retrieving more search history from server.", e);
                    result.put(EXCEPTION, e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            Log.d(TAG, String.format("GetMoreSearchHistoryTask.onPostExecute: enter result=%s", result));
            super.onPostExecute(result);
            MLPSearchActivity activity = activityReference.get();
            // With the activity gone nothing is updated, including the loading flag.
            if(activity != null) {
                Exception exception = (Exception)result.get(EXCEPTION);
                if(exception != null) {
                    // Errors go to the base activity's handler and leave the list unchanged.
                    activity.handleException(exception);
                } else {
                    MLPSearchHistoryListAdapter adapter = adapterReference.get();
                    if(adapter != null) {
                        MLSSearchHistoryResponse response = (MLSSearchHistoryResponse)result.get(RESPONSE);
                        List<MLSSearchRequest> newRequests = response.getRequests();
                        if(newRequests != null && !newRequests.isEmpty()) {
                            // The server total is refreshed only when the page returned rows; the
                            // scroll listener compares against it to decide whether more pages
                            // remain.
                            activity.totalSearchHistoryCount = response.getCount();
                            for(MLSSearchRequest request : newRequests) {
                                adapter.add(request);
                            }
                            // One notify after the loop redraws the list once for the whole page.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                // when one operation is complete, the next execution can proceed
                Log.d(TAG, "loadingInProgress set to false");
                // Cleared whether the page loaded or failed, so a later scroll to the end can try
                // again.
                activity.loadingInProgress.set(false);
            }
        }

    }

    /**
     * Retrieve initial search history. Uses built in paging to limit payload.
     */
    private class GetSearchHistoryTask extends LolayAsyncTask<Void, Void, Map<String, Object>> {

        private static final String EXCEPTION = "exception";
        private static final String RESPONSE = "response";
        private WeakReference<MLPSearchActivity> activityReference;

        public GetSearchHistoryTask(MLPSearchActivity searchActivity) {
            activityReference = new WeakReference<MLPSearchActivity>(searchActivity);
        }

        @Override
        protected Map<String, Object> doInBackground(Void... arguments) {
            Log.d(TAG, "GetSearchHistoryTask.doInBackground: enter");

            Map<String, Object> result = new HashMap<String, Object>(2);
            MLPSearchActivity activity = activityReference.get();
            // If the activity is gone, no request is made and an empty map is returned.
            if(activity != null) {
                try {
                    // Always fetches page 1 with 15 entries; later pages are loaded by
                    // GetMoreSearchHistoryTask as the list scrolls.
                    MLSSearchHistoryResponse response = getMLPApplication().getSearchManager().historyWithPage(
                            1, 15);
                    result.put(RESPONSE, response);
                } catch (LolayException e) {
                    result.put(EXCEPTION, e);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            Log.d(TAG, String.format("GetSearchHistoryTask.onPostExecute: enter result=%s", result));

            super.onPostExecute(result);
            MLPSearchActivity activity = activityReference.get();
            if(activity != null) {
                Exception exception = (Exception)result.get(EXCEPTION);
                if(exception != null) {
                    activity.handleException(exception);
                } else {
                    MLSSearchHistoryResponse response = (MLSSearchHistoryResponse)result.get(RESPONSE);
                    // Setting searchHistoryResponse is what lets showSearchHistory open the list.
                    // The total count drives paging, and searchHistory becomes the adapter's list.
                    activity.searchHistoryResponse = response;
                    activity.totalSearchHistoryCount = response.getCount();
                    activity.searchHistory = response.getRequests();
                }
            }
        }

    }

}
