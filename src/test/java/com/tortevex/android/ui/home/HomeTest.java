/*
 * Checks the Home tab against members set up through the app's own managers: a member's summary,
 * the two badge counts, the premium buttons, and where each Home entry leads for a visitor and for
 * a premium member. Setup signs in as each member in turn and ends signed out, so the launch that
 * follows reads only the state left on the server and in the store. The static helpers at the end
 * are public and build members, check started activities and press views that have no id.
 */
package com.tortevex.android.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.tortevex.android.ui.wsfy.MLPWsfyActivity;

public class HomeTest extends AppTest {

	public static final String PASSWORD = "secret12";
	/**
	 * Every member registered here shares this birthdate, so the age shown on Home can be computed
	 * from it.
	 */
	private static final LocalDate BIRTH = LocalDate.of(1990, 3, 15);

	@Test
	public void homeShowsTheMemberSummaryAndCounts() throws Exception {
		// Ann saves a search that Cy, joining later, matches; Bo (premium) searches for Ann and views her.
		String last = unique();
		String ann = register("Ann", last);
		long annId = signIn(ann, PASSWORD);
		// Ann, signed in, searches for a last name that no member has yet; the badge later counts
		// Cy, who is registered under that name afterwards.
		app().getSearchManager().searchWithRequest(new MLSSearchRequest(null, "Kin" + last, null, null, null, null), 1, 15);
		register("Cy", "Kin" + last);
		// Bo stays signed in after the upgrade, so the search and the profile view that follow
		// count as a premium member's and are credited to Ann.
		premium(register("Bo", unique()));
		app().getSearchManager().searchWithRequest(new MLSSearchRequest("Ann", last, null, null, null, null), 1, 15);
		app().getProfileManager().objectProfile(annId, MLSProfileType.MyLife);
		signOut();

		MLPMainActivity main = launchLoggedIn(ann, PASSWORD);
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		// The age is the number of whole years from BIRTH to today, so it stays one lower until
		// this year's birthday has passed.
		assertEquals("Ann " + last + ", " + Period.between(BIRTH, LocalDate.now()).getYears(), text(home, R.id.tvNameAge));
		assertEquals("Location: Phoenix, AZ", text(home, R.id.tvLocationLabel));
		// Ann registered during this test, so her member-since date is today's.
		assertEquals("Member Since: " + MLPUtility.formatMdYYYY(new Date()), text(home, R.id.tvMemberSinceLabel));
		// Name, gender, birthdate and location: 40; no home town, photo or network.
		assertEquals("Your profile is 40% complete", text(home, R.id.tvPercentComplete));
		// One search for her plus one view of her profile; one new result of her saved search.
		assertEquals("2", text(home, R.id.btn_wsfy_badge));
		assertEquals("1", text(home, R.id.btn_find_anyone_badge));
		// The view count is kept for the next start, as the search count is.
		assertEquals(1, app().getStoreManager().getWvypCount());
		// Ann has no premium, so Upgrade is shown and the premium-member marker is hidden.
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnUpgrade).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.btnPremiumMember).getVisibility());

		click(home, R.id.btn_wsfy_badge);
		// Without premium, the badge opens the subscription screen with request code 7 instead of
		// the list behind it.
		assertStarted(main, MLPSubscriptionActivity.class, 7);
		click(home, R.id.btnUpgrade);
		assertStarted(main, MLPSubscriptionActivity.class, 8);
		click(home, R.id.mlp_profile_completion_layout);
		assertStarted(main, MLPMyProfileActivity.class, 6);
	}

	@Test
	public void homeButtonsLeadWhereLoginAndPremiumSend() throws Exception {
		String bo = premium(register("Bo", unique()));
		signOut();
		MLPMainActivity main = launch();
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		// Logged out, Home has no profile summary in its views at all, not just a hidden one.
		assertNull(home.findViewById(R.id.layout_mlp_profile));
		clickText(home, "Find Anyone");
		// Find Anyone switches tabs inside the main activity and starts no activity.
		assertEquals(MLPMainActivity.SEARCH_INDEX, tabs(main).getCurrentTab());
		// Returns to the Home tab before the next click, since the last click left another tab
		// current.
		home = tab(main, MLPMainActivity.HOME_INDEX);
		clickText(home, home.getString(R.string.mlp_social_header));
		assertEquals(MLPMainActivity.SOCIAL_INDEX, tabs(main).getCurrentTab());
		home = tab(main, MLPMainActivity.HOME_INDEX);
		clickText(home, home.getString(R.string.wsfy_title_subject));
		// For a visitor this entry asks for registration first, with request code 3.
		assertStarted(main, MLPRegistrationActivity.class, 3);
		clickText(home, home.getString(R.string.mlp_tour_quick));
		assertTrue(assertStarted(main, MLPQuickTourActivity.class, 4).getBooleanExtra("IsModal", false));
		clickText(home, "Video Tour");
		// The video tour is started for a result with request code 5; the viewing intent travels
		// inside it as EXTRA_INTENT, and its data must be the config's video tour address.
		ShadowActivity.IntentForResult video = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(5, video.requestCode);
		Intent view = video.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app().getBootstrapManager().getCurrentConfig().getVideoTour().toString(), view.getDataString());

		// Logged in as a premium member, in the same app.
		main.onTitleButton1Clicked(null);
		MLPLoginActivity login = follow(main, MLPLoginActivity.class).get();
		type(login, R.id.textUserName, bo);
		type(login, R.id.textPassword, PASSWORD);
		click(login, R.id.btnLogin);
		// The Home instance fetched before the login updates in place, without a relaunch.
		assertEquals(View.GONE, home.findViewById(R.id.btnUpgrade).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.btnPremiumMember).getVisibility());
		clickText(home, home.getString(R.string.wsfy_title_subject));
		// For a premium member the same entry opens its list directly, with request code 20.
		assertStarted(main, MLPWsfyActivity.class, 20);
	}

	// Helpers: members set up through the app's own managers, and touches on views without an id.

	public static String unique() {
		// Base 36 keeps the suffix short, for example a nano time of 36 gives "T10", and the value
		// changes from run to run, so names and e-mails do not meet members left by earlier runs.
		return "T" + Long.toString(System.nanoTime(), 36);
	}

	/** Registers a member born on BIRTH at a Phoenix zip code; returns the e-mail. */
	public static String register(String first, String last) throws Exception {
		// Lower-casing folds the capitalised first name and the leading T of the suffix into one
		// all-lower-case address.
		String email = (first + "." + last + "@example.com").toLowerCase();
		// Noon in the system zone keeps the same calendar day when the Date is read back in any
		// zone up to twelve hours away.
		Date birth = Date.from(BIRTH.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
		app().getLoginManager().registration(email, PASSWORD, first, last, MLSPathwayType.Direct, "85001", false, birth, null, null, null);
		return email;
	}

	/**
	 * Clears the in-memory login and profile as well as the stored state, so the next launch
	 * starts logged out.
	 */
	private static void signOut() {
		app().getLoginManager().logout();
		app().getProfileManager().logout();
		app().getStoreManager().reset();
	}

	/** Signs the member in and buys the premium subscription, the billing service approving the card. */
	private static String premium(String email) throws Exception {
		signIn(email, PASSWORD);
		buyPremium();
		return email;
	}

	/** Checks the activity the app asked for, with its request code, and returns its intent. */
	public static Intent assertStarted(Activity from, Class<? extends Activity> type, int requestCode) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started", started);
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		// The same start is also recorded in the plain started-activity queue; taking it from
		// there too keeps both queues in step for later checks.
		shadowOf(from).getNextStartedActivity();
		return started.intent;
	}

	/** Clicks the view showing this text, as a touch on it would. */
	public static void clickText(Activity activity, String label) {
		// The search starts at the decor view, so views anywhere in the window are found, not only
		// those in the content.
		View view = find(activity.getWindow().getDecorView(), label);
		assertNotNull("no view " + label, view);
		// performClick calls the listener directly, which is how a view with no id is pressed;
		// settle then lets the work the click started finish.
		view.performClick();
		settle();
	}

	private static View find(View view, String label) {
		// contentEquals compares the String with any CharSequence, so styled text matches by its
		// characters; the search is depth-first and returns the first match in child order.
		if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), label);
			if (found != null) return found;
		}
		return null;
	}
}
