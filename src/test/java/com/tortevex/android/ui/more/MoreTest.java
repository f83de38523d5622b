/*
 * Robolectric tests drive the More tab of the main screen and check where each row leads. Every
 * test launches the main activity, switches to the More tab, taps a row by its visible text with
 * clickRow, then inspects the activity it started (through follow) or the intent wrapped in a
 * chooser (through chosen). Expected values are read at run time from the bootstrap config, the
 * subject profile and the push preferences. Login and logout go through the main activity's title
 * buttons, followed by settle so open screens can react.
 */
package com.tortevex.android.ui.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;

import org.junit.Test;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.bootstrap.MLSConfig;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.MLPWebActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.tortevex.android.ui.widgets.EcoGallery;
import com.urbanairship.push.PushManager;

public class MoreTest extends AppTest {

	private static MLSConfig config() {
		return app().getBootstrapManager().getCurrentConfig();
	}

	@Test
	public void webPagesOpenConfigUrlsWithTitlesAndSpinner() throws IOException {
		MLPMainActivity main = launch();
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		// Each row holds the label to tap, the title the web screen must show, and the config URL
		// it must load; the title need not match the label, as the third row shows.
		Object[][] rows = { { "Terms and Conditions", "Terms and Conditions", config().getTermsUrl() },
				{ "Privacy Policy", "Privacy Policy", config().getPrivacyUrl() },
				{ "About Us", "About MyLife", config().getAboutUrl() } };
		for (Object[] row : rows) {
			clickRow(more, (String) row[0]);
			MLPWebActivity web = follow(main, MLPWebActivity.class).get();
			assertEquals(row[1], text(web, R.id.mlp_title_text));
			WebView view = web.findViewById(R.id.web_view);
			// The shadow WebView only records the URL it was asked to load, so the page itself is
			// checked separately by opening that URL over the network and expecting HTTP 200.
			String url = shadowOf(view).getLastLoadedUrl();
			assertEquals(row[2].toString(), url);
			HttpURLConnection page = (HttpURLConnection) URI.create(url).toURL().openConnection();
			assertEquals(url, 200, page.getResponseCode());

			View spinner = web.findViewById(R.id.mlp_title_progress);
			// The page callbacks are fired by hand on the screen's own WebViewClient:
			// onPageStarted must show the title spinner and onPageFinished must hide it, with
			// settle between so posted UI work runs first.
			WebViewClient client = shadowOf(view).getWebViewClient();
			client.onPageStarted(view, url, null);
			settle();
			assertEquals(View.VISIBLE, spinner.getVisibility());
			client.onPageFinished(view, url);
			settle();
			assertEquals(View.INVISIBLE, spinner.getVisibility());
		}
	}

	@Test
	public void feedbackMailCarriesVersionDeviceMemberAndPushId() {
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		clickRow(more, "Send Us Feedback");
		// chosen takes the started chooser off the queue, so the call after logout sees the
		// chooser from the second tap.
		Intent mail = chosen(main);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { config().getFeedbackEmail() }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		MLSProfile jane = app().getProfileManager().getSubjectProfile();
		// Each line only has to appear somewhere in the body; order is not checked. The version is
		// fixed at 1.0, while model, member and push ID are read at run time.
		for (String line : new String[] { "Version: 1.0", "Model: " + Build.MODEL, "Name: " + jane.getFullName(),
				"User ID: " + jane.getUserId(), "Push ID: " + PushManager.shared().getPreferences().getPushId() }) {
			assertTrue(line + " in " + body, body.contains(line));
		}

		main.onTitleButton2Clicked(null); // Logout
		settle();
		clickRow(more, "Send Us Feedback");
		assertFalse(chosen(main).getStringExtra(Intent.EXTRA_TEXT).contains("User Info"));
	}

	@Test
	public void quickTourIsModalAndVideoTourOpensConfigUrl() {
		MLPMainActivity main = launch();
		// Resets the stored dismissed flag so the checks below do not depend on an earlier
		// dismissal.
		app().getStoreManager().saveQuickTourDismissed(false);
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		clickRow(more, more.getString(R.string.mlp_tour_quick));
		MLPQuickTourActivity tour = follow(main, MLPQuickTourActivity.class).get();
		// Opened from More, the tour keeps the normal title bar, hides the go-to-dashboard button
		// and must hold five gallery pages.
		assertEquals(View.VISIBLE, tour.findViewById(R.id.mlp_title_layout).getVisibility());
		assertEquals(View.GONE, tour.findViewById(R.id.btnGoToDashboard).getVisibility());
		assertEquals(5, ((EcoGallery) tour.findViewById(R.id.gallery)).getAdapter().getCount());

		clickRow(more, "Video Tour");
		// The video tour goes to the system as a VIEW intent inside a chooser, with the config URL
		// as its data.
		Intent video = chosen(main);
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals(config().getVideoTour().toString(), video.getDataString());
	}

	@Test
	public void pushSettingsTurnPushOffAndKeepItAcrossRestarts() {
		MLPMainActivity main = launch();
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		String row = more.getString(R.string.mlp_push_settings);
		clickRow(more, row);
		MLPPushSettingsActivity settings = follow(main, MLPPushSettingsActivity.class).get();
		assertTrue(((RadioButton) settings.findViewById(R.id.enabled)).isChecked());
		click(settings, R.id.disabled);
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		click(settings, R.id.mlp_title_back_button);

		// The next process start runs the application's start-up again over the saved settings.
		app().onCreate();
		// The same More activity is reused after the restart; the reopened settings screen must
		// read the saved choice back, keeping push off until enabled again.
		clickRow(more, row);
		settings = follow(main, MLPPushSettingsActivity.class).get();
		assertTrue(((RadioButton) settings.findViewById(R.id.disabled)).isChecked());
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		click(settings, R.id.enabled);
		assertTrue(PushManager.shared().getPreferences().isPushEnabled());
	}

	@Test
	public void aboutThisAppFollowsLoginAndLogout() {
		MLPMainActivity main = launch();
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		clickRow(more, "About This App");
		MLPAboutActivity about = follow(main, MLPAboutActivity.class).get();
		// With nobody logged in, the version, push ID and push service rows are filled and the
		// user info block is gone.
		assertEquals(app().getAppVersionName(), value(about, R.id.version_layout));
		assertEquals(PushManager.shared().getPreferences().getPushId(), value(about, R.id.push_id_layout));
		assertEquals("Enabled", value(about, R.id.push_services_layout));
		assertEquals(View.GONE, about.findViewById(R.id.user_info_layout).getVisibility());

		// Login starts from the Home tab's first title button; the About screen opened above is
		// not reopened, yet must then show the new member's name and ID.
		tab(main, MLPMainActivity.HOME_INDEX);
		main.onTitleButton1Clicked(null); // Login
		MLPLoginActivity login = follow(main, MLPLoginActivity.class).get();
		type(login, R.id.textUserName, "john.roe@example.com");
		type(login, R.id.textPassword, "johnroe1");
		click(login, R.id.btnLogin);
		MLSProfile john = app().getProfileManager().getSubjectProfile();
		assertEquals(View.VISIBLE, about.findViewById(R.id.user_info_layout).getVisibility());
		assertEquals(john.getFullName(), value(about, R.id.name_layout));
		assertEquals(String.valueOf(john.getUserId()), value(about, R.id.user_id_layout));

		// Logout is the More tab's second title button; after settle the same About screen must
		// hide the user info again.
		tab(main, MLPMainActivity.MORE_INDEX);
		main.onTitleButton2Clicked(null); // Logout
		settle();
		assertEquals(View.GONE, about.findViewById(R.id.user_info_layout).getVisibility());
	}

	@Test
	public void myProfileRowOnlyWhenLoggedIn() {
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		assertEquals(View.VISIBLE, more.findViewById(R.id.my_profile_layout).getVisibility());
		click(more, R.id.my_profile_layout);
		// My Profile is started from the More activity itself, so the start is looked up there
		// rather than on main.
		assertNotNull(follow(more, MLPMyProfileActivity.class).get());

		main.onTitleButton2Clicked(null); // Logout
		settle();
		assertEquals(View.GONE, more.findViewById(R.id.my_profile_layout).getVisibility());
	}

	/** Taps the More row showing this text. */
	private static void clickRow(Activity activity, String text) {
		// FIND_VIEWS_WITH_TEXT matches any text that contains the query, ignoring case, so the
		// list is narrowed to views whose text equals it exactly. A count other than one fails the
		// test, which catches a missing or duplicated row before any click.
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(v -> !text.contentEquals(((TextView) v).getText()));
		assertEquals("rows " + text, 1, found.size());
		found.get(0).performClick();
		settle();
	}

	/** The intent inside the chooser the activity started last. */
	private static Intent chosen(Activity activity) {
		// The next started intent is taken off the activity's queue and must be a chooser; the
		// intent a user would pick from is its EXTRA_INTENT.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/** The value of an About row. */
	private static String value(Activity about, int row) {
		return ((TextView) about.findViewById(row).findViewById(R.id.value_text)).getText().toString();
	}
}
