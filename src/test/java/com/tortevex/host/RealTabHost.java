/*
 * Installs empty shadows for TabHost and TabHost.TabSpec, plus a LocalActivityManager shadow that
 * builds each tab's activity with a Robolectric ActivityController. startActivity creates one
 * activity per tab id, stores it in the order the tabs are created and makes it current. The
 * dispatch methods then move every stored activity through resume, pause, stop and destroy along
 * with the host, and resumed lets a tab created later catch up.
 */
package com.tortevex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tab specs without starting their activities. This empty
 * shadow replaces it, so the platform's TabHost runs and hosts the tab activities through the
 * LocalActivityManager, which the shadow below plays with Robolectric's activity controllers.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	/** The same for the tab spec, so its indicator and content strategies are the platform's. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Embedded activities, each with the hosting activity as its parent, following its lifecycle. */
	@Implements(LocalActivityManager.class)
	public static class EmbeddedActivities {
		private Activity parent;
		/**
		 * A LinkedHashMap keeps the order the tabs were created in, which the dispatch loops
		 * follow.
		 */
		private final Map<String, ActivityController<? extends Activity>> controllers = new LinkedHashMap<>();
		private String currentId;
		/**
		 * Set and cleared by dispatchResume and dispatchPause, so a tab first started while the
		 * host is resumed is resumed at once.
		 */
		private boolean resumed;

		@Implementation
		protected void __constructor__(Activity parent, boolean singleMode) {
			this.parent = parent;
		}

		@Implementation
		public Window startActivity(String id, Intent intent) {
			// A second start with the same id only makes that tab current: the intent is then
			// ignored and no new activity is built.
			ActivityController<? extends Activity> controller = controllers.get(id);
			if (controller == null) {
				try {
					// The intent needs an explicit component whose class has a no-argument
					// constructor. Otherwise the reflection error is rethrown as
					// IllegalStateException.
					Activity activity = (Activity) Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
					controller = ActivityController.of(activity, intent);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// The parent is set before create, so the tab activity can use getParent in
				// onCreate.
				shadowOf(controller.get()).setParent(parent);
				controllers.put(id, controller);
				controller.create().start().postCreate(null);
				if (resumed) controller.resume();
			}
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		public Activity getCurrentActivity() {
			return getActivity(currentId);
		}

		@Implementation
		public String getCurrentId() {
			return currentId;
		}

		@Implementation
		public Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = id == null ? null : controllers.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		public void dispatchCreate(android.os.Bundle state) {
		}

		@Implementation
		public void dispatchResume() {
			resumed = true;
			for (ActivityController<? extends Activity> c : controllers.values()) c.resume();
		}

		@Implementation
		public void dispatchPause(boolean finishing) {
			resumed = false;
			for (ActivityController<? extends Activity> c : controllers.values()) c.pause();
		}

		@Implementation
		public void dispatchStop() {
			for (ActivityController<? extends Activity> c : controllers.values()) c.stop();
		}

		@Implementation
		public void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> c : controllers.values()) c.destroy();
			// Clearing the map lets a later startActivity build fresh activities instead of
			// reusing destroyed ones.
			controllers.clear();
		}
	}
}
