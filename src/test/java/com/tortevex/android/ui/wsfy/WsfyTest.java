/*
 * Checks the WSFY and WVYP lists against the searches and profile views the server logs: the
 * counts on Home, on the own profile and in the subscription teaser, each member's own lists, the
 * lists for another member, paging on scroll, and the registration and premium gates.
 * PeopleTestBase's register creates a member, and when given criteria that member searches for the
 * named person, which the counts below bear out. Members get unique last names so that only this
 * test's searches and views are counted. Every test signs the helper accounts out before launching
 * as the member being checked.
 */
package com.tortevex.android.ui.wsfy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;
import com.tortevex.android.ui.search.MLPSearchResultsActivity;
import com.tortevex.android.ui.search.PeopleTestBase;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;

public class WsfyTest extends PeopleTestBase {

	/** A premium viewer opens the member's profile (the stand-in logs the view). */
	private static void viewProfile(long member) throws Exception {
		// Because the helper signs in and out on its own, the caller must be logged out first, and
		// afterwards it has to launch or log in again.
		signIn(register("Vic", unique("View"), null), PASSWORD);
		buyPremium();
		app().getProfileManager().objectProfile(member, MLSProfileType.MyLife);
		logout();
	}

	@Test
	public void whoViewedYourProfileAndWhoViewedAnotherMember() throws Exception {
		String last = unique("Tam");
		String member = register("Tam", last, null);
		long self = signIn(member, PASSWORD);
		// Logged out so that viewProfile can sign in its own viewer.
		logout();
		viewProfile(self);
		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		buyPremium();
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		home.wsfyPressed(null);
		MLPWsfyActivity wsfy = follow(home, MLPWsfyActivity.class).get();

		// The WVYP tab's title carries the number of logged views, here the single view from
		// viewProfile.
		click(wsfy, R.id.btn_wvyp);
		assertEquals("Who Viewed Your Profile (1)", text(wsfy, R.id.btn_wvyp));
		assertEquals(1, rows(wsfy, R.id.lv_wvyp));
		assertTrue(row(wsfy, R.id.lv_wvyp, 0).startsWith("Vic "));
		clickRow(wsfy, R.id.lv_wvyp, 0);
		MLPObjectProfileActivity viewer = follow(wsfy, MLPObjectProfileActivity.class).get();

		// The member's own view of the viewer is now in the viewer's list.
		viewer.wvypRowPressed(null);
		MLPWsfyActivity viewers = follow(viewer, MLPWsfyActivity.class).get();
		assertTrue(text(viewers, R.id.btn_wvyp).startsWith("Who Viewed Vic "));
		assertTrue(text(viewers, R.id.btn_wvyp).endsWith(" (1)"));
		// A row is the first and last name and the age, then the city and state on a second line.
		assertEquals("Tam " + last + ", " + AGE + "\nAustin, TX", row(viewers, R.id.lv_wvyp, 0));
	}

	@Test
	public void whoSearchedForYouPagesOnScrollAndWhoSearchedForAnotherMember() throws Exception {
		String last = unique("Tam");
		String member = register("Tam", last, null);
		// Sixteen searchers with first-name suffixes a to p, registered in that order.
		for (int i = 0; i < 16; i++) {
			register("Sue" + (char) ('a' + i), unique("Seek"), criteria("Tam", last));
		}
		String otherLast = unique("Xena");
		register("Xena", otherLast, null);
		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		buyPremium();
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		home.wsfyPressed(null);
		MLPWsfyActivity wsfy = follow(home, MLPWsfyActivity.class).get();

		assertEquals("Who's Searching for You (16)", text(wsfy, R.id.btn_wsfy));
		// The title counts all 16 searchers, but only 15 rows are loaded until the list is
		// scrolled to its end.
		assertEquals(15, rows(wsfy, R.id.lv_wsfy));
		// Newest searcher first.
		assertTrue(row(wsfy, R.id.lv_wsfy, 0).startsWith("Suep "));
		scrollToEnd(wsfy, R.id.lv_wsfy);
		assertEquals(16, rows(wsfy, R.id.lv_wsfy));
		// The oldest searcher comes last: i = 0 gave the suffix a, while i = 15 ('a' + 15 = 'p')
		// comes first.
		assertTrue(row(wsfy, R.id.lv_wsfy, 15).startsWith("Suea "));

		MLPSearchResultsActivity results = search(main, "Xena", otherLast).get();
		// Row 1 is the match that is opened, as in the subscription test's search results.
		clickRow(results, R.id.lvSearchResults, 1);
		MLPObjectProfileActivity xena = follow(results, MLPObjectProfileActivity.class).get();
		xena.wsfyRowPressed(null);
		MLPWsfyActivity searchers = follow(xena, MLPWsfyActivity.class).get();
		assertEquals("Who's Searching for Xena " + otherLast + " (1)", text(searchers, R.id.btn_wsfy));
		assertTrue(row(searchers, R.id.lv_wsfy, 0).startsWith("Tam " + last));
	}

	@Test
	public void countsOnHomeAndTheSubscriptionTeaserComeFromTheLogs() throws Exception {
		String last = unique("Tam");
		String member = register("Tam", last, null);
		long self = signIn(member, PASSWORD);
		logout();
		register("Sue", unique("Seek"), criteria("Tam", last));
		viewProfile(self);
		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		// The badge adds the one search and the one view, giving 2.
		assertEquals("2", text(home, R.id.btn_wsfy_badge));

		// Without premium the WSFY button offers the subscription, teasing with who searched.
		home.wsfyPressed(null);
		MLPSubscriptionActivity offer = follow(home, MLPSubscriptionActivity.class).get();
		assertEquals("1 people are searching for you", text(offer, R.id.tv_subscription_teaser_title));
		assertEquals("A woman from Austin, TX", text(offer, R.id.tv_subscription_teaser_1));
	}

	@Test
	public void whoSearchedForYouNeedsRegistrationAndPremium() throws Exception {
		String last = unique("Tam");
		String member = register("Tam", last, null);
		register("Sue", unique("Seek"), criteria("Tam", last));
		MLPMainActivity main = launch();
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		home.wsfyPressed(null);
		// While no one is logged in, WSFY starts registration.
		follow(home, MLPRegistrationActivity.class);

		logIn(main, member);
		MLPObjectProfileActivity own = ownPublicProfile(main);
		// The own profile shows the search count without premium, but opening the list only shows
		// the premium toast, an empty list and no loading text.
		assertEquals("1", text(own, R.id.tvWsfyCount));
		own.wsfyRowPressed(null);
		MLPWsfyActivity wsfy = follow(own, MLPWsfyActivity.class).get();
		assertEquals("Premium Feature:\nUpgrade to a premium membership to see who is searching for you.", toast());
		assertEquals(0, rows(wsfy, R.id.lv_wsfy));
		assertEquals(View.GONE, wsfy.findViewById(R.id.tv_loading).getVisibility());
	}
}
