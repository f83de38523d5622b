/* Stand-in for the app's backend, which here also plays the Facebook, Twitter and LinkedIn networks:
 * connection status, the web connect pages, feeds of posts, likes, comments, retweets and publishing. */
package com.tortevex.stub;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.tortevex.stub.StubServer.Mode;

/**
 * Endpoints #35-#44 of the API catalogue plus the pages the networks would serve (connect, people, posts).
 * Each member has an account per network; connecting one seeds a few posts by other members.
 */
final class SocialApi {

	private static final String P = "(facebook|twitter|linkedin)";
	private static final String ID = "([A-Za-z0-9_-]+)";
	private static final String API = "/api/rest/oauth/social";
	static final int TWEET_LIMIT = 140;

	private final StubServer server;
	private final State state;

	SocialApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("GET", API + "/connectionstatus", Mode.OAUTH, this::status);
		server.route("GET", API + "/notifyconnected/" + P, Mode.OAUTH, c -> {
			connect(c.user, c.group(1));
			return Call.Reply.ok();
		});
		server.route("GET", API + "/disconnect/" + P, Mode.OAUTH, c -> {
			state.link(c.user, c.group(1)).connected = false;
			return Call.Reply.ok();
		});
		server.route("POST", API + "/feed", Mode.OAUTH, this::feed);
		server.route("GET", API + "/feed/item/" + P + "/" + ID, Mode.OAUTH, this::detail);
		server.route("POST", API + "/feed/item/comment", Mode.OAUTH, this::comment);
		server.route("GET", API + "/feed/item/(like|unlike)/" + P + "/" + ID, Mode.OAUTH, this::like);
		server.route("GET", API + "/feed/item/retweet/twitter/" + ID, Mode.OAUTH, this::retweet);
		server.route("POST", API + "/feed/publish", Mode.OAUTH, this::publish);
		server.route("GET", "/social/connect/" + P, Mode.PLAIN, this::connectPage);
		server.route("GET", "/social/connect/" + P + "/allow", Mode.PLAIN, this::allowPage);
		server.route("GET", "/social/" + P + "/people/" + ID, Mode.PLAIN, this::personPage);
		server.route("GET", "/social/" + P + "/posts/" + ID, Mode.PLAIN, this::postPage);
	}

	static String networkName(String provider) {
		return "facebook".equals(provider) ? "Facebook" : "twitter".equals(provider) ? "Twitter" : "LinkedIn";
	}

	// Connection

	private Call.Reply status(Call c) {
		ObjectNode n = Call.obj();
		for (String p : State.PROVIDERS) {
			State.Link link = state.link(c.user, p);
			ObjectNode s = n.putObject(p);
			s.put("isConnected", link.connected);
			if (link.connected) {
				s.put("identity", Call.obj("providerUID", State.providerUid(c.user, p), "nickname", state.person(c.user, p).name,
						"profileURL", state.person(c.user, p).profile, "thumbnailURL", state.photoUrl(c.user, "small"),
						"photoURL", state.photoUrl(c.user, "medium"), "city", c.user.city, "state", c.user.state,
						"country", "US"));
			} else {
				if (link.ticket == null) {
					link.ticket = state.randomToken();
					state.tickets.put(link.ticket, link);
				}
				// The app swaps CUSTOMIZE for its own scheme URL before opening the page.
				s.put("addUrl", state.baseUrl + "/social/connect/" + p + "?ticket=" + link.ticket + "&next=CUSTOMIZE");
			}
		}
		return Call.Reply.ok(n);
	}

	private void connect(State.Member m, String provider) {
		State.Link link = state.link(m, provider);
		if (link.ticket != null) {
			state.tickets.remove(link.ticket);
			link.ticket = null;
		}
		if (link.connected) {
			return;
		}
		link.connected = true;
		boolean seeded = false;
		for (State.FeedItem f : m.feed) {
			seeded |= f.provider.equals(provider) && !f.from.id.equals(State.providerUid(m, provider));
		}
		if (!seeded) {
			seedPosts(m, provider);
		}
	}

	/** Posts by up to three other members (same state first) on the newly connected network. */
	private void seedPosts(State.Member m, String provider) {
		List<State.Member> friends = new ArrayList<State.Member>();
		for (State.Member other : state.members.values()) {
			if (other.member && other != m) {
				friends.add(other);
			}
		}
		friends.sort(Comparator.comparing((State.Member f) -> m.state == null || !m.state.equals(f.state))
				.thenComparingLong(f -> f.usernum));
		long now = System.currentTimeMillis();
		for (int i = 0; i < Math.min(3, friends.size()); i++) {
			State.Member f = friends.get(i);
			String place = f.city != null ? f.city : f.state != null ? f.state : "town";
			String[] texts = "facebook".equals(provider) ? new String[] {
					"Back in " + (f.homeTown != null ? f.homeTown : place) + " for the weekend. Who's around?",
					"New photos from " + place, "Great catching up with " + m.firstName + " today!" }
					: "twitter".equals(provider) ? new String[] { "Coffee in " + place + " this morning.",
							"Hello from " + place + "!", "Anyone else from " + place + " following along?" }
					: new String[] { f.fullName() + " is looking to connect with professionals in " + place,
							f.fullName() + " updated their profile", f.fullName() + " shared an article" };
			String text = texts[i];
			State.FeedItem item = newItem(m, provider, state.person(f, provider), text, now - (i * 5L + 1) * 3600000L);
			if ("facebook".equals(provider) && i == 1) {
				item.title = "Photos from " + place;
				item.description = f.firstName + " added new photos.";
				item.linkBack = item.url;
			}
			if (i > 0 && !"twitter".equals(provider)) {
				item.likes.add(state.person(friends.get(0), provider));
			}
		}
	}

	private State.FeedItem newItem(State.Member owner, String provider, State.Person from, String text, long created) {
		State.FeedItem f = new State.FeedItem();
		f.id = State.prefix(provider) + "-" + state.nextFeedId++;
		f.provider = provider;
		f.from = from;
		f.text = text;
		f.created = created;
		f.canLike = true;
		f.canComment = !"twitter".equals(provider);
		f.url = state.baseUrl + "/social/" + provider + "/posts/" + f.id;
		owner.feed.add(f);
		return f;
	}

	// Feed

	private static ObjectNode person(State.Person p) {
		return Call.obj("id", p.id, "name", p.name, "thumbnail", p.thumbnail, "profile", p.profile);
	}

	/** Scalars first, then nested objects (the app reads some keys with a depth-first search). */
	private static ObjectNode item(State.FeedItem f, boolean detail) {
		ObjectNode n = Call.obj("type", f.provider, "id", f.id, detail ? "text" : "userMessage", f.text,
				"created", f.created, "canLike", f.canLike, "canComment", f.canComment, "likesCount", f.likes.size(),
				"commentsCount", f.comments.size(), "url", f.url, "title", f.title, "description", f.description,
				"linkBack", f.linkBack, "from", person(f.from));
		if (detail || "linkedin".equals(f.provider)) {
			ArrayNode likes = n.putArray("likes");
			for (State.Person p : f.likes) {
				likes.add(person(p));
			}
			ArrayNode comments = n.putArray("comments");
			for (State.Comment cm : f.comments) {
				comments.add(Call.obj("comment", cm.text, "from", person(cm.from)));
			}
			if (f.comments.isEmpty()) {
				// Like the networks, no comment list for an item nobody has commented on.
				n.remove("comments");
			}
		}
		return n;
	}

	private Call.Reply feed(Call c) {
		int page = (int) Math.max(0, Call.number(c.json(), "pageno", 0));
		int size = (int) Math.min(100, Math.max(1, Call.number(c.json(), "pagesize", 40)));
		List<State.FeedItem> visible = new ArrayList<State.FeedItem>();
		for (State.FeedItem f : c.user.feed) {
			if (state.link(c.user, f.provider).connected && server.isNetworkAvailable(f.provider)) {
				visible.add(f);
			}
		}
		visible.sort(Comparator.comparingLong((State.FeedItem f) -> f.created).reversed());
		ObjectNode n = Call.obj();
		ArrayNode items = n.putArray("items");
		for (int i = page * size; i < visible.size() && i < (page + 1) * size; i++) {
			items.add(item(visible.get(i), false));
		}
		n.putArray("disconnected");
		ObjectNode errors = n.putObject("errors");
		for (String p : State.PROVIDERS) {
			if (state.link(c.user, p).connected && !server.isNetworkAvailable(p)) {
				errors.put(p, networkName(p) + " is not responding");
			}
		}
		return Call.Reply.ok(n);
	}

	/** The caller's feed item on a connected network; 404 (app: no detail) otherwise. */
	private State.FeedItem find(State.Member m, String provider, String id) {
		if (state.link(m, provider).connected) {
			for (State.FeedItem f : m.feed) {
				if (f.id.equals(id) && f.provider.equals(provider)) {
					return f;
				}
			}
		}
		throw Call.status(404, "not_found");
	}

	private Call.Reply detail(Call c) {
		return Call.Reply.ok(item(find(c.user, c.group(1), c.group(2)), true));
	}

	private Call.Reply like(Call c) {
		State.FeedItem f = find(c.user, c.group(2), c.group(3));
		State.Person me = state.person(c.user, f.provider);
		f.likes.removeIf(p -> p.id.equals(me.id));
		if ("like".equals(c.group(1))) {
			Call.check(f.canLike, "This item cannot be liked");
			f.likes.add(me);
		}
		return Call.Reply.ok();
	}

	private Call.Reply comment(Call c) {
		String text = c.json().path("comment").getTextValue();
		String provider = c.text("provider");
		Call.check(java.util.Arrays.asList(State.PROVIDERS).contains(provider), "Unknown network");
		State.FeedItem f = find(c.user, provider, String.valueOf(c.text("feedId")));
		Call.check(f.canComment, "This item cannot be commented on");
		Call.check(!Call.blank(text), "Please enter a comment");
		State.Comment cm = new State.Comment();
		cm.text = text;
		cm.from = state.person(c.user, provider);
		f.comments.add(cm);
		return Call.Reply.ok();
	}

	private Call.Reply retweet(Call c) {
		State.FeedItem f = find(c.user, "twitter", c.group(1));
		// Each call adds a new retweet item, even for a tweet this member has already retweeted,
		// whereas Twitter refuses a second retweet of the same tweet by the same account.
		newItem(c.user, "twitter", state.person(c.user, "twitter"), "RT @" + f.from.name + ": " + f.text,
				System.currentTimeMillis());
		return Call.Reply.ok();
	}

	private Call.Reply publish(Call c) {
		JsonNode providers = c.json().get("providers");
		Call.check(providers != null && providers.isArray() && providers.size() > 0,
				"Please choose at least one network");
		String text = c.json().path("userMessage").getTextValue();
		ObjectNode n = Call.obj();
		ArrayNode results = n.putArray("results");
		for (JsonNode pn : providers) {
			String p = pn.asText();
			ObjectNode r = results.addObject();
			r.put("provider", p);
			int code = 0;
			String error = null;
			if (!java.util.Arrays.asList(State.PROVIDERS).contains(p)) {
				code = 4;
				error = "Unknown network " + p;
			} else if (!state.link(c.user, p).connected) {
				code = 1;
				error = "You are not connected to " + networkName(p);
			} else if (Call.blank(text)) {
				code = 3;
				error = "Please enter a message";
			} else if ("twitter".equals(p) && text.length() > TWEET_LIMIT) {
				code = 2;
				error = "Tweets are limited to " + TWEET_LIMIT + " characters";
			} else {
				State.FeedItem f = newItem(c.user, p, state.person(c.user, p), text, System.currentTimeMillis());
				f.title = c.text("title");
				f.description = c.text("description");
			}
			Call.obj(r, "errorCode", code, "errorMessage", error);
		}
		return Call.Reply.ok(n);
	}

	// Pages played by the networks

	private Call.Reply connectPage(Call c) {
		String p = c.group(1);
		State.Link link = state.tickets.get(c.query().get("ticket"));
		if (link == null || !link.provider.equals(p)) {
			return Call.Reply.html(404, networkName(p), "<p>This connect link has expired.</p>");
		}
		State.Member m = state.members.get(link.usernum);
		String next = c.query().getOrDefault("next", "");
		// The networks' own authorization pages need a session signed in to that network and let
		// the user decline; this one asks for no sign-in, picks the member from the ticket alone
		// and offers only the Allow link.
		String allow = "/social/connect/" + p + "/allow?ticket=" + enc(link.ticket) + "&next=" + enc(next);
		return Call.Reply.html(200, networkName(p), "<p>Allow the app to use the " + networkName(p) + " account of <b>"
				+ Call.html(m.fullName()) + "</b>?</p><p><a id=\"allow\" href=\"" + Call.html(allow) + "\">Allow</a></p>");
	}

	private Call.Reply allowPage(Call c) throws IOException {
		String p = c.group(1);
		State.Link link = state.tickets.get(c.query().get("ticket"));
		if (link == null || !link.provider.equals(p)) {
			return Call.Reply.html(404, networkName(p), "<p>This connect link has expired.</p>");
		}
		connect(state.members.get(link.usernum), p);
		String next = c.query().getOrDefault("next", "");
		if (!next.startsWith("mylife")) {
			return Call.Reply.html(200, networkName(p), "<p>Connected. You can close this window.</p>");
		}
		// The app's web view watches for a navigation to its own scheme and then finishes the flow.
		return Call.Reply.html(200, networkName(p), "<p>Connected.</p><p><a id=\"done\" href=\"" + Call.html(next)
				+ "\">Continue</a></p><script>window.location.href=" + Call.MAPPER.writeValueAsString(next) + ";</script>");
	}

	private Call.Reply personPage(Call c) {
		String p = c.group(1);
		String uid = c.group(2);
		for (State.Member m : state.members.values()) {
			if (m.member && State.providerUid(m, p).equals(uid)) {
				String where = m.city != null ? m.city + (m.state != null ? ", " + m.state : "") : "";
				return Call.Reply.html(200, m.fullName() + " on " + networkName(p),
						"<p>@" + Call.html(State.nickname(m)) + "</p><p>" + Call.html(where) + "</p>");
			}
		}
		return Call.Reply.html(404, networkName(p), "<p>No such person.</p>");
	}

	private Call.Reply postPage(Call c) {
		String p = c.group(1);
		for (State.Member m : state.members.values()) {
			for (State.FeedItem f : m.feed) {
				if (f.id.equals(c.group(2)) && f.provider.equals(p)) {
					return Call.Reply.html(200, f.from.name + " on " + networkName(p), "<p>" + Call.html(f.text)
							+ "</p><p>" + f.likes.size() + " likes, " + f.comments.size() + " comments</p>");
				}
			}
		}
		return Call.Reply.html(404, networkName(p), "<p>No such post.</p>");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
