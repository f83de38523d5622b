/*
 * Drives the subscription screen through Robolectric from its three entry points (Home's upgrade
 * button, Home's WSFY button and a search result row) and checks the teaser texts, price list,
 * card form checks and purchase outcomes against the answers of the running StubServer. Each test
 * logs in or registers, walks the UI with the AppTest helpers and the local click and select (both
 * call settle after acting), then follows the MLPSubscriptionActivity that was started. Payments
 * are refused unless server.setPaymentsApproved(true) is set. Only the last test sets it, and it
 * clears it again in a finally block so the other tests still see refusals.
 */
package com.tortevex.android.ui.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

import org.junit.Assume;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.AppTest;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPRegistrationActivity;
import com.tortevex.android.ui.search.MLPSearchActivity;
import com.tortevex.android.ui.search.MLPSearchResultsActivity;
import com.tortevex.stub.StubServer;

/** Issue 11: the subscription screen reached from Home's upgrade and WSFY buttons and from search results. */
public class SubscriptionTest extends AppTest {

	/**
	 * Checks the offer shown to a member with no card on file, then that Get Started is disabled
	 * on the prefilled form and enabled once a plan is chosen and the card number, expiry and
	 * security code are set.
	 */
	@Test
	public void upgradeOffersThePricePointsWithCardFieldsWhenNoCardIsOnFile() {
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		MLPSubscriptionActivity sub = upgrade(main);

		assertEquals("Premium members get more", text(sub, R.id.tv_subscription_teaser_title));
		RadioGroup plans = sub.findViewById(R.id.rg_price_points);
		assertEquals(3, plans.getChildCount());
		// Each label is the plan, its price per month, the list price and the total paid, so the
		// 3-month total is 3 × $14.95 = $44.85.
		assertEquals("1 Month (Most flexible)\n$19.95/month ($29.95/mo)\nTotal of $19.95", text(plans.getChildAt(0)));
		assertEquals("3 Months\n$14.95/month ($29.95/mo)\nTotal of $44.85", text(plans.getChildAt(1)));
		// The third plan's label is not checked, but the disclaimer gives its total: $119.40 over
		// 12 months is $9.95 a month.
		assertEquals("*One payment of $19.95 for a 1 Month, $44.85 for a 3 Months, $119.40 for a 12 Months.",
				text(sub, R.id.payment_disclaimer_text));
		assertEquals(sub.getString(R.string.payment_disclaimer_nonchargeback_text), text(sub, R.id.payment_disclaimer_text_2));
		// Jane has no card on file (404): no one-click box, the card fields prefilled from her profile.
		assertEquals(View.GONE, sub.findViewById(R.id.cb_one_click).getVisibility());
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layout_cc_info).getVisibility());
		assertEquals("Jane Doe", text(sub, R.id.tbNameOnCard));
		assertEquals("78701", text(sub, R.id.tbZip));

		View getStarted = sub.findViewById(R.id.btnGetStarted);
		assertFalse(getStarted.isEnabled());
		// Index 2 is the third radio button, the 12-month plan.
		click(plans.getChildAt(2));
		enterCard(sub, "4111111111111111", "123");
		assertTrue(getStarted.isEnabled());
	}

	/**
	 * Counts come from logged searches, so the test makes one: it registers a fresh member,
	 * searches for that name from another account, then logs back in as the fresh member to read
	 * the teaser.
	 */
	@Test
	public void wsfyButtonOffersWithTheMembersWhoSearchedForYou() {
		// The letters from nanoTime keep the last name apart from members registered by other
		// tests, so only this test's single search is counted.
		String last = "Wsfy" + letters();
		MLPMainActivity main = launch();
		String email = register(main, "Wanda", last);
		// The age passed must be the one that register's birthdate of 4/12/1980 gives today, so
		// age computes it instead of using a fixed number.
		search(relaunchLoggedIn("john.roe@example.com", "johnroe1"), "Wanda", last, age(1980, 4, 12));

		main = relaunchLoggedIn(email, "secret1");
		wsfy(main);
		MLPSubscriptionActivity sub = follow(main, MLPSubscriptionActivity.class).get();
		// One search gives a count of 1, a single teaser line describing the searcher, and a
		// hidden second teaser line.
		assertEquals("1 people are searching for you", text(sub, R.id.tv_subscription_teaser_title));
		assertEquals("A man from Austin, TX", text(sub, R.id.tv_subscription_teaser_1));
		assertEquals(View.GONE, sub.findViewById(R.id.tv_subscription_teaser_2).getVisibility());
		assertEquals(View.VISIBLE, sub.findViewById(R.id.layout_subscription_teaser).getVisibility());
	}

	@Test
	public void searchResultOffersWithTheSearchTeasers() {
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		MLPSearchResultsActivity results = search(main, "John", "Roe", age(1979, 11, 2));
		ListView list = results.findViewById(R.id.lvSearchResults);
		// The row view is built from the adapter and passed with its position and id, as ListView
		// does on a tap.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		MLPSubscriptionActivity sub = follow(results, MLPSubscriptionActivity.class).get();

		assertEquals("Upgrade to see the full results", text(sub, R.id.tv_subscription_teaser_title));
		assertEquals("1 results found for John Roe", text(sub, R.id.tv_subscription_teaser_1));
		// Jane's own search is one of those for John Roe.
		assertTrue(text(sub, R.id.tv_subscription_teaser_3).matches("[1-9]\\d* people are searching for John Roe"));
	}

	/**
	 * A member with a card on file gets a one-click box labelled with the card's last four digits,
	 * name and expiry. Ticking it hides the card fields and enables Get Started with nothing
	 * typed.
	 */
	@Test
	public void cardOnFileOffersOneClickInsteadOfTheCardFields() {
		MLPMainActivity main = launchLoggedIn("robert.smith@example.com", "rsmith-42");
		MLPSubscriptionActivity sub = upgrade(main);

		CheckBox oneClick = sub.findViewById(R.id.cb_one_click);
		assertEquals(View.VISIBLE, oneClick.getVisibility());
		assertTrue(oneClick.getText().toString().endsWith("4242\nName: Robert Smith  Expires: 09/2030"));
		click(oneClick);
		assertEquals(View.GONE, sub.findViewById(R.id.layout_cc_info).getVisibility());
		assertTrue(sub.findViewById(R.id.btnGetStarted).isEnabled());

		// The card on file is charged only when the billing service approves: it refuses here.
		click(sub, R.id.btnGetStarted);
		assertTrue(toast(), toast().contains("UNPAID"));
		// The refused charge leaves the profile without premium.
		assertFalse(app().getProfileManager().getSubjectProfile().isPremium());
	}

	@Test
	public void pricesThatCannotBeLoadedAreReported() {
		// Skipped when the stub.external system property is true, because the test needs to stop
		// the in-process StubServer to make the pricing request fail.
		Assume.assumeFalse("needs the in-process stand-in", Boolean.getBoolean("stub.external"));
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		StubServer.stop();
		try {
			upgrade(main);
			// String.valueOf turns a missing toast into text, so the assertion fails instead of
			// throwing. The toast has to end with the pricing path that could not be reached.
			assertTrue(toast(), String.valueOf(toast()).endsWith("/user/pricing"));
		} finally {
			// Restarting in finally, and storing the new instance in server, keeps a running
			// server for later tests even when the assertion fails.
			server = StubServer.start();
		}
	}

	/**
	 * Each bad field is reported by a toast on Get Started while the form stays open. Fixing one
	 * field at a time brings the next check into play: 14 card digits are refused but 15 pass, a
	 * 2-digit security code is refused but 4 digits pass, and a 4-digit postal code is refused.
	 */
	@Test
	public void cardChecksStopThePurchaseBeforeAnythingIsSent() {
		MLPMainActivity main = launchLoggedIn("jane.doe@example.com", "janedoe1");
		MLPSubscriptionActivity sub = upgrade(main);
		View getStarted = sub.findViewById(R.id.btnGetStarted);

		enterCard(sub, "41111111111111", "123");
		assertRefused(sub, "Invalid Card Number:\nPlease check your credit card number.");
		type(sub, R.id.tbCardNumber, "411111111111111");
		type(sub, R.id.tbSecurityCode, "12");
		assertRefused(sub, "Invalid Security Code:\nPlease check the security code on the back of your card.");
		type(sub, R.id.tbSecurityCode, "1234");
		type(sub, R.id.tbZip, "7870");
		assertRefused(sub, "Invalid Billing Postal Code:\nPlease check the billing postal code of your card.");
		type(sub, R.id.tbZip, "78701");
		// All three click-time checks pass now, so the button stays enabled.
		assertTrue(getStarted.isEnabled());
		// Without an expiry month the purchase cannot be started at all.
		select(sub, R.id.expiration_month, "");
		assertFalse(getStarted.isEnabled());
	}

	/**
	 * With no plan clicked, the toast names $19.95, so the first plan is the default. After the
	 * refusal the form stays, and a new login shows no premium and no subscription.
	 */
	@Test
	public void purchaseIsAnsweredUnpaidAndPremiumChecksStayInForce() throws Exception {
		MLPMainActivity main = launchLoggedIn("john.roe@example.com", "johnroe1");
		MLPSubscriptionActivity sub = upgrade(main);
		enterCard(sub, "4111111111111111", "123");
		click(sub, R.id.btnGetStarted);

		assertTrue(toast(), toast().contains("UNPAID: the card payment of $19.95 was not approved"));
		assertNotNull(sub.findViewById(R.id.rg_price_points));
		app().getProfileManager().login();
		assertFalse(app().getProfileManager().getSubjectProfile().isPremium());
		assertTrue(app().getProfileManager().getSubjectProfile().getSubscriptions().isEmpty());

		// Continue Limited closes the screen with RESULT_CANCELED.
		click(button(sub, sub.getString(R.string.continueLimited)));
		assertTrue(sub.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sub).getResultCode());
		// Who searched for you still asks for a subscription.
		wsfy(main);
		// Following the activity is the assertion here: the WSFY button must start the
		// subscription screen again.
		follow(main, MLPSubscriptionActivity.class);
	}

	/**
	 * A newly registered member buys, so the premium status it gains cannot reach the fixed
	 * accounts that the other tests log in with.
	 */
	@Test
	public void purchaseApprovedByTheTestShowsTheConfirmationAndMakesTheMemberPremium() {
		MLPMainActivity main = launch();
		register(main, "Paige", "Buyer" + letters());
		MLPSubscriptionActivity sub = upgrade(main);
		// Index 1 is the 3-month plan, which the confirmation then reports.
		click(((RadioGroup) sub.findViewById(R.id.rg_price_points)).getChildAt(1));
		enterCard(sub, "4111111111111111", "123");
		// Approval is turned on only around the click, and finally turns it off even when the
		// click throws.
		server.setPaymentsApproved(true);
		try {
			click(sub, R.id.btnGetStarted);
		} finally {
			server.setPaymentsApproved(false);
		}

		assertTrue(text(sub, R.id.tv_sub_confirmation_name).startsWith("Name: Paige Buyer"));
		assertTrue(text(sub, R.id.tv_sub_confirmation_number).matches("Confirmation Number: MLP-\\d{6}"));
		DateTimeFormatter f = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		assertEquals("Transaction Date: " + LocalDate.now().format(f), text(sub, R.id.tv_sub_transaction_date));
		assertEquals("Plan: 3 months for $44.85", text(sub, R.id.tv_sub_plan));
		assertEquals("Renews: every 3 months at $44.85", text(sub, R.id.tv_sub_renew_terms));
		// The expiry is today plus the 3 months of the chosen plan.
		assertEquals("Expires: " + LocalDate.now().plusMonths(3).format(f), text(sub, R.id.tv_sub_expiration));
		// The card's last four digits are the last four of 4111111111111111.
		assertEquals("Card Ending In: 1111", text(sub, R.id.tv_sub_card_last4));
		assertTrue(app().getProfileManager().getSubjectProfile().isPremium());

		click(button(sub, "Continue"));
		assertTrue(sub.isFinishing());
		// Continue closes the confirmation with RESULT_OK, unlike Continue Limited.
		assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());
	}

	// Helpers

	private static void wsfy(MLPMainActivity main) {
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		// The WSFY button is found by its label, because the lookup below matches text rather than
		// id.
		click(button(home, home.getString(R.string.wsfy_title_subject)));
	}

	private static MLPSubscriptionActivity upgrade(MLPMainActivity main) {
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		click(home, R.id.btnUpgrade);
		return follow(main, MLPSubscriptionActivity.class).get();
	}

	/** Registers a new member (born 4/12/1980, zip 78701) through Home's Register button; returns the e-mail. */
	private static String register(MLPMainActivity main, String first, String last) {
		// The address is lowercased, so the returned value equals what was typed into tbEmail and
		// can be used to log in later.
		String email = (first + "." + last + "@example.com").toLowerCase();
		main.onTitleButton2Clicked(null);
		MLPRegistrationActivity reg = follow(main, MLPRegistrationActivity.class).get();
		type(reg, R.id.tbFirstName, first);
		type(reg, R.id.tbLastName, last);
		type(reg, R.id.tbEmail, email);
		type(reg, R.id.tbPassword, "secret1");
		type(reg, R.id.tbBirthdate, "4/12/1980");
		type(reg, R.id.tbPostalCode, "78701");
		((AdapterView<?>) reg.findViewById(R.id.spinnerGender)).setSelection(2);
		settle();
		click(reg, R.id.btnRegister);
		// The full name read from the profile shows that registering also left the new member
		// logged in.
		assertEquals(first + " " + last, app().getProfileManager().getSubjectProfile().getFullName());
		return email;
	}

	/** Launches the app anew in this process (the splash showing again) and logs in. */
	private static MLPMainActivity relaunchLoggedIn(String email, String password) {
		// splashed is a static field, so it keeps its value from the previous launch in the same
		// JVM. ReflectionHelpers sets it without needing access to it.
		ReflectionHelpers.setStaticField(MLPMainActivity.class, "splashed", false);
		return launchLoggedIn(email, password);
	}

	private static int age(int year, int month, int day) {
		// Period.getYears counts whole years only, so the day before the 4/12 birthday still gives
		// one year less.
		return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
	}

	private static MLPSearchResultsActivity search(MLPMainActivity main, String first, String last, int age) {
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		type(search, R.id.tbFristName, first);
		type(search, R.id.tbLastName, last);
		type(search, R.id.tbAge, String.valueOf(age));
		// select matches the spinner item's code, not its label.
		select(search, R.id.spinnerUSStates, "TX");
		select(search, R.id.spinnerReasonForSearch, "PERSONAL_FRIEND");
		click(search, R.id.btnSearchNow);
		return follow(search, MLPSearchResultsActivity.class).get();
	}

	/** Enters the card and its expiry (December 2030); name and postal code are left as prefilled. */
	private static void enterCard(Activity sub, String number, String securityCode) {
		type(sub, R.id.tbCardNumber, number);
		select(sub, R.id.expiration_month, "12");
		select(sub, R.id.expiration_year, "2030");
		type(sub, R.id.tbSecurityCode, securityCode);
	}

	/**
	 * Get Started must be enabled first, so the refusal comes from the click-time checks and not
	 * from a disabled button. rg_price_points still being present shows that the screen did not
	 * move on.
	 */
	private static void assertRefused(Activity sub, String message) {
		View getStarted = sub.findViewById(R.id.btnGetStarted);
		assertTrue(getStarted.isEnabled());
		click(sub, R.id.btnGetStarted);
		assertEquals(message, toast());
		assertNotNull("left the form", sub.findViewById(R.id.rg_price_points));
	}

	private static void select(Activity activity, int id, String code) {
		AdapterView<?> spinner = activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Each item is read as a SpinnerPair and its first value is compared as text with the
			// code, so numeric codes can be passed as strings.
			if (code.equals(String.valueOf(((SpinnerPair<?>) spinner.getItemAtPosition(i)).first))) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		// When no item matches, the test fails here instead of keeping the previous selection.
		throw new AssertionError("no item " + code);
	}

	private static View button(Activity activity, String label) {
		return find(activity.getWindow().getDecorView(), label);
	}

	/**
	 * Depth-first search that returns the first TextView, buttons included, whose whole text
	 * equals the label, or null when none does. click(View) then fails on the null.
	 */
	private static View find(View view, String label) {
		if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}

	private static void click(View view) {
		// A null here means button found no view with that label.
		assertNotNull(view);
		view.performClick();
		settle();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** A unique name part (letters only) for the members a test registers. */
	private static String letters() {
		StringBuilder sb = new StringBuilder();
		// Writes nanoTime in base 26 with its least significant digit first, using a for 0. For
		// example, 27 gives b (27 % 26 = 1) and then b (27 / 26 = 1), which is "bb".
		for (long n = System.nanoTime(); n > 0; n /= 26) sb.append((char) ('a' + n % 26));
		return sb.toString();
	}
}
