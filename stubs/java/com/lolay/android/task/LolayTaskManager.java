/* Stand-in for the outside task library's manager: runs tasks per owner so an owner's tasks can be cancelled together. */
package com.lolay.android.task;

import android.os.AsyncTask;

import com.lolay.android.log.LolayLog;
import com.lolay.android.progress.LolayProgressManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Starts tasks on behalf of an owner (an activity or the application) and remembers them until they finish, so
 * {@link #cancelTasks(Object)} can stop an owner's running tasks. Lolay tasks get the shared progress manager.
 */
public class LolayTaskManager {
	private static final String TAG = LolayLog.buildTag(LolayTaskManager.class);

	private final LolayProgressManager progressManager;
	private final Map<Object, List<AsyncTask<?, ?, ?>>> tasksByOwner = new WeakHashMap<Object, List<AsyncTask<?, ?, ?>>>();

	public LolayTaskManager(LolayProgressManager progressManager) {
		this.progressManager = progressManager;
	}

	@SafeVarargs
	public final <Params, Progress, Result> void addTaskAndExecute(Object owner, AsyncTask<Params, Progress, Result> task, Params... params) {
		if (task instanceof LolayAsyncTask) {
			((LolayAsyncTask<Params, Progress, Result>) task).setProgressManager(progressManager);
		}
		synchronized (tasksByOwner) {
			List<AsyncTask<?, ?, ?>> tasks = tasksByOwner.get(owner);
			if (tasks == null) {
				tasks = new ArrayList<AsyncTask<?, ?, ?>>();
				tasksByOwner.put(owner, tasks);
			}
			for (Iterator<AsyncTask<?, ?, ?>> i = tasks.iterator(); i.hasNext();) {
				if (i.next().getStatus() == AsyncTask.Status.FINISHED) {
					i.remove();
				}
			}
			tasks.add(task);
		}
		LolayLog.v(TAG, "addTaskAndExecute", "owner=%s, task=%s", owner, task);
		task.execute(params);
	}

	/**
	 * Cancels the owner's tasks that have not finished yet.
	 */
	public void cancelTasks(Object owner) {
		List<AsyncTask<?, ?, ?>> tasks;
		synchronized (tasksByOwner) {
			tasks = tasksByOwner.remove(owner);
		}
		cancel(tasks);
	}

	public void cancelAllTasks() {
		List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();
		synchronized (tasksByOwner) {
			for (List<AsyncTask<?, ?, ?>> ownerTasks : tasksByOwner.values()) {
				tasks.addAll(ownerTasks);
			}
			tasksByOwner.clear();
		}
		cancel(tasks);
	}

	private void cancel(List<AsyncTask<?, ?, ?>> tasks) {
		if (tasks == null) {
			return;
		}
		for (AsyncTask<?, ?, ?> task : tasks) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				LolayLog.d(TAG, "cancel", "task=%s", task);
				task.cancel(true);
			}
		}
	}
}
