/*
 * Covers login and logout through the main activity's title buttons and the login screen, against
 * the server the shared base provides. Each test launches the app, acts as the user, and checks
 * three places that must agree: the login manager's current login, the login the store manager
 * keeps, and what the tabs and title bar show. A restart is replayed by clearing the splash flag
 * and launching again. The token test shortens the server's token lifetime, and the @After method
 * puts it back.
 */
package com.tortevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSLogin;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;

public class LoginTest extends AppTest {

	/**
	 * This member is expected to exist on the server already with this password, since no test
	 * here registers her.
	 */
	private static final String EMAIL = "jane.doe@example.com";
	private static final String PASSWORD = "janedoe1";

	@After
	public void resetTokenLifetime() {
		// Restores the lifetime the token test shortens, so that a failure there does not leave
		// one-second tokens for later tests; it is skipped when no server was set up.
		if (server != null) server.setTokenLifetimeSeconds(3600);
	}

	@Test
	public void loginShowsTheMemberOnEveryTabAndSurvivesARestart() {
		MLPMainActivity main = launch();
		// Logged out, the More tab hides its profile entry.
		Activity more = tab(main, MLPMainActivity.MORE_INDEX);
		assertEquals(View.GONE, more.findViewById(R.id.my_profile_layout).getVisibility());
		tab(main, MLPMainActivity.HOME_INDEX);
		// On Home both title buttons show while logged out.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mlp_title_button1_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mlp_title_button2_layout).getVisibility());

		click(main, R.id.mlp_title_button1);
		ActivityController<MLPLoginActivity> login = follow(main, MLPLoginActivity.class);
		View button = login.get().findViewById(R.id.btnLogin);
		type(login.get(), R.id.textUserName, EMAIL);
		// The login button stays disabled until both fields have text.
		assertFalse(button.isEnabled());
		type(login.get(), R.id.textPassword, PASSWORD);
		assertTrue(button.isEnabled());
		click(login.get(), R.id.btnLogin);

		// Success shows in three ways: the screen finishing, RESULT_OK for the caller, and a Login
		// broadcast.
		assertTrue(login.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "Login".equals(i.getAction())));
		assertMemberShown(main);
		assertEquals(View.VISIBLE, more.findViewById(R.id.my_profile_layout).getVisibility());

		// The login is stored: a restarted app, whose login manager starts empty, finds it.
		MLSLoginManager logins = app().getLoginManager();
		// The store keeps the same access token that the login manager holds in memory.
		assertEquals(logins.getCurrentLogin().getAccessToken(), app().getStoreManager().getLogin().getAccessToken());
		// Emptying the in-memory login plays a restarted process, so the launch below can only
		// find the member through the stored login.
		logins.setCurrentLoginValue(null);
		assertMemberShown(restart());
	}

	@Test
	public void wrongPasswordShowsInvalidCredentialsAndStaysLoggedOut() {
		MLPMainActivity main = launch();
		click(main, R.id.mlp_title_button1);
		ActivityController<MLPLoginActivity> login = follow(main, MLPLoginActivity.class);
		type(login.get(), R.id.textUserName, EMAIL);
		type(login.get(), R.id.textPassword, "not-her-password");
		click(login.get(), R.id.btnLogin);

		// A rejected password leaves the screen open with its toast and keeps nothing in memory or
		// in the store.
		assertEquals("Login Failed:\nThe email or password you entered is not correct.", toast());
		assertFalse(login.get().isFinishing());
		assertNull(app().getLoginManager().getCurrentLogin());
		assertNull(app().getStoreManager().getLogin());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mlp_title_button1_layout).getVisibility());
	}

	@Test
	public void tokensAreRefreshedWhenExpiredOrRejectedAndAFailedRefreshLogsOut() throws InterruptedException {
		// One-second tokens for the login that follows, so that it expires during the sleep below.
		server.setTokenLifetimeSeconds(1);
		launchLoggedIn(EMAIL, PASSWORD);
		// Back to an hour, so the tokens issued by the refreshes below do not run out in turn.
		server.setTokenLifetimeSeconds(3600);
		MLSLogin old = app().getLoginManager().getCurrentLogin();
		// 1.5 seconds is past the one-second lifetime.
		Thread.sleep(1500);

		// The app comes back after the token ran out: it is refreshed before the profile is loaded.
		ShadowToast.reset();
		// Toasts are cleared just before this restart, so the later count covers only the
		// refreshes that follow.
		assertMemberShown(restart());
		MLSLogin fresh = app().getLoginManager().getCurrentLogin();
		assertNotEquals(old.getAccessToken(), fresh.getAccessToken());
		assertFalse(fresh.expired());
		assertEquals(fresh.getAccessToken(), app().getStoreManager().getLogin().getAccessToken());

		// A token the server has dropped while the app counts it valid: the 401 brings one refresh and a retry.
		app().getLoginManager().setCurrentLogin(new MLSLogin(old.getAccessToken(), 3600, fresh.getRefreshToken()));
		// The refresh token set here is the fresh one and still unused, so the refresh that the
		// 401 brings can succeed.
		assertMemberShown(restart());
		assertNotEquals(old.getAccessToken(), app().getLoginManager().getCurrentLogin().getAccessToken());
		// Neither the refresh nor the retry shows the user anything.
		assertEquals(0, ShadowToast.shownToastCount());

		// An expired login whose refresh token was already spent cannot be refreshed: the app logs out.
		app().getLoginManager().setCurrentLogin(new MLSLogin(old.getAccessToken(), -1, old.getRefreshToken()));
		// A lifetime of -1 makes the login count as expired at once, and old's refresh token was
		// already used by the first refresh, so the server refuses it.
		restart();
		// The failed refresh clears the login in memory and in the store and drops the profile.
		assertNull(app().getLoginManager().getCurrentLogin());
		assertNull(app().getStoreManager().getLogin());
		assertNull(app().getProfileManager().getSubjectProfile());
		assertEquals("Not Logged In:\nYou need to log in to do this.", toast());
	}

	@Test
	public void logoutClearsEverythingAndTheTabsReturnToLoggedOut() {
		MLPMainActivity main = launchLoggedIn(EMAIL, PASSWORD);
		Activity more = tab(main, MLPMainActivity.MORE_INDEX);
		assertEquals(View.VISIBLE, more.findViewById(R.id.my_profile_layout).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.mlp_title_button2_layout).getVisibility());
		// Logged in, the second title button reads Logout, which the click below relies on.
		assertEquals("Logout", ((TextView) main.findViewById(R.id.mlp_title_button2)).getText().toString());

		click(main, R.id.mlp_title_button2);

		assertNull(app().getLoginManager().getCurrentLogin());
		assertNull(app().getStoreManager().getLogin());
		assertNull(app().getProfileManager().getSubjectProfile());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "Logout".equals(i.getAction())));
		assertEquals(View.GONE, more.findViewById(R.id.my_profile_layout).getVisibility());
		// After logout the main activity goes back to the Home tab.
		assertEquals(MLPMainActivity.HOME_INDEX, tabs(main).getCurrentTab());
		Activity home = tab(main, MLPMainActivity.HOME_INDEX);
		assertNull(home.findViewById(R.id.layout_mlp_profile));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mlp_title_button1_layout).getVisibility());
	}

	@Test
	public void forgotPasswordLinkOpensTheConfiguredPasswordPage() {
		MLPMainActivity main = launch();
		click(main, R.id.mlp_title_button1);
		ActivityController<MLPLoginActivity> login = follow(main, MLPLoginActivity.class);
		TextView link = login.get().findViewById(R.id.tv_forgot_password);
		assertEquals(View.VISIBLE, link.getVisibility());
		// The forgot-password text must carry exactly one clickable span; calling its onClick
		// plays a tap on it.
		ClickableSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
		assertEquals(1, spans.length);

		spans[0].onClick(link);

		Intent browser = shadowOf(login.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The page address is built from the app's base URL plus a fixed path.
		assertEquals(app().getMlpBaseUrl() + "/pages/password", browser.getDataString());
	}

	/** Starts the app again (the splash shows once per process, as for a fresh one). */
	private static MLPMainActivity restart() {
		// Clears the private static flag by reflection; otherwise it would stay set for the whole
		// test process.
		ReflectionHelpers.setStaticField(MLPMainActivity.class, "splashed", false);
		return launch();
	}

	/** The Home tab shows Jane's profile summary and the title has no Login / Registration buttons. */
	private static void assertMemberShown(MLPMainActivity main) {
		Activity home = tab(main, MLPMainActivity.HOME_INDEX);
		assertNotNull("home shows no profile", home.findViewById(R.id.layout_mlp_profile));
		// The age depends on today's date, so only the prefix is checked, and the full text is the
		// failure message; the member-since line is checked by its pattern for the same reason.
		assertTrue(text(home, R.id.tvNameAge), text(home, R.id.tvNameAge).startsWith("Jane Doe, "));
		assertEquals("Location: Austin, TX", text(home, R.id.tvLocationLabel));
		assertTrue(text(home, R.id.tvMemberSinceLabel), text(home, R.id.tvMemberSinceLabel).matches("Member Since: \\d+/\\d+/\\d{4}"));
		// Once a member is logged in, both title buttons are hidden on Home.
		assertEquals(View.GONE, main.findViewById(R.id.mlp_title_button1_layout).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.mlp_title_button2_layout).getVisibility());
	}
}
