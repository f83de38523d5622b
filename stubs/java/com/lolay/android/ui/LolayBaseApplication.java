/* Stand-in for the outside base application: lazily builds the app-wide tracker, error, progress and task managers. */
package com.lolay.android.ui;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.log.LolayLog;
import com.lolay.android.progress.LolayProgressManager;
import com.lolay.android.task.LolayTaskManager;
import com.lolay.android.tracker.LolayTracker;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base application holding the shared managers. Each is created on first use under the one init lock, which
 * subclasses use for their own lazily created members too.
 */
public abstract class LolayBaseApplication extends Application {
	private static final String TAG = LolayLog.buildTag(LolayBaseApplication.class);

	private final Lock initLock = new ReentrantLock();
	private volatile LolayTracker tracker;
	private volatile LolayErrorManager errorManager;
	private volatile LolayProgressManager progressManager;
	private volatile LolayTaskManager taskManager;

	protected abstract LolayTracker buildTracker();

	protected abstract LolayErrorManager buildErrorManager();

	/**
	 * Cancels every task still running before the application goes away.
	 */
	@Override
	public void onTerminate() {
		if (taskManager != null) {
			taskManager.cancelAllTasks();
		}
		super.onTerminate();
	}

	protected Lock getInitLock() {
		return initLock;
	}

	public LolayTracker getTracker() {
		if (tracker == null) {
			initLock.lock();
			try {
				if (tracker == null) {
					tracker = buildTracker();
					LolayLog.i(TAG, "getTracker", "Tracker Initialized");
				}
			} finally {
				initLock.unlock();
			}
		}
		return tracker;
	}

	public LolayErrorManager getErrorManager() {
		if (errorManager == null) {
			initLock.lock();
			try {
				if (errorManager == null) {
					errorManager = buildErrorManager();
					LolayLog.i(TAG, "getErrorManager", "Error Manager Initialized");
				}
			} finally {
				initLock.unlock();
			}
		}
		return errorManager;
	}

	public LolayProgressManager getProgressManager() {
		if (progressManager == null) {
			initLock.lock();
			try {
				if (progressManager == null) {
					progressManager = new LolayProgressManager();
					LolayLog.i(TAG, "getProgressManager", "Progress Manager Initialized");
				}
			} finally {
				initLock.unlock();
			}
		}
		return progressManager;
	}

	public LolayTaskManager getTaskManager() {
		if (taskManager == null) {
			initLock.lock();
			try {
				if (taskManager == null) {
					taskManager = new LolayTaskManager(getProgressManager());
					LolayLog.i(TAG, "getTaskManager", "Task Manager Initialized");
				}
			} finally {
				initLock.unlock();
			}
		}
		return taskManager;
	}

	/**
	 * Inflates the layout without a parent.
	 */
	public View getLayoutById(int layoutId) {
		return LayoutInflater.from(this).inflate(layoutId, null, false);
	}

	/**
	 * Whether this code runs in the process with the given name.
	 */
	protected boolean isProcess(String processName) {
		return processName != null && processName.equals(Application.getProcessName());
	}
}
