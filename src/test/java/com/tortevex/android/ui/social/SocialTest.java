/*
 * Tests the Social tab against the server's social networks. member() registers a member and
 * connects the chosen networks through the managers, then logs out so each test can launch signed
 * in. Screen checks go through row(), which flattens a feed row into the text a person sees, and
 * shown(), which counts a view as visible only when it and every ancestor are. The setup test
 * walks the connect pages by fetching them with browse() and link(), and the detail tests confirm
 * changes on the network's own page through viewOn() and browse().
 */
package com.tortevex.android.ui.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import com.tortevex.android.AppTest;
import com.tortevex.android.manager.login.MLSPathwayType;
import com.tortevex.android.manager.social.MLSSocialFeedItem;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.social.MLSSocialType;
import com.tortevex.android.ui.MLPMainActivity;
import com.tortevex.android.ui.R;

public class SocialTest extends AppTest {

	private static final String PASSWORD = "social1";

	/** A fresh member, registered and connected to the given networks through the app's managers, then logged out. */
	private static String member(MLSSocialType... networks) throws Exception {
		// nanoTime keeps the address new for each member made in the run.
		String email = "social" + System.nanoTime() + "@example.com";
		// Registered as Sam Social with the Austin zip, which the setup screen later shows as the
		// location.
		app().getLoginManager().registration(email, PASSWORD, "Sam", "Social", MLSPathwayType.Direct, "78701", true,
				new GregorianCalendar(1980, 0, 15).getTime(), null, null, null);
		// Connecting needs a logged-in member, so login comes first and logout last, leaving
		// callers to sign in through launchLoggedIn.
		app().getLoginManager().login(email, PASSWORD);
		for (MLSSocialType network : networks) {
			app().getSocialManager().connected(network);
		}
		app().getLoginManager().logout();
		return email;
	}

	/** What a browser gets for the URL. */
	private static String browse(String url) throws Exception {
		// Fetches the URL with java.net and reads the whole body as UTF-8.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The href of the page's link with the given id, resolved against the page's URL. */
	private static String link(String page, String pageUrl, String id) {
		// The pattern needs the id attribute followed by exactly one space and then href, so the
		// page markup must keep that order. &amp; is unescaped before resolving, and a relative
		// href resolves against the page's own address.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
		assertTrue("no link " + id + " in " + page, m.find());
		return URI.create(pageUrl).resolve(m.group(1).replace("&amp;", "&")).toString();
	}

	private static ListView feed(MLPMainActivity main) {
		// Switches to the Social tab first, so the list belongs to the live Social screen.
		return tab(main, MLPMainActivity.SOCIAL_INDEX).findViewById(R.id.feed_list);
	}

	/** One line per feed row as the person reads it: network, name, text, shared item, counts, time. */
	private static String row(ListView list, int position) {
		// A null convertView builds a fresh row, so its views reflect only the item at this
		// position.
		View row = list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.facebook_network_image, R.id.twitter_network_image, R.id.linkedin_network_image }) {
			// A shown network icon contributes the first piece of its resource entry name, so
			// facebook_network_image gives facebook; hidden icons add nothing.
			sb.append(shown(row.findViewById(id)) ? row.getResources().getResourceEntryName(id).split("_")[0] : "");
		}
		for (int id : new int[] { R.id.nickname_text, R.id.post_text, R.id.tv_shared_item_title, R.id.tv_likes_comments, R.id.date }) {
			TextView t = row.findViewById(id);
			// Hidden fields still add their separator, so an empty slot shows as two separators
			// side by side, as in the Twitter row with no shared item or counts.
			sb.append(" | ").append(shown(t) ? t.getText() : "");
		}
		return sb.toString();
	}

	private static List<String> rows(ListView list) {
		// One string per adapter position, in list order.
		return IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> row(list, i)).collect(Collectors.toList());
	}

	private static boolean shown(View view) {
		// Climbs parents until one is not a View. A freshly built row has no parent, so only the
		// row's own subtree counts there.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getVisibility() != View.VISIBLE) return false;
		}
		return true;
	}

	/** Taps the network's oldest row in the feed and returns the detail screen the app opens. */
	private static <T extends Activity> T open(MLPMainActivity main, MLSSocialType network, Class<T> screen) {
		ListView list = feed(main);
		// Scans from the last position down, so the highest-index row of that network is the one
		// opened.
		for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
			if (((MLSSocialFeedItem) list.getAdapter().getItem(i)).getType() == network) {
				// The position doubles as the item id; the list's context is the Social activity
				// that starts the detail screen.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return follow((Activity) list.getContext(), screen).get();
			}
		}
		throw new AssertionError("no " + network + " row");
	}

	/** The address the screen's "View on" button opens, as the browser would get it. */
	private static String viewOn(Activity detail) {
		while (shadowOf(detail).getNextStartedActivity() != null);
		click(detail, R.id.btn_view_on);
		Intent browser = shadowOf(detail).getNextStartedActivity();
		// The button must start a plain view intent; its data string is the network page's
		// address.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser.getDataString();
	}

	@Test
	public void setupConnectsThroughTheNetworkPageAndDisconnects() throws Exception {
		// No networks are connected, so the Social tab shows the three-row sample feed.
		MLPMainActivity main = launchLoggedIn(member(), PASSWORD);
		MLPSocialActivity social = tab(main, MLPMainActivity.SOCIAL_INDEX);
		ListView sample = social.findViewById(R.id.feed_list);
		assertTrue(sample.getAdapter() instanceof MLPSocialSampleFeedAdapter);
		assertEquals(3, sample.getAdapter().getCount());
		// Sample row 1 leads to setup.
		sample.performItemClick(sample.getAdapter().getView(1, null, sample), 1, 1);
		Activity setup = follow(social, MLPSocialSetupActivity.class).get();
		assertTrue(shown(setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout)));

		click(setup, R.id.mlp_social_setup_facebook_connect_button);
		ActivityController<MLPSocialConnectWebActivity> web = follow(setup, MLPSocialConnectWebActivity.class);
		WebView view = web.get().findViewById(R.id.mlp_social_setup_web_view);
		// The WebView opens the network's page, the person taps Allow, and the page then heads for the app's scheme.
		String pageUrl = shadowOf(view).getLastLoadedUrl();
		// Each page is fetched as a browser would and the next link read from it: allow on the
		// first page, then done on the page allow leads to.
		String allowUrl = link(browse(pageUrl), pageUrl, "allow");
		String next = link(browse(allowUrl), allowUrl, "done");
		// Handing the done URL to the WebViewClient must return true, meaning the app takes it
		// over instead of the WebView loading it; settle lets the activity finish with RESULT_OK.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next));
		settle();
		assertEquals(Activity.RESULT_OK, shadowOf(web.get()).getResultCode());

		MLSSocialManager manager = app().getSocialManager();
		// The connection shows in both the manager and the setup screen, with the name and city
		// from the registration.
		assertTrue(manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK));
		assertTrue(shown(setup.findViewById(R.id.mlp_social_setup_facebook_connected_layout)));
		assertFalse(shown(setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout)));
		assertEquals("Sam Social", text(setup, R.id.mlp_social_setup_facebook_nickname_text));
		assertEquals("Austin", text(setup, R.id.mlp_social_setup_facebook_location_text));

		// Disconnect takes effect at once, with no web step.
		click(setup, R.id.mlp_social_setup_facebook_disconnect_button);
		assertFalse(manager.getSubjectConnectionsTypeConnected(MLSSocialType.FACEBOOK));
		assertTrue(shown(setup.findViewById(R.id.mlp_social_setup_facebook_disconnected_layout)));
		assertFalse(shown(setup.findViewById(R.id.mlp_social_setup_facebook_connected_layout)));
	}

	@Test
	public void feedShowsTheConnectedNetworksAndRefreshReloadsIt() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.FACEBOOK, MLSSocialType.TWITTER), PASSWORD);
		// With connections after login, the app moves to the Social tab.
		assertEquals(MLPMainActivity.SOCIAL_INDEX, tabs(main).getCurrentTab());
		ListView list = feed(main);
		Activity social = (Activity) list.getContext();
		// Icons appear only for the connected networks, and the empty-feed text stays hidden.
		assertTrue(shown(social.findViewById(R.id.facebook_image)) && shown(social.findViewById(R.id.twitter_image)));
		assertFalse(shown(social.findViewById(R.id.linked_in_image)) || shown(social.findViewById(R.id.feed_none_text)));
		List<String> rows = rows(list);
		// Three items from each of the two networks.
		assertEquals(6, rows.size());
		assertTrue(rows.contains("twitter | @johnroe | Hello from Austin! |  |  | 6 Hours Ago"));
		assertTrue(rows.contains("facebook | John Roe | New photos from Austin | Photos from Austin | 1 Likes | 6 Hours Ago"));

		// Twitter stops answering: Refresh reloads without its items and warns once.
		server.setNetworkAvailable("twitter", false);
		// The finally restores Twitter even when an assertion fails, so later tests on the same
		// server see it available again.
		try {
			// Title button 1 on the main screen is Refresh.
			click(main, R.id.mlp_title_button1);
			assertEquals("Social Networks Unavailable:\nWe could not reach one or more of your social networks.", toast());
			// Only Facebook's three items remain.
			assertEquals(3, list.getAdapter().getCount());
			assertTrue(rows(list).stream().allMatch(r -> r.startsWith("facebook |")));
			int toasts = ShadowToast.shownToastCount();
			// A second Refresh with Twitter still down adds no toast, so the warning is shown
			// once.
			click(main, R.id.mlp_title_button1);
			assertEquals(toasts, ShadowToast.shownToastCount());
		} finally {
			server.setNetworkAvailable("twitter", true);
		}
	}

	@Test
	public void facebookItemIsLikedCommentedAndUnliked() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.FACEBOOK), PASSWORD);
		// Opens the oldest Facebook item, whose likes list starts with one entry.
		MLPFacebookDetailActivity detail = open(main, MLSSocialType.FACEBOOK, MLPFacebookDetailActivity.class);
		assertEquals("Great catching up with Sam today!", text(detail, R.id.message_text));
		LinearLayout likes = detail.findViewById(R.id.likes_layout);
		LinearLayout comments = detail.findViewById(R.id.comments_layout);
		assertEquals(1, likes.getChildCount());

		// On the Facebook detail screen, title button 2 toggles the like and relabels itself.
		click(detail, R.id.mlp_title_button2);
		assertEquals("Liked!", toast());
		assertEquals(2, likes.getChildCount());
		assertEquals("Unlike", text(detail, R.id.mlp_title_button2));
		type(detail, R.id.add_comment_text, "Good to see you");
		click(detail, R.id.add_comment_button);
		assertEquals("Comment posted!", toast());
		// The posted comment appears as the first child, prefixed with the member's name.
		assertEquals(1, comments.getChildCount());
		assertEquals("Sam Social: Good to see you", ((TextView) comments.getChildAt(0).findViewById(R.id.message_text)).getText().toString());
		// The screen's Refresh reads the item back from the network.
		click(detail, R.id.mlp_title_button1);
		assertEquals(2, likes.getChildCount());
		assertEquals(1, comments.getChildCount());

		// Unliking drops back to one like.
		click(detail, R.id.mlp_title_button2);
		assertEquals("Unliked!", toast());
		assertEquals(1, likes.getChildCount());
		assertEquals("Like", text(detail, R.id.mlp_title_button2));
		// The network's own page, fetched after the unlike, keeps the comment and shows one like.
		assertTrue(browse(viewOn(detail)).contains("1 likes, 1 comments"));
	}

	@Test
	public void linkedInItemIsLikedCommentedAndUnliked() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.LINKED_IN), PASSWORD);
		// LinkedIn detail puts like on title button 1, where Facebook uses title button 2.
		MLPLinkedInDetailActivity detail = open(main, MLSSocialType.LINKED_IN, MLPLinkedInDetailActivity.class);
		assertEquals("Maria Garcia", text(detail, R.id.tv_feed_author));
		LinearLayout likes = detail.findViewById(R.id.likes_layout);
		assertEquals(1, likes.getChildCount());

		click(detail, R.id.mlp_title_button1);
		assertEquals("Liked!", toast());
		assertEquals(2, likes.getChildCount());
		assertEquals("Unlike", text(detail, R.id.mlp_title_button1));
		type(detail, R.id.tb_comment, "Congratulations");
		click(detail, R.id.btn_add_comment);
		assertEquals("Comment posted!", toast());
		assertEquals(1, ((LinearLayout) detail.findViewById(R.id.comments_layout)).getChildCount());

		click(detail, R.id.mlp_title_button1);
		assertEquals("Unliked!", toast());
		assertEquals(1, likes.getChildCount());
		// The network page confirms the comment stays and the likes drop back to one.
		assertTrue(browse(viewOn(detail)).contains("1 likes, 1 comments"));
	}

	@Test
	public void tweetIsFavoritedRetweetedAndRepliedTo() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.TWITTER), PASSWORD);
		// Opens the oldest tweet in the feed.
		MLPTweetDetailActivity detail = open(main, MLSSocialType.TWITTER, MLPTweetDetailActivity.class);
		assertEquals("Anyone else from San Antonio following along?", text(detail, R.id.post_text));

		click(detail, R.id.mlp_title_button1);
		assertEquals("Favorited!", toast());
		// Favoriting hides the favorite button instead of relabelling it.
		assertFalse(shown(detail.findViewById(R.id.mlp_title_button1)));
		assertTrue(browse(viewOn(detail)).contains("1 likes"));
		click(detail, R.id.btnRetweet);
		assertEquals("Retweeted!", toast());
		// Retweeting disables the button, so the tweet can be retweeted only once from this
		// screen.
		assertFalse(detail.findViewById(R.id.btnRetweet).isEnabled());

		click(detail, R.id.btnReply);
		MLPTweetReplyActivity reply = follow(detail, MLPTweetReplyActivity.class).get();
		// The reply starts with the author's handle and a space, 13 characters, leaving 140 - 13 =
		// 127.
		assertEquals("@mariagarcia ", text(reply, R.id.post_text));
		assertEquals("127 characters remaining", text(reply, R.id.characters_remaining));
		type(reply, R.id.post_text, "@mariagarcia Not far from you!");
		// The typed reply is 30 characters, so 140 - 30 = 110 remain.
		assertEquals("110 characters remaining", text(reply, R.id.characters_remaining));
		click(reply, R.id.btnReply);
		assertTrue(reply.isFinishing());

		// Refreshes the feed after the reply; the five rows include the member's reply and the
		// retweet.
		click(main, R.id.mlp_title_button1);
		List<String> rows = rows(feed(main));
		assertEquals(5, rows.size());
		assertTrue(rows.stream().anyMatch(r -> r.startsWith("twitter | @samsocial | @mariagarcia Not far from you! |")));
		assertTrue(rows.stream().anyMatch(r -> r.contains("| RT @mariagarcia: Anyone else from San Antonio following along? |")));
	}

	@Test
	public void sharePostsToTheChosenNetworksAndThePostShowsInTheFeed() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.FACEBOOK, MLSSocialType.TWITTER), PASSWORD);
		// Title button 2 on the main screen opens the share composer.
		click(main, R.id.mlp_title_button2);
		MLPSocialComposeActivity compose = follow(main, MLPSocialComposeActivity.class).get();
		// Only connected networks get a selectable button; LinkedIn shows neither its enabled nor
		// its disabled one.
		assertTrue(shown(compose.findViewById(R.id.facebook_button)) && shown(compose.findViewById(R.id.twitter_button)));
		assertFalse(shown(compose.findViewById(R.id.linked_in_button)) || shown(compose.findViewById(R.id.linked_in_disabled_button)));
		type(compose, R.id.post_text, "Moving to Austin next month");
		// 27 characters are typed against the 140 limit: 140 - 27 = 113.
		assertEquals("113 characters left", text(compose, R.id.character_count));
		// Deselecting Twitter swaps in its disabled button and hides the counter.
		click(compose, R.id.twitter_button);
		assertTrue(shown(compose.findViewById(R.id.twitter_disabled_button)));
		assertFalse(shown(compose.findViewById(R.id.character_count)));
		// Send finishes the composer with RESULT_OK.
		click(compose, R.id.send_button);
		assertTrue(compose.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(compose).getResultCode());

		click(main, R.id.mlp_title_button1);
		List<String> rows = rows(feed(main));
		// The six earlier items plus the new post, which went to Facebook only and is listed
		// first.
		assertEquals(7, rows.size());
		assertTrue(rows.get(0).startsWith("facebook | Sam Social | Moving to Austin next month |"));
	}

	@Test
	public void nothingIsSentWithNoNetworkChosenOrATweetReplyOverTheLimit() throws Exception {
		MLPMainActivity main = launchLoggedIn(member(MLSSocialType.TWITTER), PASSWORD);
		MLPTweetDetailActivity detail = open(main, MLSSocialType.TWITTER, MLPTweetDetailActivity.class);
		click(detail, R.id.btnReply);
		MLPTweetReplyActivity reply = follow(detail, MLPTweetReplyActivity.class).get();
		// 141 characters is one over the limit, shown as -1 in red, with reply disabled. 140
		// re-enables it, so the limit includes 140.
		type(reply, R.id.post_text, "x".repeat(141));
		assertEquals("-1 characters remaining", text(reply, R.id.characters_remaining));
		assertEquals(Color.RED, ((TextView) reply.findViewById(R.id.characters_remaining)).getCurrentTextColor());
		assertFalse(reply.findViewById(R.id.btnReply).isEnabled());
		type(reply, R.id.post_text, "x".repeat(140));
		assertTrue(reply.findViewById(R.id.btnReply).isEnabled());

		click(main, R.id.mlp_title_button2);
		MLPSocialComposeActivity compose = follow(main, MLPSocialComposeActivity.class).get();
		type(compose, R.id.post_text, "Hello");
		assertTrue(compose.findViewById(R.id.send_button).isEnabled());
		// With only Twitter connected, deselecting it leaves no network chosen, so send turns off
		// even though there is text.
		click(compose, R.id.twitter_button);
		assertTrue(shown(compose.findViewById(R.id.twitter_disabled_button)));
		assertFalse(compose.findViewById(R.id.send_button).isEnabled());
	}
}
