/*
 * Shows one of two lists of search profiles for either the signed-in subject or a passed-in object
 * profile, switched by two segment buttons. onCreate picks the profile and the two total counts,
 * and each switch calls toggleWsfyWvyp, which restyles the buttons and sets up the chosen list.
 * The WSFY list loads in pages of 15 through GetMoreWsfySearchResultsTask, started on first
 * display and again when the list is scrolled to its end. The WVYP list is fetched in one call by
 * GetWvypSearchResultsTask. Both tasks write back into the shared count fields, and tapping a row
 * opens that profile's activity.
 */
package com.tortevex.android.ui.wsfy;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.manager.search.MLSSearchResponse;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;
import com.tortevex.android.ui.search.MLPSearchProfileListAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays WSFY and WVYP depending on which page is shown.
 */
public class MLPWsfyActivity extends MLPBaseActivity {

    private static final String TAG = "MLPWsfyActivity";

    /**
     * Optional {@code MLSProfile} to search on. If the <code>MLSProfile</code> is not present, then the subject's WSFY
     * will be shown. If the profile is present, then we'll either show WVYP or WSFY for the object MLSProfile depending
     * on {@code WVYP_MODE_EXTRA}.
     */
    private static final String PROFILE_EXTRA = "search_profile_extra";
    /**
     * Read only in object mode; in subject mode onCreate takes both totals from the profile
     * manager instead.
     */
    private static final String OBJECT_WSFY_COUNT_EXTRA = "object_wsfy_count_extra";
    private static final String OBJECT_WVYP_COUNT_EXTRA = "object_wvyp_count_extra";
    /**
     * In subject mode this extra is ignored and onCreate always starts on the WSFY list.
     */
    private static final String WVYP_MODE_EXTRA = "wsfy_mode";

    /**
     * Request code used when a tapped row opens the object profile activity.
     */
    private static final int OBJECT_PROFILE_REQUEST_CODE = 1;

    /**
     * Create an intent for starting this activity for the subject.
     */
    public static Intent createStartActivityIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), MLPWsfyActivity.class);
        return intent;
    }

    /**
     * The counts and mode are always written, but the profile extra is added only when non-null.
     * So a null objectProfile yields an intent that onCreate treats as subject mode, and the
     * passed counts and mode are then ignored.
     */
    public static Intent createStartActivityIntent(Context context, MLSProfile objectProfile, int wsfyCount,
                    int wvypCount, boolean wvypMode) {
        Intent intent = new Intent(context.getApplicationContext(), MLPWsfyActivity.class);
        if (objectProfile != null) {
            intent.putExtra(PROFILE_EXTRA, objectProfile);
        }
        intent.putExtra(OBJECT_WSFY_COUNT_EXTRA, wsfyCount);
        intent.putExtra(OBJECT_WVYP_COUNT_EXTRA, wvypCount);
        intent.putExtra(WVYP_MODE_EXTRA, wvypMode);
        return intent;
    }

    private Button btnWsfy, btnWvyp;
    private ListView lvWsfy, lvWvyp;
    private View tvNoResults;

    /**
     * If we are showing subject or object
     */
    private boolean showingSubject = true;

    /**
     * If we are showing WVYP or WSFY
     */
    private boolean wvypMode = true;

    private MLSProfileManager profileManager;

    /**
     * The profile that we're displaying WSFY/WVYP for.
     */
    private MLSProfile profile;

    /**
     * Seeded in onCreate and replaced by the count in each non-empty search response; they drive
     * the button labels, the paging limit and the no-results branches.
     */
    private int totalWsfyCount;
    private int totalWvypCount;

    /**
     * Allows one WSFY page task at a time: each start site flips it with compareAndSet(false,
     * true), and only GetMoreWsfySearchResultsTask.onPostExecute clears it.
     */
    private AtomicBoolean wsfyLoadingInProgress = new AtomicBoolean(false);

    /**
     * Created lazily the first time each list is shown and then kept, so switching back shows
     * results already loaded instead of starting empty.
     */
    private MLPSearchProfileListAdapter wsfyAdapter, wvypAdapter;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mlp_wsfy);
        setTitleBackButtonVisibility(View.VISIBLE);

        profileManager = getMLPApplication().getProfileManager();

        // Subject mode applies when there are no extras at all or no profile extra; for example,
        // an intent from the one-argument factory has no extras, so showingSubject is true.
        showingSubject = getIntent().getExtras() == null
                        || !getIntent().getExtras().containsKey(PROFILE_EXTRA) ? true : false;
        if (showingSubject) {
            wvypMode = false;
            profile = getMLPApplication().getProfileManager().getSubjectProfile();
            totalWsfyCount = profileManager.getSubjectWsfyCount();
            totalWvypCount = profileManager.getSubjectWvypCount();
        } else {
            // Missing extras fall back to WSFY mode and to zero counts, and a zero count leads the
            // setup methods to the no-results view.
            wvypMode = getIntent().getBooleanExtra(WVYP_MODE_EXTRA, false);
            profile = (MLSProfile) getIntent().getSerializableExtra(PROFILE_EXTRA);
            totalWsfyCount = getIntent().getIntExtra(OBJECT_WSFY_COUNT_EXTRA, 0);
            totalWvypCount = getIntent().getIntExtra(OBJECT_WVYP_COUNT_EXTRA, 0);
        }

        btnWsfy = (Button) findViewById(R.id.btn_wsfy);
        btnWvyp = (Button) findViewById(R.id.btn_wvyp);

        lvWsfy = (ListView) findViewById(R.id.lv_wsfy);
        lvWvyp = (ListView) findViewById(R.id.lv_wvyp);

        tvNoResults = findViewById(R.id.no_results);

        // Has to come after the views are looked up, because toggleWsfyWvyp reads the buttons and
        // both list views.
        toggleWsfyWvyp(wvypMode);

    }

    /**
     * Logs the page view with the tracker.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // The same page name is logged in either mode and on every resume, including a return from
        // a tapped profile.
        getMLPApplication().getTracker().logPage("Android: WSFY");
    }

    /**
     * Handle a press of the WVYP button.
     * 
     * @param view
     *            the view that was pressed.
     */
    public void wvypPressed(View view) {
        // Pressing the active segment cannot reach here, because toggleWsfyWvyp makes that button
        // non-clickable.
        wvypMode = true;
        toggleWsfyWvyp(wvypMode);
    }

    /**
     * Handle a press of the WSFY button.
     * 
     * @param view
     *            the view that was pressed.
     */
    public void wsfyPressed(View view) {
        wvypMode = false;
        toggleWsfyWvyp(wvypMode);
    }

    /**
     * Toggles WSFY vs WVYP ListView and buttons.
     * 
     * @param wvypMode
     *            if we should use WVYP mode. False indicates WSFY mode.
     */
    private void toggleWsfyWvyp(boolean wvypMode) {
        String titleText;
        String wvypText = formatWvypTitle(showingSubject);
        String wsfyText = formatWsfyTitle(showingSubject);
        Drawable wvypBackground = null, wsfyBackground = null;

        // The segment for the active mode gets the disabled-style drawable and the other gets the
        // enabled one. Only the inactive list is hidden here; the setup method or its task decides
        // whether the active list or the no-results view appears.
        if (wvypMode) {
            wvypBackground = getResources().getDrawable(R.drawable.mlp_multiline_segment_right_disabled);
            wsfyBackground = getResources().getDrawable(R.drawable.mlp_multiline_segment_left_enabled);
            titleText = wvypText;
            lvWsfy.setVisibility(View.GONE);
            setupWvypAdapterAndDoSearch(lvWvyp);
        } else {
            wvypBackground = getResources().getDrawable(R.drawable.mlp_multiline_segment_right_enabled);
            wsfyBackground = getResources().getDrawable(R.drawable.mlp_multiline_segment_left_disabled);
            titleText = wsfyText;
            lvWvyp.setVisibility(View.GONE);
            setupWsfyAdapterAndDoSearch(lvWsfy);
        }

        setTitleText(titleText);
        setTitleTextVisibility(View.VISIBLE);

        // Labels are rebuilt on every toggle from the current totals, so a count updated by a
        // finished task is kept after switching.
        btnWvyp.setText(formatWvypButtonText(wvypText, totalWvypCount));
        btnWvyp.setBackgroundDrawable(wvypBackground);
        // Only the inactive segment is clickable, so each press always switches modes rather than
        // reloading the current one.
        btnWvyp.setClickable(!wvypMode);

        btnWsfy.setText(formatWsfyButtonText(wsfyText, totalWsfyCount));
        btnWsfy.setBackgroundDrawable(wsfyBackground);
        btnWsfy.setClickable(wvypMode);

    }

    /**
     * The adapter and listeners are installed once; later calls only choose between starting the
     * first page, showing no results, or showing cached rows.
     */
    private void setupWsfyAdapterAndDoSearch(ListView lvWsfy) {
        if (wsfyAdapter == null) {
            wsfyAdapter = new MLPSearchProfileListAdapter(MLPWsfyActivity.this, new ArrayList<MLSSearchProfile>(),
                            getMLPApplication().getImageDownloader());
            lvWsfy.setAdapter(wsfyAdapter);

            lvWsfy.setOnItemClickListener(new SearchProfileOnItemClickListener());
            // The scroll listener handles WSFY paging after the first page; the WVYP list gets no
            // such listener because its task loads everything at once.
            lvWsfy.setOnScrollListener(new AbsListView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    // Position just past the last visible row; for example firstVisibleItem 8 plus
                    // visibleItemCount 7 gives 15.
                    int mostVisibleItem = (firstVisibleItem + visibleItemCount);
                    // With 15 rows loaded out of a total of 40, reaching row 15 passes all checks
                    // and starts the next page. The totalItemCount > 0 check keeps an empty list
                    // from paging before the first page loads, and compareAndSet stops repeated
                    // scroll events from starting duplicate tasks.
                    if (totalItemCount > 0 && mostVisibleItem == totalItemCount && totalItemCount < totalWsfyCount
                                    && wsfyLoadingInProgress.compareAndSet(false, true)) {
                        //
                        // Only add task when the end of the list is reached and more results remain.
                        //
                        Log.d(getTag(), "Starting GetMoreSearchResultsTask...");
                        Log.d(getTag(), String.format(
                                        "firstVisibleItem %d, visibleItemCount %d, totalItemCount %d, totalResultsCount %d.",
                                        firstVisibleItem, visibleItemCount, totalItemCount, totalWsfyCount));

                        // The arguments are positional and unpacked by index and by cast in
                        // doInBackground: offset, total, user id, first name, last name, age.
                        addTaskAndExecute(new GetMoreWsfySearchResultsTask((MLPSearchProfileListAdapter) view
                                        .getAdapter()), totalItemCount, totalWsfyCount, profile.getUserId(),
                                        profile.getFirstName(), profile.getLastName(), profile.getAge());

                    }

                }
            });
        }

        // Zero means no page has arrived yet, either on first display or after a first page that
        // came back empty.
        int countWsfyAreadyRetrieved = wsfyAdapter.getCount();
        // A first load starts only when results exist and no page task is running; if a task is
        // already running, this falls to the last branch and shows the list as it is.
        if (countWsfyAreadyRetrieved == 0 && totalWsfyCount > 0 && wsfyLoadingInProgress.compareAndSet(false, true)) {
            LolayLog.d(TAG, "setupWsfyAdapterAndDoSearch",
                            "First time showing WSFY, total count %d, launching async task", totalWsfyCount);
            addTaskAndExecute(new GetMoreWsfySearchResultsTask(wsfyAdapter), countWsfyAreadyRetrieved, totalWsfyCount,
                            profile.getUserId(), profile.getFirstName(), profile.getLastName(), profile.getAge());
        } else if (totalWsfyCount == 0) {
            // The shared no-results view is looked up again here rather than through the
            // tvNoResults field.
            findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            lvWsfy.setVisibility(View.GONE);
        } else {
            // Reached when rows are already cached, or when a first load is already in progress.
            LolayLog.d(TAG, "setupWsfyAdapterAndDoSearch",
                            "WSFY was shown before, count %d, total count %d, showing already retrieved",
                            countWsfyAreadyRetrieved, totalWsfyCount);
            findViewById(R.id.no_results).setVisibility(View.GONE);
            lvWsfy.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Setup the {@code ListView} for WVYP and start the search if more results remain.
     * 
     * @param lvWvyp
     *            the list view to use for the wvyp items.
     */
    private void setupWvypAdapterAndDoSearch(ListView lvWvyp) {
        // Only a click listener is set; WVYP has no scroll paging.
        if (wvypAdapter == null) {
            wvypAdapter = new MLPSearchProfileListAdapter(MLPWsfyActivity.this, new ArrayList<MLSSearchProfile>(),
                            getMLPApplication().getImageDownloader());
            lvWvyp.setAdapter(wvypAdapter);
            lvWvyp.setOnItemClickListener(new SearchProfileOnItemClickListener());
        }

        int countWvypAlreadyRetrieved = wvypAdapter.getCount();
        // Any shortfall triggers a full refetch rather than a partial page; the task clears the
        // adapter before filling it, so rows are not duplicated.
        if (countWvypAlreadyRetrieved < totalWvypCount) {
            LolayLog.d(TAG, "setupWvypAdapterAndDoSearch",
                            "WVYP already retrieved %d, total count %d, launching async task", countWvypAlreadyRetrieved,
                            totalWvypCount);
            searchWvypAsync(showingSubject);
        } else if (totalWvypCount == 0) {
            LolayLog.d(TAG, "setupWvypAdapterAndDoSearch", "Total WVYP count 0, showing no results");
            // With a total of zero no request is made at all.
            findViewById(R.id.no_results).setVisibility(View.VISIBLE);
            lvWvyp.setVisibility(View.GONE);
        } else {
            // Reached when the cached rows already cover the total, for example 12 of 12.
            LolayLog.d(TAG, "setupWvypAdapterAndDoSearch",
                            "WVYP already retrieved %d, total count %d, showing already retrieved",
                            countWvypAlreadyRetrieved, totalWvypCount);
            findViewById(R.id.no_results).setVisibility(View.GONE);
            lvWvyp.setVisibility(View.VISIBLE);
        }

    }

    private String formatWvypTitle(boolean showingSubject) {
        String wvypText = null;
        if (showingSubject) {
            wvypText = getString(R.string.wvyp_title_subject);
        } else {
            // In object mode the title includes the object profile's full name as the format
            // argument.
            wvypText = getString(R.string.wvyp_title_object, profile.getFullName());
        }
        return wvypText;
    }

    private String formatWsfyTitle(boolean showingSubject) {
        String wsfyText = null;
        if (showingSubject) {
            wsfyText = getString(R.string.wsfy_title_subject);
        } else {
            wsfyText = getString(R.string.wsfy_title_object, profile.getFullName());
        }
        return wsfyText;
    }

    private String formatWvypButtonText(String wvypButtonText, int totalWvypCount) {
        // A positive total is appended in parentheses, for example "Title (12)"; a zero or
        // negative total leaves the bare title.
        return totalWvypCount > 0 ? String.format("%s (%d)", wvypButtonText, totalWvypCount) : wvypButtonText;
    }

    /**
     * Format the WSFY buttonText.
     * 
     * @param wsfyButtonText
     *            the text for the button.
     * @param totalWsfyCount
     *            the total count of WSFY.
     * @return the combined text.
     */
    private String formatWsfyButtonText(String wsfyButtonText, int totalWsfyCount) {
        return totalWsfyCount > 0 ? String.format("%s (%d)", wsfyButtonText, totalWsfyCount) : wsfyButtonText;
    }

    /**
     * Convenience method for kicking off wvyp search.
     * 
     * @param showingSubject
     *            if we should search wvyp for the subject or for an object.
     */
    private void searchWvypAsync(boolean showingSubject) {
        // The subject search uses the constructor without a user id, and that null id selects the
        // subject call in doInBackground.
        if (showingSubject) {
            // Search for subject's WVYP.
            // The wvyp will happen asyncronously, so this call is non-blocking.
            addTaskAndExecute(new GetWvypSearchResultsTask(wvypAdapter));
        } else {
            // Search for object's wvyp
            addTaskAndExecute(new GetWvypSearchResultsTask(wvypAdapter, profile.getUserId()));
        }

    }

    /**
     * Defines the callbacks for {@code GetWvypSearchResultsTask}.
     * 
     * @see LolayAsyncTask
     * 
     */
    private class GetWvypSearchResultsTask extends LolayAsyncTask<Void, Void, Map<String, Object>> {

        private static final String EXCEPTION = "exception";
        private static final String RESPONSE = "response";

        /**
         * Weak, so a pending task does not keep the adapter alive; if it has been collected,
         * onPostExecute drops the results.
         */
        private WeakReference<MLPSearchProfileListAdapter> adapterReference;
        /**
         * Null means the subject's own WVYP; otherwise the object user to search.
         */
        private Long userId;

        public GetWvypSearchResultsTask(MLPSearchProfileListAdapter adapter) {
            this(adapter, null);
        }

        public GetWvypSearchResultsTask(MLPSearchProfileListAdapter adapter, Long userId) {
            this.userId = userId;
            adapterReference = new WeakReference<MLPSearchProfileListAdapter>(adapter);
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            // The map carries either the response or the exception back to onPostExecute under the
            // two keys.
            Map<String, Object> result = new HashMap<String, Object>(2);
            try {
                MLSSearchResponse response = null;
                if (userId == null) {
                    response = getMLPApplication().getProfileManager().subjectWvyp();
                } else {
                    response = getMLPApplication().getProfileManager().objectWvypWithUserId(userId);
                }

                result.put(RESPONSE, response);

            } catch (LolayException e) {
                // Only LolayException is captured into the result; any other exception is not
                // caught here.
                result.put(EXCEPTION, e);
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the loading view and hides no-results before the background call begins.
            findViewById(R.id.tv_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.no_results).setVisibility(View.GONE);

        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            findViewById(R.id.tv_loading).setVisibility(View.GONE);
            Log.d(TAG, String.format("GetWspySearchResultsTask.onPostExecute: enter result=%s", result));
            // An error takes precedence, and the response key is then absent.
            Exception e = (Exception) result.get(EXCEPTION);
            if (e != null) {
                handleException(e);
            } else {
                MLPSearchProfileListAdapter adapter = adapterReference.get();
                if (adapter != null) {
                    MLSSearchResponse response = (MLSSearchResponse) result.get(RESPONSE);
                    MLSSearchProfile[] newProfiles = response.getProfiles();
                    
                    // A null or empty profile array leaves the count and label unchanged and shows
                    // the no-results view.
                    if (newProfiles != null && newProfiles.length > 0) {

                        // The total from the response replaces the value set in onCreate, so later
                        // setup calls compare against the server's count.
                        totalWvypCount = response.getCount();
                        if (btnWvyp != null) {
                            btnWvyp.setText(formatWvypButtonText(formatWvypTitle(showingSubject), totalWvypCount));
                        }

                        // Clearing first makes each fetch replace the list, which is why
                        // setupWvypAdapterAndDoSearch can refetch safely.
                        adapter.clear();
                        for (MLSSearchProfile profile : newProfiles) {
                            adapter.add(profile);
                        }

                        adapter.notifyDataSetChanged();
                        lvWvyp.setVisibility(View.VISIBLE);

                    } else {
                        findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                        lvWvyp.setVisibility(View.GONE);
                    }

                }
            }
        }

    }

    /**
     * Fetches one WSFY page for the object profile, with the page number and size worked out from
     * how many rows are already loaded. It also maps a not-logged-in error to a missing-permission
     * error for subjects without the subscription, and always releases the loading flag when it
     * finishes.
     */
    private class GetMoreWsfySearchResultsTask extends LolayAsyncTask<Object, Void, Map<String, Object>> {

        private static final String EXCEPTION = "exception";
        private static final String RESPONSE = "response";

        /**
         * One-based page number, set in doInBackground and read in onPostExecute to tell the first
         * page apart from later ones.
         */
        private int nextPage;
        private WeakReference<MLPSearchProfileListAdapter> adapterReference;

        /**
         * Constructor
         * 
         * @param adapter
         *            the adapter, held through a weak reference.
         */
        public GetMoreWsfySearchResultsTask(MLPSearchProfileListAdapter adapter) {
            adapterReference = new WeakReference<MLPSearchProfileListAdapter>(adapter);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Map<String, Object> doInBackground(Object... objects) {
            Log.d(TAG,
                            String.format("GetMoreWsfySearchResultsTask.doInBackground: enter objects=%s",
                                            objects != null ? objects.toString() : null));

            Map<String, Object> result = new HashMap<String, Object>(2);
            // Fixed page size that both the page number and the request size are worked out from.
            final int pageSize = 15;

            final int numberAlreadyLoaded = (Integer) objects[0];
            final int numberTotal = (Integer) objects[1];
            // Integer division: 0 loaded gives page 1, 15 gives page 2, 30 gives page 3.
            final int pagesAlreadyLoaded = numberAlreadyLoaded / pageSize;
            nextPage = pagesAlreadyLoaded + 1;

            //
            // If the remaining count is bigger than the page-size, desiredPageSize will be the page-size otherwise it
            // will be the remaining results count.
            //
            final int numberRemaining = numberTotal - numberAlreadyLoaded;
            // With 30 loaded of 40, 10 remain, so 10 are requested; with 15 loaded of 40, 25
            // remain, so 15 are requested.
            final int desiredPageSize = pageSize <= numberRemaining ? pageSize : numberRemaining;

            Log.d(TAG,
                            String.format(
                                            "GetMoreWsfySearchResultsTask.doInBackground: "
                                                            + "Total results %d, already retrieved %d, retrieving next %d for page %d",
                                            numberTotal, numberAlreadyLoaded, desiredPageSize, nextPage));

            // Casts follow the caller's argument order; a different order or boxed type throws
            // ClassCastException here.
            long userId = (Long) objects[2];
            String firstName = (String) objects[3];
            String lastName = (String) objects[4];
            int age = (Integer) objects[5];

            LolayException error = null;
            try {
                MLSSearchResponse response =
                                getMLPApplication().getProfileManager().objectWsfyWithUserId(
                                                userId, firstName, lastName, age, nextPage, desiredPageSize);
                Log.d(TAG, String.format(
                                "GetMoreWsfySearchResultsTask.doInBackground: Retrieved %d results for page %d: %s",
                                response.getProfiles() == null ? 0 : response.getProfiles().length, nextPage, Arrays.toString(response.getProfiles())));

                result.put(RESPONSE, response);

            } catch (LolayException e) {
                /*
                 * On NotLoggedIn, check whether the subject is subscribed to WSFY; if not, report missing WSFY
                 * permissions instead.
                 */
                if (e.getCode() == MLSErrorType.NotLoggedIn.getCode()) {
                    // A null subject profile or null subscription list counts as not subscribed.
                    MLSProfile subjectProfile = getMLPApplication().getProfileManager().getSubjectProfile();
                    boolean isSubscribed =
                                    subjectProfile != null && subjectProfile.getSubscriptions() != null
                                                    && subjectProfile.getSubscriptions().contains("WSFY") ? true
                                                    : false;
                    // Not subscribed replaces the error with a permission error built by the error
                    // manager; a subscribed subject keeps the original not-logged-in error.
                    if (!isSubscribed) {
                        error =
                                        getMLPApplication().getErrorManager().createException(
                                                        MLSErrorType.NoWSFYPermissions.getCode());
                    } else {
                        error = e;
                    }
                } else {
                    error = e;
                }

                // The response key stays absent, so onPostExecute takes the error path.
                result.put(EXCEPTION, error);
            }
            return result;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same view setup as the WVYP task's onPreExecute, since both lists share the loading
            // and no-results views.
            findViewById(R.id.tv_loading).setVisibility(View.VISIBLE);
            findViewById(R.id.no_results).setVisibility(View.GONE);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            findViewById(R.id.tv_loading).setVisibility(View.GONE);
            Log.d(TAG, String.format("GetMoreSearchResultsTask.onPostExecute: enter result=%s", result));
            Exception e = (Exception) result.get(EXCEPTION);
            if (e != null) {
                handleException(e);
            } else {
                // If the adapter has been collected the page is discarded, but the flag below is
                // still cleared.
                MLPSearchProfileListAdapter adapter = adapterReference.get();
                if (adapter != null) {
                    MLSSearchResponse response = (MLSSearchResponse) result.get(RESPONSE);
                    MLSSearchProfile[] newProfiles = response.getProfiles();
                    if (newProfiles != null && newProfiles.length > 0) {

                        // Updating the total from each page also changes the scroll listener's
                        // limit for the next page.
                        totalWsfyCount = response.getCount();
                        if (btnWsfy != null) {
                            btnWsfy.setText(MLPWsfyActivity.this.formatWsfyButtonText(
                                            MLPWsfyActivity.this.formatWsfyTitle(showingSubject), totalWsfyCount));
                        }

                        if (nextPage == 1) {
                            // The first page replaces any existing results so no duplicates appear.
                            adapter.clear();
                        }

                        // Later pages are appended after the existing rows in arrival order.
                        for (MLSSearchProfile profile : newProfiles) {
                            adapter.add(profile);
                        }

                        adapter.notifyDataSetChanged();
                        lvWsfy.setVisibility(View.VISIBLE);
                    } else if (nextPage == 1) {
                        findViewById(R.id.no_results).setVisibility(View.VISIBLE);
                        lvWsfy.setVisibility(View.GONE);
                    }

                }
            }
            // Cleared on every outcome, including errors and a collected adapter, so a later
            // scroll or toggle can start another page.
            wsfyLoadingInProgress.set(false);
            Log.d(TAG, "wsfyLoadingInProgress set to false");
        }

    }

    /**
     * An internal Class that performs an action when a search result is selected from the list.
     */
    private class SearchProfileOnItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter holds MLSSearchProfile items, so the row at the tapped position is cast
            // directly.
            MLSSearchProfile selectedSearchProfile = (MLSSearchProfile) parent.getItemAtPosition(position);

            // Opens the tapped profile with this activity as context and the fixed request code.
            startActivityForResult(
                            MLPObjectProfileActivity.createStartActivityIntent(MLPWsfyActivity.this,
                                            selectedSearchProfile), OBJECT_PROFILE_REQUEST_CODE);

        }

    }
}
