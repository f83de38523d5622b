/* Stand-in for the outside task library: an AsyncTask that counts itself in the progress manager while it runs. */
package com.lolay.android.task;

import android.os.AsyncTask;

import com.lolay.android.progress.LolayProgressManager;

/**
 * Raises the progress count before running and lowers it again when finished or cancelled. The progress manager is
 * attached by {@link LolayTaskManager}.
 */
public abstract class LolayAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
	private LolayProgressManager progressManager;
	private boolean counted = false;

	protected LolayAsyncTask() {
		super();
	}

	void setProgressManager(LolayProgressManager progressManager) {
		this.progressManager = progressManager;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (progressManager != null && !counted) {
			progressManager.incrementCount();
			counted = true;
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		uncount();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		uncount();
	}

	private void uncount() {
		if (counted) {
			counted = false;
			progressManager.decrementCount();
		}
	}
}
