/*
 * Drives the registration screen, opened from the main activity's second title button or from
 * Home. It covers filling the form and the date picker, the checks that reject a field with a
 * toast, the underage lock, and the result that flows back through the main activity. Shared
 * helpers fill the form and pick the date, so each test states only the values that matter to it.
 * Each fill uses a new e-mail, so repeated runs register new members.
 */
package com.tortevex.android.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.MLPWebActivity;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.subscription.MLPSubscriptionActivity;

public class RegistrationTest extends AppTest {

	@Test
	public void registrationCreatesTheMemberAndLogsIn() {
		MLPMainActivity main = launch();
		MLPRegistrationActivity screen = startRegistration(main);

		// The terms text links to the config's terms page.
		TextView terms = screen.findViewById(R.id.textViewTOS);
		((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class)[0].onClick(terms);
		// The terms text's first clickable span is clicked as a tap would; it is expected to open
		// the web activity.
		Intent web = shadowOf(screen).getNextStartedActivity();
		assertEquals(MLPWebActivity.class.getName(), web.getComponent().getClassName());
		// The target travels as a serializable extra, so it is compared by its string form.
		assertEquals(app().getMlpBaseUrl() + "/pages/terms", String.valueOf(web.getSerializableExtra(MLPWebActivity.TARGET_EXTRA)));

		String email = fill(screen, "Female", LocalDate.of(1985, 4, 17), "78701");
		// Choosing Female in fill makes the maiden name field appear.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.maiden_name).getVisibility());
		type(screen, R.id.maiden_name, "Berg");
		// The picked date is shown as month/day/year with no leading zeros.
		assertEquals("4/17/1985", text(screen, R.id.tbBirthdate));
		assertTrue(screen.findViewById(R.id.btnRegister).isEnabled());
		click(screen, R.id.btnRegister);

		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// A successful registration also logs the member in, sending the same Login broadcast that
		// a login sends.
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "Login".equals(i.getAction())));
		MLSProfile profile = app().getProfileManager().getSubjectProfile();
		assertEquals("Berg", profile.getMaidenName());
		Activity home = tab(main, MLPMainActivity.HOME_INDEX);
		assertTrue(text(home, R.id.tvNameAge), text(home, R.id.tvNameAge).startsWith("Ann Lee, "));
		assertEquals("Location: Austin, TX", text(home, R.id.tvLocationLabel));
		assertEquals(View.GONE, main.findViewById(R.id.mlp_title_button1_layout).getVisibility());

		// The member can log in again with the new account.
		app().getLoginManager().logout();
		// Logging in with the password fill used shows the account now exists on the server.
		launchLoggedIn(email, "annlee-1");
	}

	@Test
	public void invalidFieldsAreReportedAndNothingIsSent() {
		MLPMainActivity main = launch();
		MLPRegistrationActivity screen = startRegistration(main);
		// A four-digit postal code and no birthdate are the last two failures the checks below
		// reach.
		fill(screen, "Male", null, "7870");

		// Each field is fixed in turn, so each click meets the next failing check; the expected
		// order is e-mail, password, birthdate, then postal code.
		type(screen, R.id.tbEmail, "ann.example.com");
		assertRejected(screen, "Invalid Email:\nPlease enter a valid email address.");
		type(screen, R.id.tbEmail, "ann@example.com");
		type(screen, R.id.tbPassword, "short");
		assertRejected(screen, "Invalid Password:\nYour password must be at least 6 characters long.");
		type(screen, R.id.tbPassword, "annlee-1");
		// Without a birthdate the button is disabled; the check behind it names the birthdate.
		assertFalse(screen.findViewById(R.id.btnRegister).isEnabled());
		assertRejected(screen, "Birthdate Required:\nPlease enter a valid birthdate.");
		pickBirthdate(screen, LocalDate.of(1980, 1, 2));
		assertRejected(screen, "Invalid Postal Code:\nPlease enter a valid postal code.");
	}

	@Test
	public void underAgeRegistrationLocksRegistration() {
		MLPMainActivity main = launch();
		MLPRegistrationActivity screen = startRegistration(main);
		// A member ten years old is under the age the app accepts.
		fill(screen, "Male", LocalDate.now().minusYears(10), "78701");
		click(screen, R.id.btnRegister);

		assertEquals("Sorry, we cannot process your registration at this time.", toast());
		assertTrue(screen.isFinishing());
		// The lock is held by the application object, so it outlasts this screen.
		assertTrue(app().getUnderageLock());
		assertNull(app().getLoginManager().getCurrentLogin());

		// Registration stays locked: the screen closes before showing its form.
		MLPRegistrationActivity again = startRegistration(main);
		assertTrue(again.isFinishing());
		// The form was never built, so its button is not found.
		assertNull(again.findViewById(R.id.btnRegister));
	}

	@Test
	public void registrationFromWhoSearchedForYouGoesOnToTheSubscription() {
		MLPMainActivity main = launch();
		Activity home = tab(main, MLPMainActivity.HOME_INDEX);
		// This Home button has no id, so it is found by its label inside the content view.
		buttonWithText((ViewGroup) home.findViewById(android.R.id.content), home.getString(R.string.wsfy_title_subject)).performClick();
		settle();
		// Home asks for registration with request code 3, where the title bar uses 1.
		ActivityController<MLPRegistrationActivity> registration = open(main, 3);
		fill(registration.get(), "Male", LocalDate.of(1980, 1, 2), "78701");
		click(registration.get(), R.id.btnRegister);
		assertNotNull(app().getLoginManager().getCurrentLogin());

		// The result reaches Home through the main activity; a member without premium is offered it.
		shadowOf(main).receiveResult(registration.getIntent(), shadowOf(registration.get()).getResultCode(), null);
		settle();
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MLPSubscriptionActivity.class.getName(), next.intent.getComponent().getClassName());
		// The new member has no premium, so the subscription screen follows with request code 7.
		assertEquals(7, next.requestCode);
	}

	private static MLPRegistrationActivity startRegistration(MLPMainActivity main) {
		click(main, R.id.mlp_title_button2);
		return open(main, 1).get();
	}

	/** Opens the registration screen the given activity asked for with the given request code. */
	private static ActivityController<MLPRegistrationActivity> open(Activity from, int requestCode) {
		// peek leaves the request queued, so follow below can still take it.
		ShadowActivity.IntentForResult asked = shadowOf(from).peekNextStartedActivityForResult();
		assertNotNull("nothing started for a result", asked);
		assertEquals(requestCode, asked.requestCode);
		return follow(from, MLPRegistrationActivity.class);
	}

	/** Fills the form for Ann Lee with a fresh e-mail, picking the birthdate (if any) in the date picker. */
	private static String fill(MLPRegistrationActivity screen, String gender, LocalDate birth, String zip) {
		// nanoTime makes each e-mail new across calls and runs.
		String email = "ann.lee." + System.nanoTime() + "@example.com";
		type(screen, R.id.tbFirstName, "Ann");
		type(screen, R.id.tbLastName, "Lee");
		type(screen, R.id.tbEmail, email);
		type(screen, R.id.tbPassword, "annlee-1");
		type(screen, R.id.tbPostalCode, zip);
		Spinner spinner = screen.findViewById(R.id.spinnerGender);
		// Selects the entry whose label matches; if none matches, the spinner keeps its default.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (gender.equals(spinner.getItemAtPosition(i).toString())) spinner.setSelection(i);
		}
		// Lets the selection's listener run before the birthdate is picked.
		settle();
		if (birth != null) pickBirthdate(screen, birth);
		return email;
	}

	private static void pickBirthdate(MLPRegistrationActivity screen, LocalDate birth) {
		// Tapping the birthdate field opens a date picker, which is taken as the latest dialog
		// shown.
		click(screen, R.id.tbBirthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so April, month value 4, is passed as 3.
		picker.updateDate(birth.getYear(), birth.getMonthValue() - 1, birth.getDayOfMonth());
		// Pressing the positive button is what writes the date into the form.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private static void assertRejected(MLPRegistrationActivity screen, String message) {
		// Clears earlier toasts so that toast() returns only what this click showed.
		ShadowToast.reset();
		click(screen, R.id.btnRegister);
		assertEquals(message, toast());
		assertFalse(screen.isFinishing());
		// A rejected click must not log anyone in.
		assertNull(app().getLoginManager().getCurrentLogin());
	}

	private static Button buttonWithText(ViewGroup group, String label) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// The search is depth-first, so nested groups are searched before later siblings and
			// the first matching Button in that order wins.
			if (child instanceof Button && label.contentEquals(((Button) child).getText())) return (Button) child;
			if (child instanceof ViewGroup) {
				Button found = buttonWithText((ViewGroup) child, label);
				if (found != null) return found;
			}
		}
		return null;
	}
}
