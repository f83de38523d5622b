/*
 * Drives the search feature end to end. Members are created through the managers, then the app is
 * launched as a visitor or a member, and the search form, results list, history list and profile
 * screens are used as a person would. The tests rely on result and history pages of 15 rows, a
 * header row at the top of results, and scrolling to the end loading the next page. Visitors'
 * searches are kept in the store manager, and members' searches go through the search manager.
 */
package com.tortevex.android.ui.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.lolay.android.util.LolayPair;
import com.tortevex.android.manager.mail.MLSMailContact;
import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.mail.MLPMailComposeActivity;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;
import com.tortevex.android.ui.wsfy.MLPWsfyActivity;

public class SearchTest extends PeopleTestBase {

	/** A premium member searches for the person. */
	private static MLPSearchResultsActivity premiumSearch(String first, String last) throws Exception {
		// Each call registers a new member with a unique last name, launches signed in and buys
		// premium before searching, so result rows open profiles rather than the subscription
		// offer.
		MLPMainActivity main = launchLoggedIn(register("Pia", unique("Prem"), null), PASSWORD);
		buyPremium();
		return search(main, first, last).get();
	}

	private static MLPObjectProfileActivity openFirst(MLPSearchResultsActivity results) {
		// Row 0 is the results header, so row 1 is the first match.
		clickRow(results, R.id.lvSearchResults, 1);
		return follow(results, MLPObjectProfileActivity.class).get();
	}

	@Test
	public void newSearchShowsResultsPagesOnScrollAndLandsInHistory() throws Exception {
		String last = unique("Pag");
		// Registers Anna through Annp: sixteen people sharing one unique last name, one more than
		// a page holds.
		for (int i = 0; i < 16; i++) {
			register("Ann" + (char) ('a' + i), last, null);
		}
		MLPMainActivity main = launchLoggedIn(register("Sam", unique("Seek"), null), PASSWORD);
		MLPSearchResultsActivity results = search(main, "Ann", last).get();

		assertEquals("We found 16 results for Ann " + last, row(results, R.id.lvSearchResults, 0));
		// Row 1 shows the registered age and the Austin, TX location that comes from the
		// registration zip.
		assertEquals("Anna " + last + ", " + AGE + "\nAustin, TX", row(results, R.id.lvSearchResults, 1));
		// The first page is the header plus 15 results, 16 rows. Scrolling loads the sixteenth
		// match, making 17, with Annp at index 16.
		assertEquals(16, rows(results, R.id.lvSearchResults));
		scrollToEnd(results, R.id.lvSearchResults);
		assertEquals(17, rows(results, R.id.lvSearchResults));
		assertTrue(row(results, R.id.lvSearchResults, 16).startsWith("Annp " + last));

		// Page 1 of history, at 15 per page, puts the newest request first, so index 0 is the
		// search the form just made.
		MLSSearchRequest saved = app().getSearchManager().historyWithPage(1, 15).getRequests().get(0);
		assertEquals("Ann", saved.getFirstName());
		assertEquals(last, saved.getLastName());
		assertEquals("TX", saved.getState());
	}

	@Test
	public void visitorSearchWithNoMatchOffersSearchAgainAndRegistrationAndIsStoredOnDevice() {
		String last = unique("None");
		// Nobody is signed in, so the search runs as a visitor.
		MLPMainActivity main = launch();
		MLPSearchResultsActivity results = search(main, "Nobody", last).get();

		assertEquals("No results found. Please, check your search criteria.", text(results, R.id.no_search_results));
		assertEquals(View.VISIBLE, results.findViewById(R.id.no_search_results).getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.lvSearchResults).getVisibility());
		// As a visitor, the request lands in the device store rather than in the member's history.
		assertEquals(last, app().getStoreManager().getSearchRequests().get(0).getLastName());

		// The register button starts registration without finishing the results screen, so search
		// again can still be tapped, and that tap finishes it.
		click(results, R.id.register_button);
		follow(results, MLPRegistrationActivity.class);
		click(results, R.id.search_again_button);
		assertTrue(results.isFinishing());
	}

	@Test
	public void resultRowLeadsVisitorToRegistrationAndMemberWithoutPremiumToSubscription() throws Exception {
		String last = unique("Tess");
		// Tess is the match; Max is a second member, without premium, who logs in halfway through.
		register("Tess", last, null);
		String member = register("Max", unique("Free"), null);
		MLPMainActivity main = launch();
		MLPSearchResultsActivity results = search(main, "Tess", last).get();
		// As a visitor, tapping the match opens registration.
		clickRow(results, R.id.lvSearchResults, 1);
		follow(results, MLPRegistrationActivity.class);

		// logIn runs on the same main activity, so the second search is made as Max.
		logIn(main, member);
		results = search(main, "Tess", last).get();
		clickRow(results, R.id.lvSearchResults, 1);
		// The offer names the person and counts who searched for them: the member's own search.
		MLPSubscriptionActivity offer = follow(results, MLPSubscriptionActivity.class).get();
		assertEquals("1 people are searching for Tess " + last, text(offer, R.id.tv_subscription_teaser_3));
	}

	@Test
	public void historyShowsNewCountPagesReopensNewResultsAndLogoutClearsIt() throws Exception {
		// Hal makes the searches that form the history. All sixteen share last, so one later
		// member can match only the oldest one.
		String member = register("Hal", unique("Hist"), null);
		String last = unique("Hx");
		signIn(member, PASSWORD);
		// Sixteen searches, A through P, so the history is one row longer than a page.
		for (char c = 'A'; c <= 'P'; c++) {
			app().getSearchManager().searchWithRequest(criteria(String.valueOf(c), last), 1, 15);
		}
		// The searches are made before Ann exists, so her match is new when Hal next signs in.
		logout();
		// A new member matches the oldest saved search ("A").
		register("Ann", last, null);
		MLPMainActivity main = launchLoggedIn(member, PASSWORD);
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		assertEquals("Search History (1 new)", text(search, R.id.btnSearchHistory));

		click(search, R.id.btnSearchHistory);
		// History rows have no header: the first page is exactly 15 searches, newest (P) first.
		// Scrolling loads the sixteenth, A, at index 15.
		assertEquals(15, rows(search, R.id.lvSearchHistory));
		assertTrue(row(search, R.id.lvSearchHistory, 0).startsWith("P " + last + ", " + AGE));
		scrollToEnd(search, R.id.lvSearchHistory);
		assertEquals(16, rows(search, R.id.lvSearchHistory));
		ListView history = search.findViewById(R.id.lvSearchHistory);
		// Row 15 is built here directly to read its R.id.text2 badge, which row() does not read.
		View oldest = history.getAdapter().getView(15, null, history);
		assertEquals("1 New", ((TextView) oldest.findViewById(R.id.text2)).getText().toString());

		// Reopening a search that has a new match heads the results with the new-result count
		// rather than the total.
		clickRow(search, R.id.lvSearchHistory, 15);
		MLPSearchResultsActivity results = follow(search, MLPSearchResultsActivity.class).get();
		assertEquals("We found 1 new results for A " + last, row(results, R.id.lvSearchResults, 0));
		assertTrue(row(results, R.id.lvSearchResults, 1).startsWith("Ann " + last));

		tab(main, MLPMainActivity.MORE_INDEX);
		// The second title button is pressed on the More tab. Afterwards the history button loses
		// its count, and the list is empty with the no-history view shown.
		main.onTitleButton2Clicked(null);
		search = tab(main, MLPMainActivity.SEARCH_INDEX);
		click(search, R.id.btnSearchHistory);
		assertEquals("Search History", text(search, R.id.btnSearchHistory));
		assertEquals(0, rows(search, R.id.lvSearchHistory));
		assertEquals(View.VISIBLE, search.findViewById(R.id.noSearchHistory).getVisibility());
	}

	@Test
	public void reopenedSearchWithManyNewResultsPagesOnToTheSecondPage() throws Exception {
		String last = unique("Many");
		// Aa and Ab already match "A" when the search is saved; the fourteen registered after it
		// are its new results.
		register("Aa", last, null);
		register("Ab", last, null);
		String member = register("Mia", unique("Seek"), null);
		signIn(member, PASSWORD);
		app().getSearchManager().searchWithRequest(criteria("A", last), 1, 15);
		logout();
		// Registers Aca through Acn.
		for (int i = 0; i < 14; i++) {
			register("Ac" + (char) ('a' + i), last, null);
		}
		MLPSearchActivity search = tab(launchLoggedIn(member, PASSWORD), MLPMainActivity.SEARCH_INDEX);
		click(search, R.id.btnSearchHistory);
		clickRow(search, R.id.lvSearchHistory, 0);
		MLPSearchResultsActivity results = follow(search, MLPSearchResultsActivity.class).get();
		// Fifteen rows come before the all-results header at row 15. After it, the first 15 of the
		// 16 matches fill rows 16 to 30, 31 rows in all, and the scroll adds the sixteenth, Acn,
		// as row 31.
		assertEquals("We found 16 results for A " + last, row(results, R.id.lvSearchResults, 15));
		assertEquals(31, rows(results, R.id.lvSearchResults));
		scrollToEnd(results, R.id.lvSearchResults);
		assertEquals(32, rows(results, R.id.lvSearchResults));
		assertTrue(row(results, R.id.lvSearchResults, 31).startsWith("Acn " + last));
	}

	@Test
	public void visitorHistoryPagesThroughTheSearchesStoredOnTheDevice() {
		String last = unique("Loc");
		for (char c = 'A'; c <= 'P'; c++) {
			// Writes sixteen requests straight into the device store, A first, so P is the newest.
			app().getStoreManager().addSearchRequest(criteria(String.valueOf(c), last));
		}
		MLPMainActivity main = launch();
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		click(search, R.id.btnSearchHistory);
		// Pages the same way as member history: 15 rows newest first, then the sixteenth, A, after
		// scrolling.
		assertEquals(15, rows(search, R.id.lvSearchHistory));
		assertTrue(row(search, R.id.lvSearchHistory, 0).startsWith("P " + last));
		scrollToEnd(search, R.id.lvSearchHistory);
		assertEquals(16, rows(search, R.id.lvSearchHistory));
		assertTrue(row(search, R.id.lvSearchHistory, 15).startsWith("A " + last));
	}

	@Test
	public void resultRowOpensTheMembersProfileAndTheViewIsLogged() throws Exception {
		String last = unique("Tess");
		// signIn returns the member's id, which is used below to save her info and her photo.
		long tess = signIn(register("Tess", last, null), PASSWORD);
		// Saves Dallas, TX as hometown and reuses the stored birthdate, so the age shown stays
		// AGE.
		app().getProfileManager().saveGeneralInfo(String.valueOf(tess), String.valueOf(tess), "Tess", last, "Dallas", "TX",
				false, app().getProfileManager().getSubjectProfile().getBirthdate(), null);
		Bitmap photo = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// A solid 40x40 red photo lets the shown bitmap be checked by its size and colour.
		app().getPhotoManager().savePhoto(tess, photo);
		logout();
		MLPObjectProfileActivity profile = openFirst(premiumSearch("Tess", last));

		assertEquals("Tess " + last + ", " + AGE, text(profile, R.id.tvNameAge));
		// Location comes from the registration zip and hometown from the saved general info;
		// member-since is today's date in M/d/yyyy.
		assertEquals("Location: Austin, TX", text(profile, R.id.tvLocationLabel));
		assertEquals("Hometown: Dallas, TX", text(profile, R.id.tvHometownLabel));
		assertEquals("Member Since: " + new SimpleDateFormat("M/d/yyyy").format(new Date()), text(profile, R.id.tvMemberSinceLabel));
		Bitmap shown = ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.imgProfilePhoto)).getDrawable()).getBitmap();
		assertEquals(40, shown.getWidth());
		// One pixel is checked against ranges rather than exact values, so any mostly red pixel
		// passes.
		assertTrue(Color.red(shown.getPixel(5, 5)) > 200 && Color.green(shown.getPixel(5, 5)) < 50);
		assertEquals(View.VISIBLE, profile.findViewById(R.id.linearLayoutWhoSSearchingFor).getVisibility());
		// The viewer's search and the viewer's view, as the stand-in logged them.
		assertEquals("1", text(profile, R.id.tvWsfyCount));
		assertEquals("1", text(profile, R.id.tvWvypCount));
		// The premium viewer can add this member as a contact.
		assertTrue(profile.findViewById(R.id.btnAddToContacts).isEnabled());
	}

	@Test
	public void ownPublicProfileHasNoMessagingAndAnotherMembersProfileIsUnavailableWithoutPremium() throws Exception {
		String member = register("Una", unique("Own"), null);
		// Una's id is kept so Vic can view her profile.
		long self = signIn(member, PASSWORD);
		logout();
		signIn(register("Vic", unique("View"), null), PASSWORD);
		buyPremium();
		// As Vic, with premium, loading Una's profile through the profile manager counts as a view
		// of it.
		app().getProfileManager().objectProfile(self, MLSProfileType.MyLife);
		logout();

		MLPObjectProfileActivity own = ownPublicProfile(launchLoggedIn(member, PASSWORD));
		// Both messaging and add-to-contacts are off on a member's own profile.
		assertFalse(own.findViewById(R.id.btnSendMessage).isEnabled());
		assertFalse(own.findViewById(R.id.btnAddToContacts).isEnabled());

		// The member's own viewer list is open to all; the viewer's profile is not.
		own.wvypRowPressed(null);
		MLPWsfyActivity viewers = follow(own, MLPWsfyActivity.class).get();
		// Row 0 of the viewers list is Vic, the only viewer.
		clickRow(viewers, R.id.lv_wvyp, 0);
		follow(viewers, MLPObjectProfileActivity.class);
		assertTrue(toast(), toast().contains("This profile is currently unavailable."));
	}

	@Test
	public void addToContactsThenSendMessageToThatMember() throws Exception {
		String last = unique("Tess");
		long tess = signIn(register("Tess", last, null), PASSWORD);
		logout();
		MLPSearchResultsActivity results = premiumSearch("Tess", last);
		// The first result's profile, kept open so the message can be sent from it after the
		// profile is reopened.
		MLPObjectProfileActivity profile = openFirst(results);

		click(profile, R.id.btnAddToContacts);
		assertEquals("Contact added.", toast());
		// The button turns off once the contact is added.
		assertFalse(profile.findViewById(R.id.btnAddToContacts).isEnabled());
		boolean added = false;
		// Searches all of the member's recipients for Tess's id; |= keeps a match found earlier in
		// the loop.
		for (MLSMailContact contact : app().getMailManager().subjectRecipients().getContacts()) {
			added |= contact.getUsernum() == tess;
		}
		assertTrue(added);
		// Opened again, the profile knows the member is a contact.
		assertFalse(openFirst(results).findViewById(R.id.btnAddToContacts).isEnabled());

		// Sends from the first profile screen, not the reopened one.
		click(profile, R.id.btnSendMessage);
		MLPMailComposeActivity compose = follow(profile, MLPMailComposeActivity.class).get();
		Spinner to = compose.findViewById(R.id.mail_recipient_spinner);
		// The compose screen opens with Tess's id already selected as recipient.
		assertEquals(Long.valueOf(tess), ((LolayPair<?, ?>) to.getSelectedItem()).first);
	}
}
