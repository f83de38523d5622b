/*
 * Shows one mail box at a time and pages through it from the mail manager. A first-page task fills
 * a fresh adapter, and scrolling to the bottom starts one next-page task at a time that appends to
 * that adapter. Broadcasts, resumes and returns from compose or a message all reload the box. Two
 * guards drop stale results: loadNumber for first pages, and adapter identity for later pages. All
 * shared fields are read and written on the main thread, in listeners and in onPostExecute.
 */
package com.tortevex.android.ui.mail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.tortevex.android.manager.mail.MLSMailManager;
import com.tortevex.android.manager.mail.MLSMailMessage;
import com.tortevex.android.manager.mail.MLSMailResponse;
import com.tortevex.android.ui.MLPBaseActivity;
import com.tortevex.android.ui.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mail tab. Lists the inbox or the sent box, one at a time, and loads further pages while the
 * user scrolls. A tapped row opens the message.
 */
public class MLPMailActivity extends MLPBaseActivity {

	private static final String TAG = LolayLog.buildTag(MLPMailActivity.class);

	/**
	 * Used by MLPMainActivity when its title button opens compose on this tab; the result is
	 * forwarded here.
	 */
	private static final int COMPOSE_REQUEST_CODE = 9;

	/**
	 * Request code for an opened message; when its result arrives, the box is reloaded.
	 */
	private static final int MAIL_MESSAGE_REQUEST_CODE = 10;

	/**
	 * Used both as the request page size and to work out which page comes next from the number of
	 * rows already listed.
	 */
	private static final int PAGE_SIZE = 20;

	private ListView lvMail;
	private TextView noMailResults;
	private Button btnMailInbox;
	private Button btnMailSent;

	private BroadcastReceiver receiver;

	/**
	 * Which box is shown: the sent box when true, the inbox otherwise.
	 */
	private boolean isSentMail;

	/**
	 * The adapter of the box currently shown. Page results for any other adapter are dropped.
	 */
	private MLPMailListAdapter adapter;

	/**
	 * The server-side total of the box shown. The scroll listener asks for pages while the list
	 * holds fewer messages than this.
	 */
	int totalMailCount;

	/**
	 * Counts loads of the first page. A result whose number is no longer current was overtaken by
	 * a later load (box switch, logout, reload) and is dropped.
	 */
	int loadNumber;

	/**
	 * Set before a next-page task is queued and cleared in its onPostExecute, so at most one page
	 * request runs at a time.
	 */
	AtomicBoolean loadingInProgress = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlp_mail);

		btnMailInbox = (Button) findViewById(R.id.btnMailInbox);
		btnMailSent = (Button) findViewById(R.id.btnMailSent);
		noMailResults = (TextView) findViewById(R.id.noMailResults);
		lvMail = (ListView) findViewById(R.id.lvMail);
		// The empty view's text is switched between the login prompt and the no-results text by
		// loadMail and showFirstPage.
		lvMail.setEmptyView(noMailResults);

		btnMailInbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMailbox(false);
			}
		});
		btnMailSent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showMailbox(true);
			}
		});

		lvMail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows come from the adapter's list, which only holds MLSMailMessage objects.
				MLSMailMessage message = (MLSMailMessage) parent.getItemAtPosition(position);
				openMessage(message);
			}
		});

		lvMail.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Zero when the last row is visible.
				int distanceFromBottom = (firstVisibleItem + visibleItemCount) - totalItemCount;
				// While totalMailCount is 0, after a box switch, a logout or before the first page
				// arrives, no further page is requested.
				if (distanceFromBottom == 0 && totalItemCount < totalMailCount) {
					// let only one thread pass...
					if (loadingInProgress.compareAndSet(false, true)) {
						LolayLog.d(TAG, "onScroll", "Loading more mail firstVisibleItem=%s visibleItemCount=%s totalItemCount=%s totalMailCount=%s",
								firstVisibleItem, visibleItemCount, totalItemCount, totalMailCount);
						// The current adapter and box are captured now, and totalItemCount becomes
						// the task's count of rows already loaded.
						addTaskAndExecute(new GetMoreMailTask(MLPMailActivity.this, adapter, isSentMail), totalItemCount);
					}
				}
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// we don't care about this event
			}
		});

		updateMailboxButtons();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LolayLog.v(TAG, "onResume", "enter");
		getMLPApplication().getTracker().logPage("Android: Mail");

		// A new receiver on every resume, unregistered in onPause. Logging in, out or refreshing
		// reloads the box; loadMail shows the login prompt when logged out.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				LolayLog.d(TAG, "onReceive", "Received broadcast with action %s", intent.getAction());
				loadMail();
			}
		};
		// One receiver is registered under three filters; the single unregisterReceiver in onPause
		// removes it from all of them.
		registerReceiver(receiver, new IntentFilter("Login"));
		registerReceiver(receiver, new IntentFilter("Logout"));
		registerReceiver(receiver, new IntentFilter("Refresh"));

		// Broadcasts sent while paused are missed, so the box is loaded again on every resume.
		loadMail();
	}

	@Override
	protected void onPause() {
		LolayLog.v(TAG, "onPause", "enter");
		super.onPause();
		unregisterReceiver(receiver);
		receiver = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// no options menu for this screen
		return false;
	}

	/**
	 * Compose never sets a result and a delete returns RESULT_OK, so the box is reloaded whatever
	 * the result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LolayLog.d(TAG, "onActivityResult", "enter requestCode=%s resultCode=%s data=%s", requestCode, resultCode, data);
		// Other request codes go to the base class.
		if (requestCode == COMPOSE_REQUEST_CODE || requestCode == MAIL_MESSAGE_REQUEST_CODE) {
			loadMail();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Switches to the given box and loads it. The old box's rows are cleared at once.
	 */
	private void showMailbox(boolean sentMail) {
		LolayLog.d(TAG, "showMailbox", "sentMail=%s", sentMail);
		isSentMail = sentMail;
		updateMailboxButtons();
		// Zeroed so the scroll listener of the emptied list asks for no pages until the new first
		// page sets the total.
		totalMailCount = 0;
		// Replacing the adapter makes any next-page task still running for the old box drop its
		// result.
		setMailList(new ArrayList<MLSMailMessage>());
		loadMail();
	}

	/**
	 * The button of the box shown is selected.
	 */
	private void updateMailboxButtons() {
		btnMailInbox.setSelected(!isSentMail);
		btnMailSent.setSelected(isSentMail);
	}

	/**
	 * Loads the first page of the box shown. When logged out, the list is cleared and the empty
	 * view asks to log in.
	 */
	private void loadMail() {
		// Any load still pending is now out of date.
		loadNumber++;
		if (isLoggedIn()) {
			// The task carries this load's number, so onPostExecute can tell whether a later load
			// has overtaken it.
			addTaskAndExecute(new GetMailTask(this, isSentMail, loadNumber));
		} else {
			totalMailCount = 0;
			noMailResults.setText(R.string.pleaseLogin);
			setMailList(new ArrayList<MLSMailMessage>());
		}
	}

	/**
	 * Shows a freshly loaded first page.
	 */
	private void showFirstPage(MLSMailResponse response) {
		totalMailCount = response.getCount();
		noMailResults.setText(R.string.noMailResults);
		// Copied into a new ArrayList, because the adapter appends later pages to the list it is
		// given.
		setMailList(new ArrayList<MLSMailMessage>(response.getMessages()));
	}

	/**
	 * The adapter keeps this list itself, so pages added through it land in the list.
	 */
	private void setMailList(ArrayList<MLSMailMessage> messages) {
		// A new adapter for every list, so the identity check in GetMoreMailTask tells pages of
		// the current list from stale ones.
		adapter = new MLPMailListAdapter(this, messages, getMLPApplication().getImageDownloader(), isSentMail);
		lvMail.setAdapter(adapter);
	}

	/**
	 * Started from the hosting tab activity when there is one, as the other tabs do, so the
	 * result comes back through MLPMainActivity.onActivityResult.
	 */
	private void openMessage(MLSMailMessage message) {
		Intent intent = MLPMailMessageActivity.createStartActivityIntent(this, message);
		Activity host = getParent() != null ? getParent() : this;
		host.startActivityForResult(intent, MAIL_MESSAGE_REQUEST_CODE);
	}

	private static MLSMailResponse fetchPage(MLPMailActivity activity, boolean sentMail, int pageNo) throws LolayException {
		MLSMailManager mailManager = activity.getMLPApplication().getMailManager();
		// The box decides which manager call is made; both use the same page size.
		return sentMail ? mailManager.sentMessages(pageNo, PAGE_SIZE) : mailManager.inboxMessages(pageNo, PAGE_SIZE);
	}

	/**
	 * Retrieves the first page of a box.
	 */
	private static class GetMailTask extends LolayAsyncTask<Void, Void, Map<String, Object>> {

		private static final String EXCEPTION = "exception";
		private static final String RESPONSE = "response";

		private WeakReference<MLPMailActivity> activityReference;
		private boolean sentMail;
		private int loadNumber;

		public GetMailTask(MLPMailActivity activity, boolean sentMail, int loadNumber) {
			activityReference = new WeakReference<MLPMailActivity>(activity);
			this.sentMail = sentMail;
			this.loadNumber = loadNumber;
		}

		@Override
		protected Map<String, Object> doInBackground(Void... arguments) {
			LolayLog.d(TAG, "GetMailTask.doInBackground", "enter sentMail=%s", sentMail);
			Map<String, Object> result = new HashMap<String, Object>(2);
			// Held through a weak reference so a running task does not keep a closed activity
			// alive; if it is gone, the map stays empty.
			MLPMailActivity activity = activityReference.get();
			if (activity != null) {
				try {
					// Mail pages start at 0.
					result.put(RESPONSE, fetchPage(activity, sentMail, 0));
				} catch (LolayException e) {
					LolayLog.e(TAG, "GetMailTask.doInBackground", "Error retrieving mail", e);
					result.put(EXCEPTION, e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			LolayLog.d(TAG, "GetMailTask.onPostExecute", "enter result=%s", result);
			super.onPostExecute(result);
			MLPMailActivity activity = activityReference.get();
			// If the user switches to the sent box while the inbox loads, loadNumber goes from 1
			// to 2 and the inbox result, tagged 1, is dropped here.
			if (activity == null || activity.loadNumber != loadNumber) {
				LolayLog.d(TAG, "GetMailTask.onPostExecute", "Dropping out of date result");
				return;
			}
			// A map holds either the exception or the response, never both.
			Exception exception = (Exception) result.get(EXCEPTION);
			if (exception != null) {
				activity.handleException(exception);
			} else {
				activity.showFirstPage((MLSMailResponse) result.get(RESPONSE));
			}
		}
	}

	/**
	 * Retrieves the page after the messages already listed and appends it.
	 */
	private static class GetMoreMailTask extends LolayAsyncTask<Integer, Void, Map<String, Object>> {

		private static final String EXCEPTION = "exception";
		private static final String RESPONSE = "response";

		private WeakReference<MLPMailActivity> activityReference;
		private WeakReference<MLPMailListAdapter> adapterReference;
		private boolean sentMail;

		public GetMoreMailTask(MLPMailActivity activity, MLPMailListAdapter adapter, boolean sentMail) {
			activityReference = new WeakReference<MLPMailActivity>(activity);
			adapterReference = new WeakReference<MLPMailListAdapter>(adapter);
			this.sentMail = sentMail;
		}

		@Override
		protected Map<String, Object> doInBackground(Integer... arguments) {
			Map<String, Object> result = new HashMap<String, Object>(2);
			MLPMailActivity activity = activityReference.get();
			if (activity != null && adapterReference.get() != null) {
				// The row count passed by the scroll listener through addTaskAndExecute.
				int numberAlreadyLoaded = arguments[0];
				// Pages start at 0: with 40 loaded and pages of 20, page 2 comes next.
				int nextPage = numberAlreadyLoaded / PAGE_SIZE;
				LolayLog.d(TAG, "GetMoreMailTask.doInBackground", "already loaded %s, retrieving page %s sentMail=%s", numberAlreadyLoaded, nextPage, sentMail);
				try {
					result.put(RESPONSE, fetchPage(activity, sentMail, nextPage));
				} catch (LolayException e) {
					LolayLog.e(TAG, "GetMoreMailTask.doInBackground", "Error retrieving more mail", e);
					result.put(EXCEPTION, e);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Map<String, Object> result) {
			LolayLog.d(TAG, "GetMoreMailTask.onPostExecute", "enter result=%s", result);
			super.onPostExecute(result);
			MLPMailActivity activity = activityReference.get();
			// With the activity gone, nothing is shown and the in-progress flag is left as it is.
			if (activity != null) {
				Exception exception = (Exception) result.get(EXCEPTION);
				MLPMailListAdapter adapter = adapterReference.get();
				// A page for a list that has since been replaced is dropped.
				if (adapter != null && adapter == activity.adapter) {
					if (exception != null) {
						activity.handleException(exception);
					} else {
						MLSMailResponse response = (MLSMailResponse) result.get(RESPONSE);
						List<MLSMailMessage> messages = response.getMessages();
						// An empty page leaves the count and the list unchanged.
						if (!messages.isEmpty()) {
							// The total is refreshed from each non-empty page, so the scroll
							// listener stops once the list reaches it.
							activity.totalMailCount = response.getCount();
							for (MLSMailMessage message : messages) {
								adapter.add(message);
							}
							// Rows are added one at a time and the list is redrawn once
							// afterwards.
							adapter.notifyDataSetChanged();
						}
					}
				}
				// Cleared after success and failure alike, so reaching the bottom again can ask
				// for another page.
				activity.loadingInProgress.set(false);
			}
		}
	}
}
