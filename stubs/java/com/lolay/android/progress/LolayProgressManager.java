/* Stand-in for the outside progress library: counts running work and shows/hides registered views while it runs. */
package com.lolay.android.progress;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.lolay.android.log.LolayLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps a count of work in progress. Managed views get their active visibility while the count is above zero and
 * their inactive visibility otherwise. Views and activities are held weakly; visibility changes run on the UI thread.
 */
public class LolayProgressManager {
	private static final String TAG = LolayLog.buildTag(LolayProgressManager.class);

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<ManagedView> managedViews = new ArrayList<ManagedView>();
	private int count = 0;

	private static class ManagedView {
		final WeakReference<Activity> activity;
		final WeakReference<View> view;
		final int viewId;
		final int activeVisibility;
		final int inactiveVisibility;

		ManagedView(Activity activity, View view, int viewId, int activeVisibility, int inactiveVisibility) {
			this.activity = new WeakReference<Activity>(activity);
			this.view = new WeakReference<View>(view);
			this.viewId = viewId;
			this.activeVisibility = activeVisibility;
			this.inactiveVisibility = inactiveVisibility;
		}

		boolean matches(Activity other, int otherViewId) {
			return activity.get() == other && viewId == otherViewId;
		}

		void apply(boolean active) {
			View v = view.get();
			if (v != null) {
				v.setVisibility(active ? activeVisibility : inactiveVisibility);
			}
		}
	}

	/**
	 * Registers the activity's view and sets its visibility for the current state right away.
	 */
	public void manageVisibilityOnProgressChanged(Activity activity, int viewId, int activeVisibility, int inactiveVisibility) {
		View view = activity.findViewById(viewId);
		if (view == null) {
			LolayLog.d(TAG, "manageVisibilityOnProgressChanged", "no view %d in %s", viewId, activity);
			return;
		}
		ManagedView managed = new ManagedView(activity, view, viewId, activeVisibility, inactiveVisibility);
		boolean active;
		synchronized (this) {
			removeManaged(activity, viewId);
			managedViews.add(managed);
			active = count > 0;
		}
		applyOnUiThread(managed, active);
	}

	public synchronized void unmanageVisibilityOnProgressChanged(Activity activity, int viewId) {
		removeManaged(activity, viewId);
	}

	public void incrementCount() {
		boolean becameActive;
		synchronized (this) {
			count++;
			becameActive = count == 1;
		}
		if (becameActive) {
			updateViews(true);
		}
	}

	/**
	 * Lowers the count, never below zero.
	 */
	public void decrementCount() {
		boolean becameInactive;
		synchronized (this) {
			if (count == 0) {
				return;
			}
			count--;
			becameInactive = count == 0;
		}
		if (becameInactive) {
			updateViews(false);
		}
	}

	private void removeManaged(Activity activity, int viewId) {
		for (Iterator<ManagedView> i = managedViews.iterator(); i.hasNext();) {
			ManagedView managed = i.next();
			if (managed.matches(activity, viewId) || managed.view.get() == null) {
				i.remove();
			}
		}
	}

	private void updateViews(boolean active) {
		List<ManagedView> views;
		synchronized (this) {
			views = new ArrayList<ManagedView>(managedViews);
		}
		for (ManagedView managed : views) {
			applyOnUiThread(managed, active);
		}
	}

	private void applyOnUiThread(final ManagedView managed, final boolean active) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			managed.apply(active);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					managed.apply(active);
				}
			});
		}
	}
}
