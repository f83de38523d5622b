/* Stand-in for the outside base activity: runs tasks through the application's task manager and cancels them on destroy. */
package com.lolay.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import java.net.URI;

/**
 * Base activity. Tasks started here belong to this activity and are cancelled when it is destroyed.
 */
public abstract class LolayBaseActivity extends Activity {

	private LolayBaseApplication getLolayApplication() {
		return (LolayBaseApplication) getApplication();
	}

	/**
	 * Registers the task under this activity with the application's task manager and executes it.
	 */
	@SafeVarargs
	public final <Params, Progress, Result> void addTaskAndExecute(AsyncTask<Params, Progress, Result> task, Params... params) {
		getLolayApplication().getTaskManager().addTaskAndExecute(this, task, params);
	}

	/**
	 * Sets the visibility of the view with the id, if this activity has one.
	 */
	public void viewSetVisibility(int viewId, int visibility) {
		View view = findViewById(viewId);
		if (view != null) {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Chooser intent for viewing the video at the URL.
	 */
	public Intent youTubeIntent(URI url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		return Intent.createChooser(intent, "View on YouTube");
	}

	@Override
	protected void onDestroy() {
		getLolayApplication().getTaskManager().cancelTasks(this);
		super.onDestroy();
	}
}
