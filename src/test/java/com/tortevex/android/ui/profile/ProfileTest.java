/*
 * Robolectric tests of the My Profile screen, its editors for general info, home and work contact
 * info, and the profile photo. Each test starts with myProfile, which registers a new member, logs
 * in, stores the main activity in main and opens My Profile from the More tab. Edits go through
 * typing, spinner selection and the date picker, then Save; a saved form must finish, and the test
 * reads the refreshed subject profile or reopens the form to see the values come back. Photo tests
 * feed JPEG bytes in as camera or gallery results and check the size of the bitmap the screens
 * show.
 */
package com.tortevex.android.ui.profile;

import static com.tortevex.android.ui.home.HomeTest.PASSWORD;
import static com.tortevex.android.ui.home.HomeTest.assertStarted;
import static com.tortevex.android.ui.home.HomeTest.clickText;
import static com.tortevex.android.ui.home.HomeTest.register;
import static com.tortevex.android.ui.home.HomeTest.unique;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.MLPUtility;
import com.tortevex.android.ui.R;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.more.MLPMoreActivity;
import com.tortevex.android.ui.social.MLPSocialSetupActivity;

public class ProfileTest extends AppTest {

	/**
	 * Set by myProfile; the Home tab is reached through it, so every test must call myProfile
	 * first.
	 */
	private MLPMainActivity main;

	@Test
	public void myProfileShowsTheMemberAndOpensSocialSetupAndPublicProfile() throws Exception {
		MLPMyProfileActivity profile = myProfile("Dee");
		MLSProfile me = app().getProfileManager().getSubjectProfile();
		// The header joins first name, last name and age; the first name is the one myProfile
		// passed to register.
		assertEquals("Dee " + me.getLastName() + ", " + me.getAge(), text(profile, R.id.tvHeader));
		clickText(profile, profile.getString(R.string.mlp_social_header));
		assertStarted(profile, MLPSocialSetupActivity.class, 16);

		click(profile, R.id.mlp_myprofile_edit_public_layout);
		// peek leaves the start queued, so follow can still open the public profile after the
		// request code 18 is checked.
		assertEquals(18, shadowOf(profile).peekNextStartedActivityForResult().requestCode);
		MLPObjectProfileActivity mine = follow(profile, MLPObjectProfileActivity.class).get();
		assertEquals(me.getFullNameAge(), text(mine, R.id.tvNameAge));
		// A member created through register is expected to show this location.
		assertEquals("Location: Phoenix, AZ", text(mine, R.id.tvLocationLabel));
	}

	@Test
	public void generalInfoSavesAndTheRefreshedProfileShowsIt() throws Exception {
		MLPMyProfileActivity profile = myProfile("Eve");
		clickText(profile, "General Info");
		MLPGeneralInfoActivity general = follow(profile, MLPGeneralInfoActivity.class).get();
		assertEquals("Eve", text(general, R.id.tbFirstName));
		// These are the gender and birthdate a newly registered member is expected to start with.
		assertEquals("Female", spinner(general, R.id.spinnerGender).getSelectedItem().toString());
		assertEquals("3/15/1990", text(general, R.id.tbBirthdate));

		type(general, R.id.tbFirstName, "Eva");
		type(general, R.id.maiden_name, "Stone");
		type(general, R.id.tbHomeTown, "Dallas");
		select(spinner(general, R.id.spinnerHomeTownState), "Texas");
		click(general, R.id.tbBirthdate);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// The month argument is zero-based, so 0 is January and the field then reads 1/20/1991.
		picker.updateDate(1991, 0, 20);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("1/20/1991", text(general, R.id.tbBirthdate));
		click(general, R.id.btnSave);
		// A successful save finishes the form; the latest toast goes into the failure message to
		// show why it did not.
		assertTrue("not saved: " + toast(), general.isFinishing());

		MLSProfile me = app().getProfileManager().getSubjectProfile();
		assertEquals("Stone", me.getMaidenName());
		assertEquals("1/20/1991", MLPUtility.formatMdYYYY(me.getBirthdate()));
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		// The Home tab reads the refreshed profile: the new first name leads the name line, and
		// the state picked as Texas shows as TX.
		assertEquals("Eva " + me.getLastName() + ", " + me.getAge(), text(home, R.id.tvNameAge));
		assertEquals("Hometown: Dallas, TX", text(home, R.id.tvHometownLabel));
	}

	@Test
	public void homeContactInfoSavesAndReloads() throws Exception {
		MLPMyProfileActivity profile = myProfile("Flo");
		clickText(profile, "Home Contact Info");
		MLPHomeContactInfoActivity home = follow(profile, MLPHomeContactInfoActivity.class).get();
		assertEquals("", text(home, R.id.tbCity));
		type(home, R.id.tbCity, "Denver");
		select(spinner(home, R.id.spinnerState), "Colorado");
		click(home, R.id.btnSave);
		// The state spinner holds full names while the profile's city and state come back
		// abbreviated, as in Denver, CO.
		assertTrue("not saved: " + toast(), home.isFinishing());
		assertEquals("Denver, CO", app().getProfileManager().getSubjectProfile().getCityState());

		// Reopening the form from the same My Profile screen must load the stored values back into
		// the field and the spinner.
		clickText(profile, "Home Contact Info");
		home = follow(profile, MLPHomeContactInfoActivity.class).get();
		assertEquals("Denver", text(home, R.id.tbCity));
		assertEquals("Colorado", spinner(home, R.id.spinnerState).getSelectedItem().toString());
	}

	@Test
	public void workContactInfoSavesAndReloads() throws Exception {
		MLPMyProfileActivity profile = myProfile("Gus");
		clickText(profile, "Work Contact Info");
		MLPWorkContactInfoActivity work = follow(profile, MLPWorkContactInfoActivity.class).get();
		// A new member has no industry, which the spinner shows as this placeholder entry.
		assertEquals("No Industry Selected", spinner(work, R.id.spinnerIndustryType).getSelectedItem().toString());
		type(work, R.id.tbCompany, "Acme");
		select(spinner(work, R.id.spinnerIndustryType), "Information technology");
		select(spinner(work, R.id.spinnerJobRole), "Manager");
		click(work, R.id.btnSave);
		assertTrue("not saved: " + toast(), work.isFinishing());

		clickText(profile, "Work Contact Info");
		work = follow(profile, MLPWorkContactInfoActivity.class).get();
		assertEquals("Acme", text(work, R.id.tbCompany));
		assertEquals("Information technology", spinner(work, R.id.spinnerIndustryType).getSelectedItem().toString());
		assertEquals("Manager", spinner(work, R.id.spinnerJobRole).getSelectedItem().toString());
	}

	@Test
	public void saveStaysDisabledOnUnchangedOrEmptyInput() throws Exception {
		MLPMyProfileActivity profile = myProfile("Hal");
		clickText(profile, "General Info");
		MLPGeneralInfoActivity general = follow(profile, MLPGeneralInfoActivity.class).get();
		// Clearing the last name alone must disable Save.
		type(general, R.id.tbLastName, "");
		assertFalse("no last name", general.findViewById(R.id.btnSave).isEnabled());

		// Nothing stored yet: the loaded (empty) form cannot be saved, nor a city without a state.
		clickText(profile, "Home Contact Info");
		MLPHomeContactInfoActivity home = follow(profile, MLPHomeContactInfoActivity.class).get();
		assertFalse("unchanged", home.findViewById(R.id.btnSave).isEnabled());
		type(home, R.id.tbCity, "Waco");
		assertFalse("no state", home.findViewById(R.id.btnSave).isEnabled());

		clickText(profile, "Work Contact Info");
		MLPWorkContactInfoActivity work = follow(profile, MLPWorkContactInfoActivity.class).get();
		assertFalse("unchanged", work.findViewById(R.id.btnSave).isEnabled());
		// Industry and job role are both set, so only the missing company keeps Save disabled.
		select(spinner(work, R.id.spinnerIndustryType), "Retail");
		select(spinner(work, R.id.spinnerJobRole), "Owner");
		assertFalse("no company", work.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void photoFromCameraOrGalleryIsUploadedAndShown() throws Exception {
		MLPMyProfileActivity profile = myProfile("Ivy");
		MLPHomeActivity home = tab(main, MLPMainActivity.HOME_INDEX);
		click(home, R.id.imgProfilePhoto);
		// In the photo source dialog the positive button picks the camera and the negative button
		// the gallery; both ask for a result with request code 17.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		assertEquals(17, camera.requestCode);
		// The camera writes its picture to the file it was given and answers with no data.
		takePicture(main, camera, image(600, 400));
		MLSProfile me = app().getProfileManager().getSubjectProfile();
		assertNotNull("no photo after the refresh: " + toast(), me.getPhoto());
		// The 600x400 picture is expected back scaled to fit 128 on its longer side: 128 / 1.5 is
		// 85.3, shown as 128x85. The medium photo must also be cached in the store manager under
		// its URL.
		assertShows(home.findViewById(R.id.imgProfilePhoto), 128, 85);
		assertNotNull("not cached", app().getStoreManager().getPhoto(me.getPhoto().getMediumUrl()));

		// From My Profile, a picture picked in the gallery replaces it.
		clickText(profile, "Profile Photo");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		ShadowActivity.IntentForResult gallery = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, gallery.intent.getData());
		assertEquals(17, gallery.requestCode);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] square = image(1024, 1024);
		// The shadow content resolver answers the picked URI with the square JPEG, as the media
		// store would.
		shadowOf(profile.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(square));
		shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		settle();
		MLSProfile after = app().getProfileManager().getSubjectProfile();
		// A new upload must get a new medium URL, and the 1024x1024 square scales to 128x128.
		assertNotEquals(me.getPhoto().getMediumUrl(), after.getPhoto().getMediumUrl());
		assertShows(home.findViewById(R.id.imgProfilePhoto), 128, 128);

		// So does one taken with the camera from My Profile.
		clickText(profile, "Profile Photo");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		takePicture(profile, shadowOf(profile).getNextStartedActivityForResult(), image(400, 600));
		// The portrait 400x600 picture gives 85x128, the landscape case turned over; after is read
		// again so the thumbnail check below uses this latest photo.
		assertShows(home.findViewById(R.id.imgProfilePhoto), 85, 128);
		after = app().getProfileManager().getSubjectProfile();

		// My public profile loads its thumbnail, then the medium photo cached above, through the photo manager.
		click(profile, R.id.mlp_myprofile_edit_public_layout);
		MLPObjectProfileActivity mine = follow(profile, MLPObjectProfileActivity.class).get();
		assertShows(mine.findViewById(R.id.imgProfilePhoto), 85, 128);
		assertNotNull("thumbnail not cached", app().getStoreManager().getPhoto(after.getPhoto().getSmallUrl()));
	}

	// Helpers

	/** Registers a fresh member, logs in through the app and opens My Profile from the More tab. */
	private MLPMyProfileActivity myProfile(String first) throws Exception {
		// The value register returns serves as the login name, with the shared test password.
		main = launchLoggedIn(register(first, unique()), PASSWORD);
		MLPMoreActivity more = tab(main, MLPMainActivity.MORE_INDEX);
		click(more, R.id.my_profile_layout);
		return follow(more, MLPMyProfileActivity.class).get();
	}

	private static void takePicture(Activity activity, ShadowActivity.IntentForResult camera, byte[] picture) throws Exception {
		// The camera intent carries the output file URI in EXTRA_OUTPUT; the picture is written to
		// that path before the result arrives, and the result has no data intent.
		try (OutputStream out = new FileOutputStream(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		settle();
	}

	private static Spinner spinner(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** Picks the entry with this label, as a touch in the spinner's list would. */
	private static void select(Spinner spinner, String label) {
		// Compares against each entry's toString, the text the spinner shows; settle after
		// setSelection lets queued work from the selection run, and a label with no entry fails
		// the test.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (label.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
				settle();
				return;
			}
		}
		throw new AssertionError("no entry " + label);
	}

	/** A JPEG picture of this size, as a camera or the gallery would hold it. */
	private static byte[] image(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One solid colour is enough since only the dimensions are checked; JPEG at quality 90
		// gives the encoded bytes a camera or gallery file would hold.
		bitmap.eraseColor(0xff3366cc);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void assertShows(ImageView view, int width, int height) {
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		// Width and height are compared as one string such as 128x85, so a failure shows both
		// sides at once.
		assertEquals(width + "x" + height, shown.getWidth() + "x" + shown.getHeight());
	}
}
