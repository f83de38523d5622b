/*
 * Drives a first and a later cold start of the main activity under Robolectric. The splash is
 * asked for with a result, the bootstrap's Config broadcast is awaited, and the splash's result is
 * handed back by hand. Only the first launch goes on to the quick tour before the five tabs. The
 * main activity's static splashed flag lasts for the whole process, so the second half clears it
 * to replay a fresh start.
 */
package com.tortevex.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import com.tortevex.android.AppTest;
import com.tortevex.android.ui.home.MLPHomeActivity;
import com.tortevex.android.ui.mail.MLPMailActivity;
import com.tortevex.android.ui.more.MLPMoreActivity;
import com.tortevex.android.ui.search.MLPSearchActivity;
import com.tortevex.android.ui.social.MLPSocialActivity;
import com.tortevex.android.ui.tours.MLPQuickTourActivity;
import com.tortevex.android.ui.widgets.EcoGallery;

public class StartTest extends AppTest {

	@Test
	public void appStartsWithFiveTabsSplashAndFirstTour() {
		MLPMainActivity main = Robolectric.buildActivity(MLPMainActivity.class).setup().get();
		// setup() runs the main activity through create and resume, during which it asks for the
		// splash with startActivityForResult; the recorded request is kept so it can be answered
		// later.
		Intent splash = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MLPSplashscreenActivity.class.getName(), splash.getComponent().getClassName());
		settle();

		// The bootstrap fetched the config and broadcast Config, which closes the splash; the
		// system then hands its result to the main activity, and this first launch shows the tour.
		assertNotNull(app().getBootstrapManager().getCurrentConfig());
		assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "Config".equals(i.getAction())));
		// A cancelled result with no data is what the main activity receives when the splash
		// closes; the tour is expected to start only after this result arrives.
		shadowOf(main).receiveResult(splash, android.app.Activity.RESULT_CANCELED, null);
		ActivityController<MLPQuickTourActivity> tour = follow(main, MLPQuickTourActivity.class);
		// The tour's gallery is expected to hold exactly five pages.
		assertEquals(5, ((EcoGallery) tour.get().findViewById(R.id.gallery)).getAdapter().getCount());
		assertEquals(View.VISIBLE, tour.get().findViewById(R.id.btnGoToDashboard).getVisibility());
		click(tour.get(), R.id.btnGoToDashboard);
		assertTrue(tour.get().isFinishing());

		assertTrue(tab(main, MLPMainActivity.HOME_INDEX) instanceof MLPHomeActivity);
		assertTrue(tab(main, MLPMainActivity.SOCIAL_INDEX) instanceof MLPSocialActivity);
		assertTrue(tab(main, MLPMainActivity.SEARCH_INDEX) instanceof MLPSearchActivity);
		assertTrue(tab(main, MLPMainActivity.MAIL_INDEX) instanceof MLPMailActivity);
		assertTrue(tab(main, MLPMainActivity.MORE_INDEX) instanceof MLPMoreActivity);

		// A later launch goes straight to the tabs after the splash.
		while (shadowOf(main).getNextStartedActivity() != null);
		// The first launch's starts were emptied from the queue just above, so the checks below
		// see only the second launch's; clearing the static flag by reflection makes the splash
		// show again as in a new process.
		ReflectionHelpers.setStaticField(MLPMainActivity.class, "splashed", false);
		MLPMainActivity again = Robolectric.buildActivity(MLPMainActivity.class).setup().get();
		settle();
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
		// After the splash's result on the later launch nothing else is asked for, so there is no
		// tour.
		assertNull(shadowOf(again).getNextStartedActivityForResult());
	}
}
