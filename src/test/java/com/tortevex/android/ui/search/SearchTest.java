package com.tortevex.android.ui.search;

import static com.tortevex.android.ui.search.Members.AGE;
import static com.tortevex.android.ui.search.Members.PASSWORD;
import static com.tortevex.android.ui.search.Members.criteria;
import static com.tortevex.android.ui.search.Members.register;
import static com.tortevex.android.ui.search.Members.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.lolay.android.util.LolayPair;
import com.tortevex.android.AppTest;
import com.tortevex.android.manager.mail.MLSMailContact;
import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.mail.MLPMailComposeActivity;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;
import com.tortevex.android.ui.wsfy.MLPWsfyActivity;

public class SearchTest extends AppTest {

	private static void choose(Activity activity, int id, String code) {
		Spinner spinner = activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			if (code.equals(String.valueOf(((LolayPair<?, ?>) spinner.getItemAtPosition(i)).first))) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		fail("no " + code);
	}

	/** Fills the Search tab's new-search form (Search Now stays off until the reason is chosen) and submits it. */
	static ActivityController<MLPSearchResultsActivity> search(MLPMainActivity main, String first, String last) {
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		type(search, R.id.tbFristName, first);
		type(search, R.id.tbLastName, last);
		type(search, R.id.tbAge, String.valueOf(AGE));
		choose(search, R.id.spinnerUSStates, "TX");
		assertFalse(search.findViewById(R.id.btnSearchNow).isEnabled());
		((Spinner) search.findViewById(R.id.spinnerReasonForSearch)).setSelection(1);
		settle();
		click(search, R.id.btnSearchNow);
		return follow(search, MLPSearchResultsActivity.class);
	}

	/** The text a list row shows (a header row, or the text of a result or history row). */
	static String row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		View view = list.getAdapter().getView(position, null, list);
		TextView text = view instanceof TextView ? (TextView) view : view.findViewById(R.id.text);
		return text.getText().toString();
	}

	static int rows(Activity activity, int listId) {
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	/** Scrolls the list to its last row, as a person's fling would. */
	static void scrollToEnd(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
	}

	static void clickRow(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		settle();
	}

	/** A premium member searches for the given person and opens the first result. */
	static ActivityController<MLPObjectProfileActivity> openProfile(String first, String last) throws Exception {
		String viewer = register("Pia", unique("Prem"), null);
		MLPMainActivity main = launchLoggedIn(viewer, PASSWORD);
		Members.makePremium(server);
		ActivityController<MLPSearchResultsActivity> results = search(main, first, last);
		clickRow(results.get(), R.id.lvSearchResults, 1);
		return follow(results.get(), MLPObjectProfileActivity.class);
	}

	@Test
	public void newSearchShowsResultsPagesOnScrollAndLandsInHistory() throws Exception {
		String last = unique("Pag");
		for (int i = 0; i < 17; i++) {
			register("Ann" + (char) ('a' + i), last, null);
		}
		MLPMainActivity main = launchLoggedIn(register("Sam", unique("Seek"), null), PASSWORD);
		MLPSearchResultsActivity results = search(main, "Ann", last).get();

		assertEquals("We found 17 results for Ann " + last, row(results, R.id.lvSearchResults, 0));
		assertEquals("Anna " + last + ", " + AGE + "\nAustin, TX", row(results, R.id.lvSearchResults, 1));
		assertEquals(16, rows(results, R.id.lvSearchResults));
		scrollToEnd(results, R.id.lvSearchResults);
		assertEquals(18, rows(results, R.id.lvSearchResults));
		assertTrue(row(results, R.id.lvSearchResults, 17).startsWith("Annq " + last));

		MLSSearchRequest saved = app().getSearchManager().historyWithPage(1, 15).getRequests().get(0);
		assertEquals("Ann", saved.getFirstName());
		assertEquals(last, saved.getLastName());
		assertEquals("TX", saved.getState());
	}

	@Test
	public void visitorSearchWithNoMatchOffersSearchAgainAndRegistrationAndIsStoredOnDevice() {
		String last = unique("None");
		MLPMainActivity main = launch();
		MLPSearchResultsActivity results = search(main, "Nobody", last).get();

		assertEquals("No results found. Please, check your search criteria.", text(results, R.id.no_search_results));
		assertEquals(View.VISIBLE, results.findViewById(R.id.no_search_results).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.lvSearchResults).getVisibility());
		assertEquals(last, app().getStoreManager().getSearchRequests().get(0).getLastName());

		click(results, R.id.register_button);
		follow(results, MLPRegistrationActivity.class);
		click(results, R.id.search_again_button);
		assertTrue(results.isFinishing());
	}

	@Test
	public void resultRowLeadsVisitorToRegistrationAndMemberWithoutPremiumToSubscription() throws Exception {
		String last = unique("Tess");
		register("Tess", last, null);
		String member = register("Max", unique("Free"), null);
		MLPMainActivity main = launch();
		MLPSearchResultsActivity results = search(main, "Tess", last).get();
		clickRow(results, R.id.lvSearchResults, 1);
		follow(results, MLPRegistrationActivity.class);

		tab(main, MLPMainActivity.HOME_INDEX);
		main.onTitleButton1Clicked(null);
		MLPLoginActivity login = follow(main, MLPLoginActivity.class).get();
		type(login, R.id.textUserName, member);
		type(login, R.id.textPassword, PASSWORD);
		click(login, R.id.btnLogin);
		results = search(main, "Tess", last).get();
		clickRow(results, R.id.lvSearchResults, 1);
		// The offer names the person and counts who searched for them: the member's own search.
		MLPSubscriptionActivity offer = follow(results, MLPSubscriptionActivity.class).get();
		assertEquals("1 people are searching for Tess " + last, text(offer, R.id.tv_subscription_teaser_3));
	}

	@Test
	public void historyShowsNewCountPagesReopensNewResultsAndLogoutClearsIt() throws Exception {
		String member = register("Hal", unique("Hist"), null);
		String last = unique("Hx");
		Members.login(member);
		for (char c = 'A'; c <= 'P'; c++) {
			app().getSearchManager().searchWithRequest(criteria(String.valueOf(c), last), 1, 15);
		}
		Members.logout();
		// A new member matches the oldest saved search ("A").
		register("Ann", last, null);
		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		assertEquals("Search History (1 new)", text(search, R.id.btnSearchHistory));

		click(search, R.id.btnSearchHistory);
		assertEquals(15, rows(search, R.id.lvSearchHistory));
		assertTrue(row(search, R.id.lvSearchHistory, 0).startsWith("P " + last + ", " + AGE));
		scrollToEnd(search, R.id.lvSearchHistory);
		assertEquals(16, rows(search, R.id.lvSearchHistory));
		ListView history = search.findViewById(R.id.lvSearchHistory);
		View oldest = history.getAdapter().getView(15, null, history);
		assertEquals("1 New", ((TextView) oldest.findViewById(R.id.text2)).getText().toString());

		clickRow(search, R.id.lvSearchHistory, 15);
		MLPSearchResultsActivity results = follow(search, MLPSearchResultsActivity.class).get();
		assertEquals("We found 1 new results for A " + last, row(results, R.id.lvSearchResults, 0));
		assertTrue(row(results, R.id.lvSearchResults, 1).startsWith("Ann " + last));

		tab(main, MLPMainActivity.MORE_INDEX);
		main.onTitleButton2Clicked(null);
		search = tab(main, MLPMainActivity.SEARCH_INDEX);
		click(search, R.id.btnSearchHistory);
		assertEquals(0, rows(search, R.id.lvSearchHistory));
		assertEquals(View.VISIBLE, search.findViewById(R.id.noSearchHistory).getVisibility());
	}

	@Test
	public void resultRowOpensTheMembersProfileAndTheViewIsLogged() throws Exception {
		String last = unique("Tess");
		long tess = Members.login(register("Tess", last, null));
		app().getProfileManager().saveGeneralInfo(String.valueOf(tess), String.valueOf(tess), "Tess", last, "Dallas", "TX",
				false, app().getProfileManager().getSubjectProfile().getBirthdate(), null);
		Members.logout();
		MLPObjectProfileActivity profile = openProfile("Tess", last).get();

		assertEquals("Tess " + last + ", " + AGE, text(profile, R.id.tvNameAge));
		assertEquals("Location: Austin, TX", text(profile, R.id.tvLocationLabel));
		assertEquals("Hometown: Dallas, TX", text(profile, R.id.tvHometownLabel));
		assertEquals("Member Since: " + new SimpleDateFormat("M/d/yyyy").format(new Date()), text(profile, R.id.tvMemberSinceLabel));
		assertEquals(View.VISIBLE, profile.findViewById(R.id.linearLayoutWhoSSearchingFor).getVisibility());
		// The viewer's search and the viewer's view, as the stand-in logged them.
		assertEquals("1", text(profile, R.id.tvWsfyCount));
		assertEquals("1", text(profile, R.id.tvWvypCount));
		assertTrue(profile.findViewById(R.id.btnAddToContacts).isEnabled());
	}

	@Test
	public void ownPublicProfileHasNoMessagingAndAnotherMembersProfileIsUnavailableWithoutPremium() throws Exception {
		String member = register("Una", unique("Own"), null);
		long self = Members.login(member);
		Members.logout();
		Members.login(register("Vic", unique("View"), null));
		Members.makePremium(server);
		app().getProfileManager().objectProfile(self, MLSProfileType.MyLife);
		Members.logout();

		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		home.completePressed(null);
		MLPMyProfileActivity mine = follow(home, MLPMyProfileActivity.class).get();
		mine.onViewMyPublicProfileClicked(null);
		MLPObjectProfileActivity own = follow(mine, MLPObjectProfileActivity.class).get();
		assertFalse(own.findViewById(R.id.btnSendMessage).isEnabled());
		assertFalse(own.findViewById(R.id.btnAddToContacts).isEnabled());

		// The member's own viewer list is open to all; the viewer's profile is not.
		own.wvypRowPressed(null);
		MLPWsfyActivity viewers = follow(own, MLPWsfyActivity.class).get();
		clickRow(viewers, R.id.lv_wvyp, 0);
		follow(viewers, MLPObjectProfileActivity.class);
		assertTrue(toast(), toast().contains("This profile is currently unavailable."));
	}

	@Test
	public void addToContactsThenSendMessageToThatMember() throws Exception {
		String last = unique("Tess");
		long tess = Members.login(register("Tess", last, null));
		Members.logout();
		MLPObjectProfileActivity profile = openProfile("Tess", last).get();

		click(profile, R.id.btnAddToContacts);
		assertEquals("Contact added.", toast());
		assertFalse(profile.findViewById(R.id.btnAddToContacts).isEnabled());
		boolean added = false;
		for (MLSMailContact contact : app().getMailManager().subjectRecipients().getContacts()) {
			added |= contact.getUsernum() == tess;
		}
		assertTrue(added);

		click(profile, R.id.btnSendMessage);
		MLPMailComposeActivity compose = follow(profile, MLPMailComposeActivity.class).get();
		Spinner to = compose.findViewById(R.id.mail_recipient_spinner);
		assertEquals(Long.valueOf(tess), ((LolayPair<?, ?>) to.getSelectedItem()).first);
	}
}
