/*
 * Shows the results of a people search passed in the launching intent, loading them in the
 * background and paging in more as the user scrolls. On resume, if no response is held,
 * InitialSearchTask fetches the first page and, when the request reports new matches, a separate
 * set of updates. Both results go to populateWithSearchResults, which builds one list from header
 * rows and adapters. Reaching the end of the list starts GetMoreSearchResultsTask, guarded by
 * loadingInProgress, which appends the next page. Tapping a row leads to registration,
 * subscription or the profile screen depending on login and premium state, and onActivityResult
 * continues that flow.
 */
package com.tortevex.android.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.lolay.android.error.LolayException;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.util.StyleableSpannableStringBuilder;
import com.tortevex.android.manager.error.MLSErrorType;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.manager.search.MLSSearchResponse;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class MLPSearchResultsActivity extends MLPBaseActivity
{
	private static final String TAG = "MLPSearchResults";
	
	/**
	 * Request codes tell the results apart in onActivityResult; OBJECT_PROFILE_REQUEST_CODE has no
	 * case of its own there, so its result goes to the superclass.
	 */
	private static final int REGISTRATION_REQUEST_CODE = 0;
	private static final int OBJECT_PROFILE_REQUEST_CODE = 1;
	private static final int SUBSCRIPTION_REQUEST_CODE = 2;
	
	/**
	 * Read from the launching intent; a non-null SEARCH_RESPONSE_EXTRA makes onResume skip the
	 * initial search and show the stored responses.
	 */
	private static final String NEW_SEARCH_RESPONSE_EXTRA = "new_search_response";
	private static final String SEARCH_RESPONSE_EXTRA = "search_response";
	
	/**
	 * Written by createStartActivityIntent and read back on every onResume.
	 */
	public static final String SEARCH_REQUEST_EXTRA = "search_request";
	
	/**
	 * Reloaded from the intent on each resume; its full name fills the headers, and it is passed
	 * to both tasks and to the registration and subscription screens.
	 */
	private MLSSearchRequest searchRequest;
	
	/**
	 * The new-results fields are set only when a new-results response with a count above zero is
	 * shown.
	 */
	private MLSSearchResponse newResponse;
	private int newResultsCount;
	private ArrayList<MLSSearchProfile> newResultsList;
	private MLPSearchProfileListAdapter newResultsListAdapter;
	
	/**
	 * totalResultsCount starts as the first response's count and is replaced by each later page's
	 * count; the scroll listener compares row totals against it.
	 */
	private MLSSearchResponse totalResponse;
	private int totalResultsCount;
	private ArrayList<MLSSearchProfile> totalResultsList;
	private MLPSearchProfileListAdapter totalResultsListAdapter;
	
	/**
	 * Kept after a tap so onActivityResult can open this profile once registration or subscription
	 * succeeds.
	 */
	private MLSSearchProfile selectedSearchProfile;
	
	/**
	 * Uses the application context. With a null request no extra is added, so onResume later reads
	 * a null request.
	 */
	public static Intent createStartActivityIntent(Context applicationContext, MLSSearchRequest searchRequest)
	{
		Intent intent = new Intent(applicationContext.getApplicationContext(), MLPSearchResultsActivity.class);
		
		if (searchRequest != null)
		{
			intent.putExtra(SEARCH_REQUEST_EXTRA, searchRequest);
		}
		
		return intent;
	}
	
	/**
	 * The scroll listener sets this with compareAndSet, so only one page fetch runs at a time;
	 * GetMoreSearchResultsTask.onPostExecute clears it.
	 */
	private AtomicBoolean loadingInProgress = new AtomicBoolean(false);
	
	/**
	 * Runs on the tasks' background threads. A NotLoggedIn error becomes NoPSPermissions unless
	 * the subject profile has a "PS" subscription; any other error code, or a profile holding
	 * "PS", returns the exception unchanged.
	 */
	private LolayException checkForPermissionException(LolayException lolayException)
	{
		if (lolayException.getCode() == MLSErrorType.NotLoggedIn.getCode())
		{
			MLSProfile profile = getMLPApplication().getProfileManager()
					.getSubjectProfile();
			boolean premium = (null != profile)
					&& (profile.getSubscriptions() != null)
					&& profile.getSubscriptions().contains("PS");
			if (!premium)
			{
				lolayException = getMLPApplication().getErrorManager().createException(
				        MLSErrorType.NoPSPermissions.getCode());
			}
		}
		return lolayException;
	}
	
	/**
	 * Adds a header and the new results, then a header and the total results. A block is added
	 * only when its response count is above zero. For example, 3 new and 15 loaded total profiles
	 * give 1 + 3 + 1 + 15 = 20 rows.
	 */
	private void populateWithSearchResults(MLSSearchResponse totalResultsResponse, MLSSearchResponse newResultsResponse)
	{
		this.setTitle(R.string.searchResults);
		
		MergeAdapter mergeAdapter = new MergeAdapter();
		
		// The count decides whether the block is shown, but the rows come from getProfiles, so the
		// two can differ.
		boolean addNewResultsAdapter = (null != newResultsResponse) && (newResultsResponse.getCount() > 0);
		if (addNewResultsAdapter)
		{			
			findViewById(R.id.pleaseWait).setVisibility(View.GONE);
			
			this.newResponse = newResultsResponse;
			this.newResultsCount = newResultsResponse.getCount();
			this.newResultsList = new ArrayList<MLSSearchProfile>();
			// Profiles are copied into a resizable ArrayList instead of using the fixed-size list
			// from Arrays.asList directly.
			this.newResultsList.addAll(Arrays.asList(newResultsResponse.getProfiles()));
			
			// The header needs a non-null searchRequest, because its full name is formatted into
			// the text.
			Spanned headerText = StyleableSpannableStringBuilder.formatSpanned(
			        getString(R.string.weFoundNNewResults), newResultsResponse.getCount(),
			        this.searchRequest.getFullName());
			TextView tvHeader = buildSearchResultsHeaderRow(headerText);
			
			this.newResultsListAdapter = new MLPSearchProfileListAdapter(this, this.newResultsList,
			        getMLPApplication().getImageDownloader());
			
			mergeAdapter.addView(tvHeader);
			mergeAdapter.addAdapter(this.newResultsListAdapter);
		}

		boolean addTotalResultsAdapter = (null != totalResultsResponse) && (totalResultsResponse.getCount() > 0);
		if (addTotalResultsAdapter)
		{
			findViewById(R.id.pleaseWait).setVisibility(View.GONE);
			
			this.totalResponse = totalResultsResponse;
			this.totalResultsCount = totalResultsResponse.getCount();
			this.totalResultsList = new ArrayList<MLSSearchProfile>();
			// The adapter keeps this list, and later pages are added to it through the adapter.
			this.totalResultsList.addAll(Arrays.asList(totalResultsResponse.getProfiles()));
			
			Spanned headerText = StyleableSpannableStringBuilder.formatSpanned(
			        getString(R.string.weFoundNResults), totalResultsResponse.getCount(),
			        this.searchRequest.getFullName());
			TextView tvHeader = buildSearchResultsHeaderRow(headerText);
			
			this.totalResultsListAdapter = new MLPSearchProfileListAdapter(this, this.totalResultsList,
			        getMLPApplication().getImageDownloader());
			
			mergeAdapter.addView(tvHeader);
			mergeAdapter.addAdapter(this.totalResultsListAdapter);
		}
		
		// With nothing to show, the wait indicator is hidden and the no-results view appears.
		// Logged-out users also get the message text and the search-again and register buttons.
		if (!addNewResultsAdapter && !addTotalResultsAdapter)
		{
			findViewById(R.id.pleaseWait).setVisibility(View.GONE);
			
			TextView noSearchResults = (TextView) findViewById(R.id.no_search_results);
			
			if (!isLoggedIn())
			{
				noSearchResults
				        .setText("No results found. Please, check your search criteria.");
				
				findViewById(R.id.search_again_button).setVisibility(View.VISIBLE);
				findViewById(R.id.register_button).setVisibility(View.VISIBLE);
			}

			noSearchResults.setVisibility(View.VISIBLE);
		}
		else
		{
			final ListView listViewTotal = (ListView) findViewById(R.id.lvSearchResults);
			listViewTotal.setAdapter(mergeAdapter);
			listViewTotal.setOnItemClickListener(new SearchResultOnItemClickListener());
			// Paging is set up only when the total block exists; new results alone never load
			// more.
			if (addTotalResultsAdapter)
			{
				listViewTotal.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Example: 3 new and 100 total give a limit of 100 + 3 + 2 = 105 rows. At
						// 20 rows with the last row visible, a load starts and passes 15, the
						// adapter's count.
						final int lastItemInScreen = firstVisibleItem + visibleItemCount;
						
						// The end of the list is in view and fewer rows exist than the new and
						// total counts combined plus the one or two header rows. The number of
						// total-result rows loaded, without the header and new-result rows, is
						// passed on as the number already loaded.
						if(lastItemInScreen == totalItemCount && totalItemCount < totalResultsCount + newResultsCount + (addNewResultsAdapter ? 2 : 1))
						{
							// If the list is still scrolling while a fetch is running,
							// compareAndSet fails and no second task starts.
							if (loadingInProgress.compareAndSet(false, true)) {
									Log.d(getTag(),
										"Starting GetMoreSearchResultsTask...");
								Log.d(getTag(), String.format("firstVisibleItem %d, visibleItemCount %d, totalItemCount %d, totalResultsCount %d.", 
									firstVisibleItem, visibleItemCount, totalItemCount, totalResultsCount));
								// The loaded count and the request become params[0] and params[1]
								// of doInBackground, in that order.
								addTaskAndExecute(new GetMoreSearchResultsTask(MLPSearchResultsActivity.this), totalResultsListAdapter.getCount(), searchRequest);
							}
						}
						
					}
				});
			}
			listViewTotal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a header row that is not a result. Padding comes from dimension resources, cast to
	 * whole pixels by truncation.
	 */
	private TextView buildSearchResultsHeaderRow(Spanned headerText)
	{
		TextView tvHeader = new TextView(this);
		tvHeader.setText(headerText);
		
		int paddingLR = (int) getResources().getDimension(R.dimen.default_lr_margin);
		int paddingTB = (int) getResources().getDimension(R.dimen.default_tb_margin);
		tvHeader.setPadding(paddingLR, paddingTB, paddingLR, paddingTB);
		
		tvHeader.setTextColor(getResources().getColor(R.color.white));
		tvHeader.setBackgroundDrawable(getResources().getDrawable(R.drawable.mlp_table_header_dark));
		return tvHeader;
	}
	
	/**
	 * Only finishes this screen; no result is set here.
	 */
	public void searchAgain(View target)
	{
		this.finish();
	}
	
	/**
	 * Uses the PeopleSearchNoResults pathway; totalResponse may still be null here, because a
	 * zero-count response is never stored.
	 */
	public void register(View target)
	{
		startActivityForResult(
		        MLPRegistrationActivity.createStartActivityIntent(this,
		                MLSPathwayType.PeopleSearchNoResults, this.searchRequest, this.totalResponse),
		        REGISTRATION_REQUEST_CODE);
	}
	
	/**
	 * Only layout and title are set up here; the data is loaded in onResume, so that work runs
	 * again on every resume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlp_search_results);
		this.setTitleText(R.string.mlp_search_results);
		this.setTitleTextVisibility(View.VISIBLE);
		this.setTitleBackButtonVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		getMLPApplication().getTracker().logPage("Android: Search: Results");
		
		// The request is read again on each resume, so a changed intent takes effect.
		this.searchRequest = (MLSSearchRequest) getIntent().getSerializableExtra(SEARCH_REQUEST_EXTRA);
		
		// The wait indicator shows only while the initial search runs; populateWithSearchResults
		// hides it.
		if (!searchAlreadyPerformed())
		{
			findViewById(R.id.pleaseWait).setVisibility(View.VISIBLE);
			
			addTaskAndExecute(new InitialSearchTask(this), this.searchRequest);
		}
		else
		{					
			// Responses already held in memory come before the intent extras.
			if(null == totalResponse)
			{
				totalResponse = (MLSSearchResponse) getIntent().getSerializableExtra(SEARCH_RESPONSE_EXTRA);
			}
			if(null == newResponse) {
				newResponse = (MLSSearchResponse) getIntent().getSerializableExtra(NEW_SEARCH_RESPONSE_EXTRA);
			}
			populateWithSearchResults(totalResponse, newResponse);
		}
		
		// Runs after populate, so a logged-in user never sees the register button, even where the
		// no-results block could show it.
		if (isLoggedIn())
		{
			findViewById(R.id.register_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Only a RESULT_OK from registration or subscription moves on; other result codes for those
	 * requests do nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG,
		        String.format("onActivityResult: enter requestCode=%s,resultCode=%s,data=%s",
		                requestCode, resultCode, data));
		
		switch (requestCode)
		{
			case REGISTRATION_REQUEST_CODE:
				// User logged in or registered fine
				if (RESULT_OK == resultCode)
				{
					// Setting OK lets the screen that started this one know the user logged in or
					// subscribed.
					setResult(RESULT_OK);
					Log.d(TAG, "User logged in and is premium member, showing object profile page");
					
					// User is premium member
					if (this.getMLPApplication().getProfileManager().getSubjectProfile().isPremium())
					{
						startActivity(MLPObjectProfileActivity.createStartActivityIntent(this,
						        this.selectedSearchProfile));
					}
					else
					{
						startActivityForResult(
						        MLPSubscriptionActivity.createStartActivityIntent(this,
						                this.selectedSearchProfile, this.searchRequest, this.totalResultsCount, 
						                MLSPathwayType.PeopleSearch), SUBSCRIPTION_REQUEST_CODE);
					}
				}
				break;
			case SUBSCRIPTION_REQUEST_CODE:
				if (RESULT_OK == resultCode)
				{
					setResult(RESULT_OK);
					Log.d(TAG, "User subscribed, showing object profile page");
					startActivity(MLPObjectProfileActivity.createStartActivityIntent(this,
					        this.selectedSearchProfile));
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
	
	/**
	 * True when the intent carries a response or a total response was stored earlier. A zero-count
	 * result leaves totalResponse null, so the search runs again on the next resume.
	 */
	private boolean searchAlreadyPerformed()
	{
		return null != getIntent().getSerializableExtra(SEARCH_RESPONSE_EXTRA)
		        || null != this.totalResponse;
	}
	
	/**
	 * Stores the tapped profile and picks a pathway from its source: "reunion" gives member,
	 * "cadillac" gives Cadillac, and anything else gives web. getSource must not be null.
	 * Logged-out users go to registration. Premium users go to the profile screen, and others go
	 * to subscription with the total count.
	 */
	private class SearchResultOnItemClickListener implements AdapterView.OnItemClickListener
	{
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			MLPSearchResultsActivity.this.selectedSearchProfile = (MLSSearchProfile) parent
			        .getItemAtPosition(position);
			
			MLSPathwayType pathway;
			if (MLPSearchResultsActivity.this.selectedSearchProfile.getSource().equals("reunion"))
			{
				pathway = MLSPathwayType.ViewMemberProfile;
			}
			else if (MLPSearchResultsActivity.this.selectedSearchProfile.getSource().equals("cadillac"))
			{
				pathway = MLSPathwayType.ViewCadillacProfile;
			}
			else
			{
				pathway = MLSPathwayType.ViewWebProfile;
			}
			
			if (!isLoggedIn())
			{
				Log.d(TAG, "User is not logged in, showing registration/search teaser page");
			
				// User is not logged in, send him to the registration screen
				MLSSearchRequest searchRequest = MLPSearchResultsActivity.this.searchRequest;
				
				startActivityForResult(MLPRegistrationActivity.createStartActivityIntent(
										MLPSearchResultsActivity.this, pathway, searchRequest, MLPSearchResultsActivity.this.totalResponse),
						REGISTRATION_REQUEST_CODE);
			}
			else
			{
				// User is already logged in, if user is premium member show object Profile page otherwise show premium member teaser page
				MLSProfile profile = getMLPApplication().getProfileManager().getSubjectProfile();
				// A missing profile counts as not premium.
				boolean premium = (null != profile) && profile.isPremium();
				if (premium)
				{
					startActivityForResult(
							MLPObjectProfileActivity.createStartActivityIntent(MLPSearchResultsActivity.this,
								MLPSearchResultsActivity.this.selectedSearchProfile),
							OBJECT_PROFILE_REQUEST_CODE);
				}
				else
				{
					startActivityForResult(
						MLPSubscriptionActivity.createStartActivityIntent(MLPSearchResultsActivity.this,
								MLPSearchResultsActivity.this.selectedSearchProfile,
								MLPSearchResultsActivity.this.searchRequest, 
								MLPSearchResultsActivity.this.totalResultsCount,
								pathway),
							SUBSCRIPTION_REQUEST_CODE);
				}
			}
		}
		
	}
	
	/**
	 * Holds the activity through a WeakReference so a running search does not keep it in memory.
	 * Results go back in a map under the keys below.
	 */
	private class InitialSearchTask extends
	        LolayAsyncTask<MLSSearchRequest, Void, Map<String, Object>>
	{
		private static final String REQUEST = "request";
		private static final String EXCEPTION = "exception";
		private static final String RESPONSE = "response";
		private static final String NEW_RESPONSE = "new_response";
		
		private WeakReference<MLPSearchResultsActivity> activityReference;
		
		public InitialSearchTask(
		        MLPSearchResultsActivity searchResultsActivity)
		{
			this.activityReference = new WeakReference<MLPSearchResultsActivity>(searchResultsActivity);
		}

		@Override
		protected Map<String, Object> doInBackground(MLSSearchRequest... params)
		{
			Log.d(TAG, String.format("InitialSearchTask.doInBackground: enter requests=%s",
			        params != null ? params.toString() : null));
			Map<String, Object> result = new HashMap<String, Object>(3);
			
			MLPSearchResultsActivity activity = this.activityReference.get();
			// If the activity is gone, an empty map is returned and onPostExecute finds no
			// activity to update.
			if(null != activity)
			{
				MLSSearchRequest request = params[0];
				result.put(REQUEST, request);
				
				MLSSearchResponse response = null;
				
				try
				{
					// Updates are fetched only when the request reports new matches; a null reply
					// becomes an empty response, so the key is always filled.
					if(request.getNewMatchCount() > 0){
					MLSSearchResponse newResponse = getMLPApplication().getSearchManager()
							.searchUpdatesForRequest(request);
                        if (null == newResponse) {
                            newResponse = new MLSSearchResponse(0, new MLSSearchProfile[0]);
                        }
						result.put(NEW_RESPONSE, newResponse);
					}
					// Pages are 1-based and hold 15 rows; GetMoreSearchResultsTask counts on that
					// size when it picks the next page.
					response = getMLPApplication().getSearchManager().searchWithRequest(
							params[0], 1, 15);
				}
				catch (LolayException lolayException)
				{
					lolayException = checkForPermissionException(lolayException);
					result.put(EXCEPTION, lolayException);
				}
				
				// RESPONSE is always filled, so onPostExecute never reads a missing response when
				// there is no error.
				if (null == response)
				{
					response = new MLSSearchResponse(0, new MLSSearchProfile[0]);
				}
				result.put(RESPONSE, response);
			}
			
			return result;
		}

		/**
		 * Any error is reported, and the screen closes with RESULT_CANCELED. Otherwise both
		 * responses are shown, and the new one may be absent.
		 */
		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			Log.d(TAG, String.format("InitialSearchTask.onPostExecute: enter result=%s", result));
			super.onPostExecute(result);
			
			MLPSearchResultsActivity activity = this.activityReference.get();
			if(null != activity)
			{
				Exception exception = (Exception) result.get(EXCEPTION);
				
				if (null != exception)
				{
					MLPSearchResultsActivity.this.handleException(exception);
					activity.setResult(RESULT_CANCELED);
					activity.finish();
				}
				else
				{
					MLSSearchResponse searchResponse = (MLSSearchResponse) result.get(RESPONSE);
	
					MLSSearchResponse newResponse = (MLSSearchResponse) result.get(NEW_RESPONSE);
	
					Log.d(TAG, "Showing search results");
					activity.populateWithSearchResults(searchResponse, newResponse);
				}
			}
		}
	}
	
	/**
	 * Expects params of an Integer count of total rows already loaded and then the
	 * MLSSearchRequest. It fetches the next 15-row page and appends it to the total results
	 * adapter.
	 */
	private class GetMoreSearchResultsTask extends
	        LolayAsyncTask<Object, Void, Map<String, Object>>
	{
		private static final String RESPONSE = "response";
		private static final String EXCEPTION = "exception";
		private WeakReference<MLPSearchResultsActivity> activityReference;
		
		public GetMoreSearchResultsTask(
		        MLPSearchResultsActivity searchResultsActivity)
		{
			this.activityReference = new WeakReference<MLPSearchResultsActivity>(searchResultsActivity);
		}

		@Override
		protected Map<String, Object> doInBackground(Object... params)
		{
			Log.d(TAG,
			        String.format("GetMoreSearchResultsTask.doInBackground: enter objects=%s",
			                params != null ? params.toString() : null));
			
			Map<String, Object> result = new HashMap<String, Object>(2);
			
			MLPSearchResultsActivity activity = this.activityReference.get();
			if(null != activity)
			{
				// Integer division drops a partly filled page: with 20 loaded, 20 / 15 = 1, so
				// page 2 is fetched.
				int numberAlreadyLoaded = ((Integer)params[0]).intValue();
				// Pages hold 15 rows, matching the first request in InitialSearchTask. With 30
				// loaded this gives 2 pages, so page 3 is next.
				int pagesAlreadyLoaded = numberAlreadyLoaded / 15;
				int nextPage = pagesAlreadyLoaded + 1;
				
				Log.d(TAG, String.format("GetMoreSearchResultsTask.doInBackground: Total results %d, already retrieved %d, retrieving next %d for page %d", 
						activity.totalResultsCount, numberAlreadyLoaded, 15, nextPage));
				
				MLSSearchRequest request = (MLSSearchRequest) params[1];
				
				try
				{
					MLSSearchResponse response = getMLPApplication().getSearchManager().searchWithRequest(
					        request, nextPage, 15);
					
					// The log handles a response with a null profile array by counting it as zero.
					Log.d(TAG, String.format("GetMoreSearchResultsTask.doInBackground: Retrieved %d results for page %d: %s", 
							response.getProfiles() == null ? 0 : response.getProfiles().length, 
									nextPage,
							Arrays.toString(response.getProfiles())));
					
					result.put(RESPONSE, response);
				}
				catch (LolayException lolayException)
				{
					lolayException = checkForPermissionException(lolayException);
					result.put(EXCEPTION, lolayException);
				}
			}
			
			return result;
		}
		
		/**
		 * Appends and refreshes only when the page has profiles and the total adapter exists. An
		 * empty page leaves the list and totalResultsCount unchanged.
		 */
		@Override
		protected void onPostExecute(Map<String, Object> result)
		{
			Log.d(TAG, String.format("GetMoreSearchResultsTask.onPostExecute: enter result=%s", result));
			super.onPostExecute(result);

			MLPSearchResultsActivity activity = this.activityReference.get();
			if(null != activity)
			{
				Exception exception = (Exception) result.get(EXCEPTION);
				if (null != exception)
				{
					activity.handleException(exception);
				}
				else
				{
					MLSSearchResponse newResponse = (MLSSearchResponse) result.get(RESPONSE);
					
					MLSSearchProfile[] newProfiles = newResponse.getProfiles();
					if (null != newProfiles && newProfiles.length > 0
							&& null != activity.totalResultsListAdapter)
					{
						// The count is replaced by the latest response's count, so the scroll
						// limit follows the server's current total.
						activity.totalResultsCount = newResponse.getCount();
						
						for (MLSSearchProfile profile : newProfiles) {
							activity.totalResultsListAdapter.add(profile);
						}
						
						activity.totalResultsListAdapter.notifyDataSetChanged();						
					}				
				}
			}
			
			// Cleared after both success and error, so the next time the end is reached another
			// page can load.
			activity.loadingInProgress.set(false);
			Log.d(MLPSearchResultsActivity.this.getTag(), "loadingInProgress set to false");
		}
	}
}
