package com.tortevex.android.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;

public class SocialTest extends AppTest {

	private static final String PASSWORD = "social1";

	/** A fresh member, registered and connected to the given networks through the app's managers, then logged out. */
	private static String member(MLSSocialType... networks) throws Exception {
		String email = "social" + System.nanoTime() + "@example.com";
		app().getLoginManager().registration(email, PASSWORD, "Sam", "Social", MLSPathwayType.Direct, "78701", true,
				new GregorianCalendar(1980, 0, 15).getTime(), null, null, null);
		app().getLoginManager().login(email, PASSWORD);
		for (MLSSocialType network : networks) {
			app().getSocialManager().connected(network);
		}
		app().getLoginManager().logout();
		return email;
	}

	/** What a browser gets for the URL. */
	private static String browse(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The href of the page's link with the given id, resolved against the page's URL. */
	private static String link(String page, String pageUrl, String id) {
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue("no link " + id + " in " + page, m.find());
		return URI.create(pageUrl).resolve(m.group(1).replace("&amp;", "&")).toString();
	}

	@Test
	public void setupConnectsThroughTheNetworkPageAndDisconnects() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(), PASSWORD);
		MLPSocialActivity social = tab(main, MLPMainActivity.SOCIAL_INDEX);
		ListView sample = social.findViewById(R.id.feed_list);
		assertTrue(sample.getAdapter() instanceof MLPSocialSampleFeedAdapter);
		assertEquals(3, sample.getAdapter().getCount());
		sample.performItemClick(sample.getAdapter().getView(1, null, sample), 1, 1);
		Activity setup = follow(social, MLPSocialSetupActivity.class).get();
		assertEquals(View.VISIBLE, setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout).getVisibility());

		click(setup, R.id.mlp_social_setup_facebook_connect_button);
		ActivityController<MLPSocialConnectWebActivity> web = follow(setup, MLPSocialConnectWebActivity.class);
		WebView view = web.get().findViewById(R.id.mlp_social_setup_web_view);
		// The WebView opens the network's page, the person taps Allow, and the page then heads for the app's scheme.
		String pageUrl = shadowOf(view).getLastLoadedUrl();
		String allowUrl = link(browse(pageUrl), pageUrl, "allow");
		String next = link(browse(allowUrl), allowUrl, "done");
		assertEquals("mylife:dismiss", next);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next));
		settle();
		assertTrue(web.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());

		MLSSocialManager manager = app().getSocialManager();
		assertTrue(manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.mlp_social_setup_facebook_connected_layout).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout).getVisibility());
		assertEquals(manager.getSubjectConnectionType(MLSSocialType.FACEBOOK).getProfileNickname(),
				text(setup, R.id.mlp_social_setup_facebook_nickname_text));
		assertEquals("Austin", text(setup, R.id.mlp_social_setup_facebook_location_text));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.mlp_social_setup_twitter_disconnected_layout).getVisibility());

		click(setup, R.id.mlp_social_setup_facebook_disconnect_button);
		assertFalse(manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK));
		assertEquals(View.VISIBLE, setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout).getVisibility());
		assertEquals(View.GONE, setup.findViewById(R.id.mlp_social_setup_facebook_connected_layout).getVisibility());
	}
}
