package com.tortevex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.tortevex.android.ui.widgets.EcoGallery;
import com.tortevex.host.SubActivityClosings;
import com.tortevex.stub.StubServer;

public class BootstrapTest extends AppTest {

	/**
	 * The code that SubActivityClosings records when the splash is closed.
	 */
	private static final int SPLASH = 12;

	@Before
	public void clearClosings() {
		// Static, so it is cleared before each test to see only that test's closings.
		SubActivityClosings.codes.clear();
	}

	@After
	public void resetVersions() {
		// Minimum 1 and current equal to the app's version, so the next test sees no upgrade
		// prompt.
		if (server != null) server.setConfigVersions(1, app().getAppVersion());
	}

	private static void announceVersions(int minimum, int current) {
		Assume.assumeTrue("needs the in-process stand-in", server != null);
		server.setConfigVersions(minimum, current);
	}

	private static long configs() {
		// Counts every Config broadcast sent so far in the test.
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> "Config".equals(i.getAction())).count();
	}

	private static URI page(String name) {
		return URI.create(app().getMlpBaseUrl() + "/pages/" + name);
	}

	@Test
	public void bootstrapKeepsConfigClosesSplashAndRunsAgainOnLoginAndLogout() {
		MLPMainActivity main = launch();
		// The Config broadcast closed the splash before its timer ran.
		assertEquals(List.of(SPLASH), SubActivityClosings.codes);
		MLSConfig config = app().getBootstrapManager().getCurrentConfig();
		assertEquals(page("terms"), config.getTermsUrl());
		assertEquals(10, config.getSearchReasons().size());
		assertEquals(page("terms"), app().getStoreManager().getConfig().getTermsUrl());

		// The login screen's forgot-password link comes from the config.
		main.onTitleButton1Clicked(null);
		ActivityController<MLPLoginActivity> login = follow(main, MLPLoginActivity.class);
		TextView forgot = login.get().findViewById(R.id.tv_forgot_password);
		assertEquals(View.VISIBLE, forgot.getVisibility());
		((Spanned) forgot.getText()).getSpans(0, forgot.length(), ClickableSpan.class)[0].onClick(forgot);
		assertEquals(page("password").toString(), shadowOf(login.get()).getNextStartedActivity().getDataString());

		// Baseline, so the counts below measure only broadcasts caused by login and logout.
		long before = configs();
		type(login.get(), R.id.textUserName, "jane.doe@example.com");
		type(login.get(), R.id.textPassword, "janedoe1");
		click(login.get(), R.id.btnLogin);
		settle();
		assertNotNull(app().getLoginManager().getCurrentLogin());
		// Logging in ran the bootstrap once more.
		assertEquals(before + 1, configs());

		tab(main, MLPMainActivity.MORE_INDEX);
		// On the More tab, the second title button logs out, which ran the bootstrap again.
		main.onTitleButton2Clicked(null);
		settle();
		assertEquals(before + 2, configs());
	}

	@Test
	public void quickTourFromHomeIsModal() {
		MLPMainActivity main = launch();
		// Cleared after launch, so the tour is shown from Home rather than on start-up.
		app().getStoreManager().saveQuickTourDismissed(false);
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		clickText(home, home.getString(R.string.mlp_tour_quick));
		MLPQuickTourActivity tour = follow(main, MLPQuickTourActivity.class).get();
		assertEquals(View.VISIBLE, tour.findViewById(R.id.mlp_title_layout).getVisibility());
		assertEquals(View.GONE, tour.findViewById(R.id.btnGoToDashboard).getVisibility());
		// The tour gallery has five pages.
		assertEquals(5, ((EcoGallery) tour.findViewById(R.id.gallery)).getAdapter().getCount());
		click(tour, R.id.mlp_title_back_button);
		assertTrue(tour.isFinishing());
	}

	@Test
	public void upgradeRequiredStaysAndOpensStore() {
		// A minimum above the app's own version makes the upgrade required.
		announceVersions(app().getAppVersion() + 1, app().getAppVersion() + 1);
		MLPMainActivity main = launch();
		tab(main, MLPMainActivity.MORE_INDEX);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("must upgrade"));

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
		// Opening the store leaves the required prompt on screen.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void upgradeSuggestedUntilRemindMeLater() {
		// A current version above the app's own with minimum 1 only suggests the upgrade.
		announceVersions(1, app().getAppVersion() + 1);
		MLPMainActivity main = launch();
		tab(main, MLPMainActivity.MORE_INDEX);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertTrue(shadowOf(dialog).getMessage().toString().contains("newer version"));

		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(dialog.isShowing());
		long remindAt = app().getStoreManager().getUpgradeRemindMeLaterDate().getTime();
		// Remind-me-later sets a date more than 23 hours ahead.
		assertTrue(remindAt > System.currentTimeMillis() + Duration.ofHours(23).toMillis());

		// The next screen resumed before that date asks no more.
		tab(main, MLPMainActivity.SEARCH_INDEX);
		// No new dialog was built; the dismissed one is still the latest.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void errorToastShowsTitleAndDescriptionOfItsCode() {
		MLPMainActivity main = launch();
		main.onTitleButton1Clicked(null);
		MLPLoginActivity login = follow(main, MLPLoginActivity.class).get();
		type(login, R.id.textUserName, "jane.doe@example.com");
		type(login, R.id.textPassword, "not-her-password");
		click(login, R.id.btnLogin);
		// The toast joins the code's title and description with a newline.
		assertEquals("Login Failed:\nThe email or password you entered is not correct.", toast());
	}

	@Test
	public void startsWithoutBackendOnSavedConfig() {
		Assume.assumeFalse("needs the in-process stand-in", Boolean.getBoolean("stub.external"));
		launch();
		advance(Duration.ofSeconds(10));
		StubServer.stop();
		try {
			// The next launch is a new process: its bootstrap manager has no config in memory yet.
			ReflectionHelpers.setField(app(), "bootstrapManager", null);
			ReflectionHelpers.setStaticField(MLPMainActivity.class, "splashed", false);
			SubActivityClosings.codes.clear();
			MLPMainActivity main = Robolectric.buildActivity(MLPMainActivity.class).setup().get();
			settle();
			// The bootstrap failed, so no Config broadcast closed the splash.
			assertTrue(SubActivityClosings.codes.isEmpty());
			assertTrue(ShadowLog.getLogsForTag("MLPApplication").stream()
					.anyMatch(l -> l.msg.contains("Error bootstrap application")));
			// Ten more seconds let the splash close without a Config broadcast.
			advance(Duration.ofSeconds(10));
			assertEquals(List.of(SPLASH), SubActivityClosings.codes);

			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			// The config now comes from what the first launch saved.
			assertEquals(page("terms"), app().getBootstrapManager().getCurrentConfig().getTermsUrl());
			assertNotNull(tab(main, MLPMainActivity.MORE_INDEX));
		} finally {
			// Restarted even on failure, so later tests have a server.
			server = StubServer.start();
		}
	}

	private static void clickText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Collects every view whose text matches; the first one found is clicked.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		assertFalse("no view " + text, found.isEmpty());
		found.get(0).performClick();
		settle();
	}
}
