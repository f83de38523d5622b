/* Stand-in for the app's backend: the whole in-memory state (members, tokens, installs, searches, profile
 * views, mail, social networks, billing), seeded from members.json. */
package com.tortevex.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

/**
 * Plain data plus the few lookups every handler needs. Callers hold the lock on this object.
 */
final class State {

	/** Member data file: classpath resource, else this file relative to the working directory. */
	static final String MEMBERS_RESOURCE = "com/tortevex/stub/members.json";
	static final String MEMBERS_FILE = "stubs/server/" + MEMBERS_RESOURCE;
	static final String[] PROVIDERS = { "facebook", "twitter", "linkedin" };

	static final class Member {
		long usernum;
		/** false for public-record entries (source "cadillac"): searchable, served by /profile/adl, no login. */
		boolean member = true;
		String email, passwordHash, firstName, lastName, maidenName, gender;
		LocalDate birth;
		String city, state, zip, homeTown, homeTownState;
		String pathway = "direct";
		String omnitureVisitorId;
		long created;
		final List<ObjectNode> placesLived = new ArrayList<ObjectNode>(), placesWorked = new ArrayList<ObjectNode>();
		final List<Photo> photos = new ArrayList<Photo>();
		final Set<String> subscriptions = new TreeSet<String>();
		final Set<Long> contacts = new LinkedHashSet<Long>();
		final List<SavedSearch> savedSearches = new ArrayList<SavedSearch>();
		final List<ObjectNode> purchases = new ArrayList<ObjectNode>();
		ObjectNode billing;
		boolean chargeback;
		final Map<String, Link> social = new LinkedHashMap<String, Link>();
		final List<FeedItem> feed = new ArrayList<FeedItem>();

		String fullName() {
			return (firstName + " " + lastName).trim();
		}

		int age() {
			return birth == null ? 0 : Period.between(birth, LocalDate.now()).getYears();
		}

		boolean premium() {
			return subscriptions.contains("PS") && subscriptions.contains("WSFY");
		}

		Photo photo() {
			return photos.isEmpty() ? null : photos.get(photos.size() - 1);
		}
	}

	static final class Photo {
		int version;
		String type;
		byte[] bytes;
	}

	static final class Token {
		long usernum, expiresAt;
	}

	/** Search criteria; as a log entry (WSFY/teaser) with the searcher, null when anonymous. */
	static class SearchLog {
		Long searcher;
		String firstName, lastName, city, state, reason;
		Integer age;
		long date;
	}

	/** A member's saved search (history) with the result ids already seen. */
	static final class SavedSearch extends SearchLog {
		int id;
		final Set<Long> seen = new LinkedHashSet<Long>();
	}

	static final class View {
		long viewer, viewed, date;
	}

	static final class Message {
		long id, sender, recipient, sent;
		String subject, body, relationshipType;
		String messageType = "USER_MESSAGE";
		boolean read, deletedBySender, deletedByRecipient;
	}

	/** A member's account on one social network (the stand-in plays the network itself). */
	static final class Link {
		long usernum;
		String provider, ticket;
		boolean connected;
	}

	static final class Person {
		final String id, name, thumbnail, profile;

		Person(String id, String name, String thumbnail, String profile) {
			this.id = id;
			this.name = name;
			this.thumbnail = thumbnail;
			this.profile = profile;
		}
	}

	static final class Comment {
		String text;
		Person from;
	}

	static final class FeedItem {
		String id, provider, text, url, title, description, linkBack;
		Person from;
		long created;
		boolean canLike, canComment;
		final List<Person> likes = new ArrayList<Person>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	final String baseUrl;
	final Map<Long, Member> members = new LinkedHashMap<Long, Member>();
	final Map<String, Token> accessTokens = new HashMap<String, Token>();
	final Map<String, Long> refreshTokens = new HashMap<String, Long>();
	final Map<String, ObjectNode> installs = new HashMap<String, ObjectNode>();
	final List<SearchLog> searchLog = new ArrayList<SearchLog>();
	final List<View> views = new ArrayList<View>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<String, Link> tickets = new HashMap<String, Link>();
	long nextUsernum = 100001;
	int nextSearchId = 1;
	long nextMessageId = 501;
	long nextFeedId = 1;
	long nextPaymentRef = 1;
	private final SecureRandom random = new SecureRandom();

	State(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	void loadMembers() throws IOException {
		String override = System.getProperty("stub.members");
		InputStream in = override != null ? new FileInputStream(override)
				: State.class.getClassLoader().getResourceAsStream(MEMBERS_RESOURCE);
		if (in == null) {
			in = new FileInputStream(new File(MEMBERS_FILE));
		}
		JsonNode list;
		try (InputStream data = in) {
			list = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true).readTree(data);
		}
		long now = System.currentTimeMillis();
		for (JsonNode n : list) {
			Member m = new Member();
			m.usernum = n.get("usernum").getLongValue();
			m.member = !"cadillac".equals(Call.text(n, "source"));
			m.email = Call.text(n, "email");
			m.passwordHash = m.email == null ? null : hashPassword(n.path("password").getTextValue());
			m.firstName = Call.text(n, "firstName");
			m.lastName = Call.text(n, "lastName");
			m.maidenName = Call.text(n, "maidenName");
			m.gender = Call.text(n, "gender");
			m.birth = LocalDate.parse(Call.text(n, "birthDate"));
			m.city = Call.text(n, "city");
			m.state = Call.text(n, "state");
			m.zip = Call.text(n, "zip");
			m.homeTown = Call.text(n, "homeTown");
			m.homeTownState = Call.text(n, "homeTownState");
			m.created = now - Call.number(n, "memberDays", 0) * 86400000L;
			for (JsonNode c : n.path("contacts")) {
				m.contacts.add(c.getLongValue());
			}
			if (n.has("billing")) {
				// A card kept on file (from a lapsed subscription), held as BillingApi keeps a paid one.
				m.billing = (ObjectNode) n.get("billing");
				m.billing.put("usernum", m.usernum);
			}
			members.put(m.usernum, m);
			nextUsernum = m.member ? Math.max(nextUsernum, m.usernum + 1) : nextUsernum;
		}
	}

	// Lookups

	Member member(long usernum) {
		Member m = members.get(usernum);
		return m != null && m.member ? m : null;
	}

	Member byEmail(String email) {
		for (Member m : members.values()) {
			if (m.member && m.email != null && email != null && m.email.equalsIgnoreCase(email.trim())) {
				return m;
			}
		}
		return null;
	}

	Member userForToken(String token) {
		Token t = token == null ? null : accessTokens.get(token);
		if (t != null && t.expiresAt < System.currentTimeMillis()) {
			accessTokens.remove(token);
			t = null;
		}
		return t == null ? null : member(t.usernum);
	}

	void touchInstall(String installId, Long usernum) {
		if (Call.blank(installId)) {
			return;
		}
		ObjectNode install = installs.computeIfAbsent(installId, k -> Call.obj("installId", k));
		install.put("lastSeen", System.currentTimeMillis());
		if (usernum != null) {
			install.put("usernum", usernum);
		}
	}

	/** The member's account on a network, created (not connected) on first use. */
	Link link(Member m, String provider) {
		return m.social.computeIfAbsent(provider, p -> {
			Link l = new Link();
			l.usernum = m.usernum;
			l.provider = p;
			return l;
		});
	}

	String randomToken() {
		byte[] b = new byte[24];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String hashPassword(String password) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(("stand-in:" + password).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// Shared JSON shapes

	String photoUrl(Member m, String size) {
		Photo p = m.photo();
		return p == null ? null : baseUrl + "/photos/" + m.usernum + "/" + p.version + "/" + size + ("image/png".equals(p.type) ? ".png" : ".jpg");
	}

	/** Noon UTC, so the date reads the same in every device time zone. */
	static long epochMillis(LocalDate date) {
		return date.atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/** MLSSearchProfile: members as source "reunion", public records as "cadillac". */
	ObjectNode searchProfile(Member m) {
		ObjectNode n = m.member ? Call.obj("usernum", m.usernum, "reunion_id", m.usernum, "source", "reunion")
				: Call.obj("cadillac_id", m.usernum, "source", "cadillac");
		return Call.obj(n, "firstName", m.firstName, "lastName", m.lastName, "city", m.city, "state", m.state,
				"gender", m.gender, "age", m.age(), "birthDate", m.birth == null ? null : epochMillis(m.birth),
				"thumb", photoUrl(m, "small"), "photoUrl", photoUrl(m, "medium"));
	}

	/** The member as a person on a network (the network's own profile page is served here too). */
	Person person(Member m, String provider) {
		String id = providerUid(m, provider);
		return new Person(id, "twitter".equals(provider) ? nickname(m) : m.fullName(), photoUrl(m, "small"),
				baseUrl + "/social/" + provider + "/people/" + id);
	}

	static String providerUid(Member m, String provider) {
		return prefix(provider) + "-" + m.usernum;
	}

	/** Id prefix of a network: fb, tw, li. */
	static String prefix(String provider) {
		return "facebook".equals(provider) ? "fb" : provider.substring(0, 2);
	}

	static String nickname(Member m) {
		return (m.firstName + m.lastName).toLowerCase().replaceAll("[^a-z0-9]", "");
	}
}
