/*
 * Gives the search and WSFY tests two ways in: static helpers that create members and searches
 * directly through the app's login and search managers, and helpers that drive the Search, Home
 * and profile screens with taps and typing. Members are registered with the Austin zip at age AGE,
 * and criteria() asks for that same age in TX, so a registered member and a built request match.
 * The screen helpers call settle() after each change and follow() to pick up the activity a tap
 * started, so callers get the running screen back.
 */
package com.tortevex.android.ui.search;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;

import org.robolectric.android.controller.ActivityController;

import com.lolay.android.util.LolayPair;
import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.search.MLSSearchRequest;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.login.MLPLoginActivity;
import com.tortevex.android.ui.profile.MLPMyProfileActivity;
import com.tortevex.android.ui.profile.MLPObjectProfileActivity;

/**
 * Members the search and WSFY tests make on the stand-in through the app's own managers (registered in
 * Austin, TX, zip 78701, at age {@link #AGE}, under names no other test uses), and the search screens as a
 * person uses them.
 */
public abstract class PeopleTestBase extends AppTest {

	/**
	 * Every registered member gets this age (see register) and every request built here asks for
	 * it, so the two always line up.
	 */
	protected static final int AGE = 40;
	protected static final String PASSWORD = "secret1";
	/**
	 * Bumped on every unique() call, so two calls in the same nanosecond still get different
	 * suffixes.
	 */
	private static int counter;

	/** The base followed by letters no other call gives. */
	protected static String unique(String base) {
		StringBuilder b = new StringBuilder(base);
		// The number is written in base 26, whose digits are 0-9 then a-p. Digits map to a-j and
		// letters shift by ten to k-z, so the suffix is all lowercase letters. Example: 36 is "1a"
		// in base 26, which becomes "bk".
		for (char c : Long.toString(System.nanoTime() * 100 + counter++, 26).toCharArray()) {
			b.append((char) (Character.isDigit(c) ? 'a' + c - '0' : c + 10));
		}
		return b.toString();
	}

	/** Registers a woman, with an optional search made before registering (logged as hers); returns the e-mail. */
	protected static String register(String first, String last, MLSSearchRequest search) throws Exception {
		// A fresh unique local part keeps each registration from colliding with e-mails made
		// earlier in the run.
		String email = unique("m") + "@example.com";
		Calendar birth = Calendar.getInstance();
		// Going back AGE years and ten more days puts the last birthday ten days in the past, so
		// the age worked out from this date is exactly AGE.
		birth.add(Calendar.YEAR, -AGE);
		birth.add(Calendar.DAY_OF_MONTH, -10);
		// When given, the search goes in as a one-element list; with no search, null is passed
		// instead.
		app().getLoginManager().registration(email, PASSWORD, first, last, MLSPathwayType.Direct, "78701", false,
				birth.getTime(), null, search == null ? null : Collections.singletonList(search), null);
		return email;
	}

	protected static MLSSearchRequest criteria(String first, String last) {
		// State TX matches the Austin, TX location that register gives, so a request for a
		// registered name finds that member.
		return new MLSSearchRequest(first, last, AGE, "TX", null, null);
	}

	protected static void logout() {
		// Both managers are cleared, so the next signIn or launch starts with neither the old
		// session nor the old member's profile.
		app().getLoginManager().logout();
		app().getProfileManager().logout();
	}

	/** Logs in through the Home tab's Login title button of a running app. */
	protected static void logIn(MLPMainActivity main, String email) {
		// Switching to Home first makes title button 1 the Login button; follow then returns the
		// login screen that the tap started.
		tab(main, MLPMainActivity.HOME_INDEX);
		main.onTitleButton1Clicked(null);
		MLPLoginActivity login = follow(main, MLPLoginActivity.class).get();
		type(login, R.id.textUserName, email);
		type(login, R.id.textPassword, PASSWORD);
		// Submits the form; callers keep using the same main activity, now as this member.
		click(login, R.id.btnLogin);
	}

	/** Opens the member's own public profile: Home, complete your profile, view my public profile. */
	protected static MLPObjectProfileActivity ownPublicProfile(MLPMainActivity main) {
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		home.completePressed(null);
		MLPMyProfileActivity mine = follow(home, MLPMyProfileActivity.class).get();
		mine.onViewMyPublicProfileClicked(null);
		return follow(mine, MLPObjectProfileActivity.class).get();
	}

	/**
	 * Picks the spinner entry whose LolayPair key, as text, equals code, and settles so the
	 * selection listener runs before returning. A code with no entry fails the test rather than
	 * leaving the default selected.
	 */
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
	protected static ActivityController<MLPSearchResultsActivity> search(MLPMainActivity main, String first, String last) {
		MLPSearchActivity search = tab(main, MLPMainActivity.SEARCH_INDEX);
		type(search, R.id.tbFristName, first);
		type(search, R.id.tbLastName, last);
		type(search, R.id.tbAge, String.valueOf(AGE));
		choose(search, R.id.spinnerUSStates, "TX");
		// Everything but the reason is filled by now, so this checks that the reason alone gates
		// Search Now. Position 1 is then chosen and settled so the button can be clicked.
		assertFalse(search.findViewById(R.id.btnSearchNow).isEnabled());
		((Spinner) search.findViewById(R.id.spinnerReasonForSearch)).setSelection(1);
		settle();
		click(search, R.id.btnSearchNow);
		// Returns the controller rather than the activity, so callers can drive its lifecycle as
		// well as call get().
		return follow(search, MLPSearchResultsActivity.class);
	}

	/** The text a list row shows (a header row, or the text of a result or history row). */
	protected static String row(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// Passing null as convertView makes the adapter build a new row, so the text read is what
		// it renders for that position now.
		View view = list.getAdapter().getView(position, null, list);
		// Header rows are bare TextViews; result and history rows keep their label in the
		// R.id.text child.
		TextView text = view instanceof TextView ? (TextView) view : view.findViewById(R.id.text);
		return text.getText().toString();
	}

	protected static int rows(Activity activity, int listId) {
		// Counts every adapter row, headers included.
		return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
	}

	/** Scrolls the list to its last row, as a person's fling would. */
	protected static void scrollToEnd(Activity activity, int listId) {
		ListView list = activity.findViewById(listId);
		// Selecting the last index is what brings in the list's next page; settle() lets that load
		// land before the caller counts rows again.
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
	}

	protected static void clickRow(Activity activity, int listId, int position) {
		ListView list = activity.findViewById(listId);
		// A freshly built row view is passed with the position and the list's item id, so the
		// activity's item-click listener runs as it would for a real tap.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		settle();
	}
}
