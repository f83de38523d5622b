/*
 * Exercises the mail tab, the message screen and the compose screen against the server. Members
 * and messages are created first through the app's login and mail managers while signed in as the
 * sender. The UI is then launched as the recipient or the sender, and rows are read through the
 * list adapter, so checks see the views a user would. Results from the message and compose screens
 * are handed to the main activity by hand, since the list is only expected to change when they
 * arrive. Opening a push is replayed through the push manager and delivered either to the running
 * main activity or to a newly started one.
 */
package com.tortevex.android.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.mail.MLSMailContact;
import com.tortevex.android.manager.mail.MLSMailMessage;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;
import com.urbanairship.push.PushManager;

public class MailTest extends AppTest {

	/**
	 * Both members are expected to exist on the server with these passwords; neither is registered
	 * here.
	 */
	private static final String JANE = "jane.doe@example.com", JANE_PW = "janedoe1";
	private static final String JOHN = "john.roe@example.com", JOHN_PW = "johnroe1";

	@Test
	public void mailTabListsBothBoxesMarksUnreadPagesOnScrollAndAsksToLogInAfterLogout() throws Exception {
		long jane = signIn(JANE, JANE_PW);
		// A random e-mail gives a new member with empty boxes, so the counts below are exact.
		String email = "mail-" + UUID.randomUUID() + "@example.com";
		Calendar birthday = Calendar.getInstance();
		birthday.set(1980, Calendar.MARCH, 3);
		// The new member is registered through the login manager; only its e-mail and password are
		// used later.
		app().getLoginManager().registration(email, "fresh-pw1", "Fresh", "Member", MLSPathwayType.Direct, "78701", true, birthday.getTime(), null, null, null);
		long fresh = signIn(email, "fresh-pw1");
		// Jane is added as a contact of the new member before the sends.
		app().getMailManager().addContact(new MLSMailContact(fresh, jane, "Jane", "Doe"));
		// Twenty-one sends overflow a twenty-row page by one: the sent box first shows Page 20
		// down to Page 1, and Page 0 arrives with the next page.
		for (int i = 0; i < 21; i++) {
			app().getMailManager().sendMessage(fresh, jane, "Page " + i, "body", "FRIEND");
		}
		// Jane's message is the only one in the new member's inbox.
		String hello = send(JANE, JANE_PW, fresh, "Hello fresh", "FRIEND").getSubject();

		MLPMainActivity main = launchLoggedIn(email, "fresh-pw1");
		MLPMailActivity mail = tab(main, MLPMainActivity.MAIL_INDEX);
		ListView list = mail.findViewById(R.id.lvMail);
		// The inbox is the box shown first.
		assertEquals(1, list.getCount());
		assertEquals(hello, row(list, 0).getSubject());
		// The message is unread, so the sender's name carries a colour span.
		assertTrue(marked(sender(list, 0)));
		assertEquals("Jane Doe", sender(list, 0).toString());

		click(mail, R.id.btnMailSent);
		// One page of 20, newest first.
		assertEquals(20, list.getCount());
		assertEquals("Page 20", row(list, 0).getSubject());
		assertEquals("Jane Doe", sender(list, 0).toString());
		// Reaching the last row asks for the next page (page 1).
		list.setSelection(19);
		// Row 19 is the last row of the first page, and selecting it is what asks for more.
		settle();
		assertEquals(21, list.getCount());
		assertEquals("Page 0", row(list, 20).getSubject());

		// Logs out from the More tab, where the second title button is Logout.
		tab(main, MLPMainActivity.MORE_INDEX);
		click(main, R.id.mlp_title_button2);
		tab(main, MLPMainActivity.MAIL_INDEX);
		// Logging out empties the list that is already shown and puts the please-login text in its
		// place.
		assertEquals(0, list.getCount());
		assertEquals(mail.getString(R.string.pleaseLogin), text(mail, R.id.noMailResults));
		assertEquals(View.VISIBLE, mail.findViewById(R.id.noMailResults).getVisibility());
	}

	@Test
	public void aTappedRowShowsTheMessageAndComesBackRead() throws Exception {
		MLSMailMessage sent = send(JANE, JANE_PW, signIn(JOHN, JOHN_PW), "Read me", "FRIEND");
		MLPMainActivity main = launchLoggedIn(JOHN, JOHN_PW);
		MLPMailActivity mail = tab(main, MLPMainActivity.MAIL_INDEX);
		ListView list = mail.findViewById(R.id.lvMail);
		// The new message starts unread.
		assertTrue(marked(sender(list, position(list, sent.getSubject()))));

		MLPMailMessageActivity message = open(main, list, sent.getSubject());
		assertEquals("From: Jane Doe", text(message, R.id.mail_from_text));
		assertEquals("To: John Roe", text(message, R.id.mail_to_text));
		assertEquals(sent.getSentDateTimeText(), text(message, R.id.mail_sentdate_text));
		assertEquals(sent.getSubject(), text(message, R.id.mail_subject_text));
		assertEquals(sent.getBody(), text(message, R.id.mail_body_text));

		click(message, R.id.mlp_title_back_button);
		// The back button finishes the message screen, and handing its result to the main activity
		// is what reloads the row as read.
		returnResult(message, main);
		assertFalse(marked(sender(list, position(list, sent.getSubject()))));
	}

	@Test
	public void deleteFromTheMenuRemovesTheMessageFromTheList() throws Exception {
		MLSMailMessage sent = send(JANE, JANE_PW, signIn(JOHN, JOHN_PW), "Delete me", "FRIEND");
		MLPMainActivity main = launchLoggedIn(JOHN, JOHN_PW);
		ListView list = ((MLPMailActivity) tab(main, MLPMainActivity.MAIL_INDEX)).findViewById(R.id.lvMail);
		MLPMailMessageActivity message = open(main, list, sent.getSubject());

		// The delete item is run as a pick from the menu; true means it was handled.
		assertTrue(shadowOf(message).clickMenuItem(R.id.mlp_mail_delete_item));
		settle();
		assertTrue(message.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(message).getResultCode());
		returnResult(message, main);
		// Once the result is delivered the deleted row is no longer in the list.
		assertEquals(-1, position(list, sent.getSubject()));
	}

	@Test
	public void replyOpensComposeFilledFromTheMessageAndSendsItBack() throws Exception {
		MLSMailMessage sent = send(JANE, JANE_PW, signIn(JOHN, JOHN_PW), "Reply to me", "FAMILY");
		MLPMainActivity main = launchLoggedIn(JOHN, JOHN_PW);
		ListView list = ((MLPMailActivity) tab(main, MLPMainActivity.MAIL_INDEX)).findViewById(R.id.lvMail);
		MLPMailMessageActivity message = open(main, list, sent.getSubject());

		// On the message screen the first title button is Reply.
		click(message, R.id.mlp_title_button1);
		ActivityController<MLPMailComposeActivity> controller = follow(message, MLPMailComposeActivity.class);
		MLPMailComposeActivity compose = controller.get();
		// The recipient spinner starts on the sender's id, and the reason spinner starts on the
		// message's own relationship type.
		assertEquals(sent.getSenderId(), selected(compose, R.id.mail_recipient_spinner).first);
		assertEquals("FAMILY", selected(compose, R.id.mail_reason_spinner).first);
		assertEquals("Re: " + sent.getSubject(), text(compose, R.id.mail_subject_text));
		// The quoted body opens with the sent date and the sender's name, then a blank line, then
		// the original body.
		assertEquals("On " + sent.getSentDateText() + ", Jane Doe wrote:\n\n" + sent.getBody(), text(compose, R.id.mail_body_text));
		assertTrue(compose.findViewById(R.id.mlp_title_button1).isEnabled());

		// The user types, switches to another app and comes back: what was typed and picked stays.
		type(compose, R.id.mail_body_text, "See you soon");
		choose(compose, R.id.mail_reason_spinner, "FRIEND");
		// A full pause-to-resume round trip, as when another app comes to the front and then
		// leaves.
		controller.pause().stop().restart().start().resume();
		settle();
		assertEquals("See you soon", text(compose, R.id.mail_body_text));
		assertEquals("FRIEND", selected(compose, R.id.mail_reason_spinner).first);

		click(compose, R.id.mlp_title_button1);
		assertEquals(compose.getString(R.string.message_sent), toast());
		assertTrue(compose.isFinishing());
		// The reply shows on the first page of 20 in the sender's sent box.
		assertNotNull(find(app().getMailManager().sentMessages(0, 20).getMessages(), "Re: " + sent.getSubject()));
	}

	@Test
	public void composeSendsToAContactWhoFindsItInTheInbox() throws Exception {
		long john = signIn(JOHN, JOHN_PW);
		String subject = "Composed " + UUID.randomUUID();
		MLPMainActivity main = launchLoggedIn(JANE, JANE_PW);
		MLPMailActivity mail = tab(main, MLPMainActivity.MAIL_INDEX);
		// The sent box is shown before composing, so the reload after returning can be checked.
		click(mail, R.id.btnMailSent);
		ListView list = mail.findViewById(R.id.lvMail);
		// On the Mail tab the first title button opens compose.
		click(main, R.id.mlp_title_button1);
		MLPMailComposeActivity compose = follow(main, MLPMailComposeActivity.class).get();
		// Recipients are matched by member id and reasons by their type string.
		choose(compose, R.id.mail_recipient_spinner, john);
		choose(compose, R.id.mail_reason_spinner, "FRIEND");
		type(compose, R.id.mail_subject_text, subject);
		type(compose, R.id.mail_body_text, "Hi John");
		click(compose, R.id.mlp_title_button1);
		assertEquals(compose.getString(R.string.message_sent), toast());
		assertTrue(compose.isFinishing());

		// Back from compose, the sent box is reloaded.
		assertEquals(-1, position(list, subject));
		// The new message is not in the list until compose's result arrives and the sent box is
		// reloaded.
		returnResult(compose, main);
		// In the sent box a row names the recipient.
		assertEquals("John Roe", sender(list, position(list, subject)).toString());

		// Signed in as John, his inbox as the manager returns it must hold the message with its
		// body and reason.
		signIn(JOHN, JOHN_PW);
		MLSMailMessage received = find(app().getMailManager().inboxMessages(0, 20).getMessages(), subject);
		assertEquals("Hi John", received.getBody());
		assertEquals("FRIEND", received.getRelationshipType());
	}

	@Test
	public void sendStaysDisabledUntilBothRecipientAndReasonAreChosen() throws Exception {
		long john = signIn(JOHN, JOHN_PW);
		MLPMainActivity main = launchLoggedIn(JANE, JANE_PW);
		tab(main, MLPMainActivity.MAIL_INDEX);
		click(main, R.id.mlp_title_button1);
		MLPMailComposeActivity compose = follow(main, MLPMailComposeActivity.class).get();
		View send = compose.findViewById(R.id.mlp_title_button1);
		type(compose, R.id.mail_subject_text, "Never sent");
		// A subject alone does not enable Send.
		assertFalse(send.isEnabled());
		choose(compose, R.id.mail_recipient_spinner, john);
		assertFalse(send.isEnabled());
		choose(compose, R.id.mail_reason_spinner, "FRIEND");
		assertTrue(send.isEnabled());
		// The entry holding the unknown id counts as no recipient, so Send is disabled again.
		choose(compose, R.id.mail_recipient_spinner, MLPGlobals.LONG_UNKNOWN);
		assertFalse(send.isEnabled());
		// A real touch goes through the view's disabled state, which performClick would skip.
		tap(send);
		// No toast and no finishing means nothing was sent.
		assertNull(toast());
		assertFalse(compose.isFinishing());
	}

	@Test
	public void anOpenedPushSwitchesToMailAndShowsTheMessage() throws Exception {
		MLSMailMessage sent = send(JANE, JANE_PW, signIn(JOHN, JOHN_PW), "Pushed", "FRIEND");
		MLPMainActivity main = launchLoggedIn(JOHN, JOHN_PW);
		// Opening the push asks for the main activity.
		Intent opened = openNotification(sent.getId());
		assertEquals(MLPMainActivity.class.getName(), opened.getComponent().getClassName());

		// The app is running: the single-top main activity gets the intent.
		newIntent(main, opened);
		assertEquals(MLPMainActivity.MAIL_INDEX, tabs(main).getCurrentTab());
		// The main activity switches to Mail and opens the message screen for the pushed id.
		assertEquals(sent.getSubject(), text(follow(main, MLPMailMessageActivity.class).get(), R.id.mail_subject_text));

		// The app is not running: the main activity starts with it.
		MLPMainActivity started = Robolectric.buildActivity(MLPMainActivity.class, opened).setup().get();
		settle();
		assertEquals(MLPMainActivity.MAIL_INDEX, tabs(started).getCurrentTab());
		assertEquals(sent.getSubject(), text(follow(started, MLPMailMessageActivity.class).get(), R.id.mail_subject_text));
	}

	@Test
	public void aMessageOutsideTheMembersMailShowsMismatchAndCloses() throws Exception {
		MLSMailMessage sent = send(JANE, JANE_PW, signIn(JOHN, JOHN_PW), "Not for Maria", "FRIEND");
		// A third member who is neither the sender nor the recipient of the message.
		MLPMainActivity main = launchLoggedIn("maria.garcia@example.com", "mgarcia-7");
		newIntent(main, openNotification(sent.getId()));
		MLPMailMessageActivity message = follow(main, MLPMailMessageActivity.class).get();
		assertTrue(message.isFinishing());
		// The screen closes with the mismatch error toast, whose title starts the message.
		assertTrue(toast(), toast().startsWith(message.getString(R.string.error_3018_title)));
		// The mismatch does not log the member out.
		assertNotNull(app().getLoginManager().getCurrentLogin());
	}

	// Setup goes through the app's own managers, logged in as the sender.

	/** Sends a message with a unique subject and returns it as the sender's sent box holds it. */
	private static MLSMailMessage send(String email, String password, long to, String subject, String reason) throws Exception {
		// Signs in as the sender, so the send and the sent box read below are theirs.
		long from = signIn(email, password);
		// A random suffix keeps the subject unique across runs, so find below matches only this
		// message.
		String unique = subject + " " + UUID.randomUUID();
		app().getMailManager().sendMessage(from, to, unique, "Body of " + unique, reason);
		// The message just sent is the newest, so it is expected on the first page of 20; null
		// comes back if it is not there.
		return find(app().getMailManager().sentMessages(0, 20).getMessages(), unique);
	}

	/**
	 * Linear search that returns the first message with exactly this subject, or null.
	 */
	private static MLSMailMessage find(List<MLSMailMessage> messages, String subject) {
		for (MLSMailMessage message : messages) {
			if (message.getSubject().equals(subject)) return message;
		}
		return null;
	}

	/** Plays the user opening a push about the message; returns the activity the app then asks for. */
	private static Intent openNotification(long messageId) {
		while (shadowOf(app()).getNextStartedActivity() != null);
		// Earlier starts were emptied from the application's queue just above, so the next start
		// read is the push's; the extras carry the message id as a string under messageId.
		PushManager.shared().openNotification(app(), "New mail", Collections.singletonMap("messageId", String.valueOf(messageId)));
		settle();
		Intent intent = shadowOf(app()).getNextStartedActivity();
		assertNotNull("nothing started", intent);
		return intent;
	}

	/** Delivers an intent to a running single-top activity, as the system does. */
	private static void newIntent(Activity activity, Intent intent) {
		((android.app.Instrumentation) ReflectionHelpers.getField(activity, "mInstrumentation")).callActivityOnNewIntent(activity, intent);
		// Settles after onNewIntent has been run through the activity's Instrumentation, read by
		// reflection, which is the way the framework delivers to a single-top activity.
		settle();
	}

	private static MLSMailMessage row(ListView list, int position) {
		// Items are the adapter's MLSMailMessage objects.
		return (MLSMailMessage) list.getItemAtPosition(position);
	}

	private static int position(ListView list, String subject) {
		for (int i = 0; i < list.getCount(); i++) {
			if (row(list, i).getSubject().equals(subject)) return i;
		}
		// -1 when no row has the subject.
		return -1;
	}

	/** The name a row shows: the sender's, or the recipient's in the sent box. */
	private static CharSequence sender(ListView list, int position) {
		// Builds a new row view through the adapter, with no old view to reuse, and reads its
		// sender text.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.sender_text)).getText();
	}

	/** Unread rows show the name in colour. */
	private static boolean marked(CharSequence name) {
		// True when any ForegroundColorSpan covers part of the name; the name must be Spanned, and
		// plain text would fail the cast.
		return ((Spanned) name).getSpans(0, name.length(), ForegroundColorSpan.class).length > 0;
	}

	private static MLPMailMessageActivity open(MLPMainActivity main, ListView list, String subject) {
		int position = position(list, subject);
		assertTrue("no row " + subject, position >= 0);
		// performItemClick needs a view for the row, so one is made from the adapter, as a tap on
		// that row would supply.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
		return follow(main, MLPMailMessageActivity.class).get();
	}

	/** Hands a finished activity's result to the one that started it, as the system would. */
	private static void returnResult(Activity finished, Activity caller) {
		// Passes the finished activity's starting intent, result code and result data to the
		// caller's onActivityResult.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		settle();
	}

	@SuppressWarnings("unchecked")
	private static SpinnerPair<Object> selected(Activity activity, int id) {
		// Each spinner entry is a SpinnerPair whose first field is the value the checks compare.
		return (SpinnerPair<Object>) ((Spinner) activity.findViewById(id)).getSelectedItem();
	}

	/** Picks the spinner entry with the given value, as a touch on it would. */
	private static void choose(Activity activity, int id, Object value) {
		Spinner spinner = activity.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Matches on the pair's first value, such as a member id or a reason string.
			if (value.equals(((SpinnerPair<?>) spinner.getItemAtPosition(i)).first)) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		// A missing value fails the test at once instead of leaving the old selection in place.
		throw new AssertionError("no " + value + " in spinner");
	}

	/** A finger tap, which a disabled view ignores. */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point, 50 ms apart, inside the view's bounds; a disabled view
		// takes them without clicking.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}
}
