package com.tortevex.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.subscription.MLSPricePoint;
import com.tortevex.android.manager.subscription.MLSPricingResource;
import com.tortevex.android.manager.subscription.MLSSubscriptionRequest;
import com.tortevex.android.ui.MLPApplication;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.stub.StubServer;

/**
 * Runs the app as a device would, in Robolectric, against the backend stand-in on loopback: the
 * application starts from the manifest, the user grants the permissions it asks for, and screens
 * are reached through the app's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static StubServer server;

	/** The app's background tasks run one after another, as AsyncTask.execute runs them on a device. */
	private static final ExecutorService background = Executors.newSingleThreadExecutor();
	/**
	 * Tasks handed to the executor and not yet finished; settle waits for this to reach 0.
	 */
	private static final AtomicInteger running = new AtomicInteger();

	@BeforeClass
	public static void startServer() {
		// -Dstub.external runs against a stand-in started on its own (README).
		if (!Boolean.getBoolean("stub.external")) server = StubServer.start();
	}

	@Before
	public void grantPermissions() {
		// Granted up front so the app's permission checks pass without prompting.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Replaces Robolectric's AsyncTask executor for every task the app starts during the test.
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			// Counted before the task is queued, so settle never sees 0 while a task is waiting to
			// run.
			running.incrementAndGet();
			background.execute(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		// The splash shows once per process; each test is a fresh launch.
		ReflectionHelpers.setStaticField(MLPMainActivity.class, "splashed", false);
	}

	protected static MLPApplication app() {
		return (MLPApplication) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper, letting background tasks finish, until the condition holds. */
	protected static void await(String what, BooleanSupplier condition) {
		// Fails the test after 20 seconds of real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling on each pass runs what background tasks posted to the main thread, such as
			// onPostExecute.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Lets every task the app has started come back, and the main looper run what they posted. */
	protected static void settle() {
		// Done only when no task is counted and nothing is queued on the main looper.
		await("background tasks", () -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		// A final idle runs anything posted between the last check and now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void advance(Duration duration) {
		// Moves the paused looper's clock forward, running work posted with a delay up to that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/**
	 * Launches the app from its launcher activity (the quick tour already dismissed on an earlier
	 * launch), waits for the bootstrap, and lets the system close the splash.
	 */
	protected static MLPMainActivity launch() {
		// Set first, so launch goes straight to the main screen instead of the tour.
		app().getStoreManager().saveQuickTourDismissed(true);
		// setup drives the activity through create, start and resume.
		MLPMainActivity main = Robolectric.buildActivity(MLPMainActivity.class).setup().get();
		settle();
		// The splash is started for result; taking it from the for-result queue supplies the
		// intent for its result.
		ShadowActivity.IntentForResult splash = shadowOf(main).getNextStartedActivityForResult();
		// The same start is also recorded as a plain started activity; discarding it keeps follow
		// from picking up the splash.
		shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(splash.intent, Activity.RESULT_CANCELED, null);
		settle();
		return main;
	}

	/** Launches the app and logs in through the Home tab's Login title button. */
	protected static MLPMainActivity launchLoggedIn(String email, String password) {
		MLPMainActivity main = launch();
		main.onTitleButton1Clicked(null);
		ActivityController<MLPLoginActivity> login = follow(main, MLPLoginActivity.class);
		type(login.get(), R.id.textUserName, email);
		type(login.get(), R.id.textPassword, password);
		click(login.get(), R.id.btnLogin);
		// The failure message includes the latest toast, which holds the login error text.
		assertNotNull("not logged in: " + toast(), app().getLoginManager().getCurrentLogin());
		return main;
	}

	/** Logs in through the login and profile managers (no screen), as the login screen's task does; returns the member's id. */
	protected static long signIn(String email, String password) throws Exception {
		// Runs on the test thread, outside any AsyncTask, so no settle is needed.
		app().getLoginManager().login(email, password);
		app().getProfileManager().login();
		return app().getProfileManager().getSubjectProfile().getUserId();
	}

	/**
	 * Buys the subscription for the signed-in member as the subscription screen does (subscribe, then the
	 * profile login), with the billing service approving this one payment.
	 */
	protected static void buyPremium() throws Exception {
		MLSPricingResource pricing = app().getSubscriptionManager().pricingResource(MLSPathwayType.Direct);
		// The first price point of the direct pathway is bought.
		MLSPricePoint point = pricing.getPricePoints().get(0);
		MLSSubscriptionRequest request = new MLSSubscriptionRequest(false, point.getId(), MLSPathwayType.Direct, null,
				pricing.getPpgName(), point.getName());
		request.setCcNameOnCard("Pat Payer");
		request.setCcNum("4111111111111111");
		request.setCcExpMonth("12");
		// Two years ahead, so the expiry stays in the future.
		request.setCcExpYear(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
		request.setCcSecurityCode("123");
		request.setCcZip("78701");
		server.setPaymentsApproved(true);
		try {
			app().getSubscriptionManager().subscribe(request);
		} finally {
			// Reset even if subscribing throws, so later payments are declined again.
			server.setPaymentsApproved(false);
		}
		app().getProfileManager().login();
	}

	protected static TabHost tabs(MLPMainActivity main) {
		return main.findViewById(android.R.id.tabhost);
	}

	/** Opens a tab as a touch on its indicator would, and returns its activity. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T tab(MLPMainActivity main, int index) {
		tabs(main).setCurrentTab(index);
		settle();
		// Reads the main activity's private mlam field to reach the activity hosted in the current
		// tab.
		return (T) ((android.app.LocalActivityManager) ReflectionHelpers.getField(main, "mlam")).getCurrentActivity();
	}

	/** Starts the next activity the given one asked for, as the system would, and returns it. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The for-result entry is consumed only when it matches this start, so both queues stay
		// aligned for the next follow.
		ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
		if (forResult != null && forResult.intent.filterEquals(intent)) shadowOf(from).getNextStartedActivityForResult();
		// Fails when a different activity was started than the one expected.
		if (!type.getName().equals(intent.getComponent().getClassName())) fail("started " + intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		settle();
		return controller;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + id, view);
		view.performClick();
		settle();
	}

	/**
	 * Only sets the text; nothing runs, so no settle follows.
	 */
	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
