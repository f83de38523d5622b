/* Stand-in for the app's backend: OAuth token grants, registration, bootstrap store/config, the member's
 * profile (general info, places lived and worked) and profile photos. */
package com.tortevex.stub;

import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.tortevex.stub.StubServer.Mode;

/**
 * Endpoints #1-#13, #48 and #49 of the API catalogue.
 */
final class AccountApi {

	static final int MINIMUM_AGE = 14;

	static final String[][] SEARCH_REASONS = {
			{ "PERSONAL_FRIEND", "Looking for old friend" },
			{ "PERSONAL_FRIEND_FROM_SCHOOL", "Looking for classmate" },
			{ "PERSONAL_FAMILY_MEMBER", "Looking for family member" },
			{ "PERSONAL_WHAT_THEY_HAVE_BEEN_UP_TO", "See what they've been up to" },
			{ "PERSONAL_CONTACT_INFO", "Looking for contact info" },
			{ "WORK_LOOKING_TO_HIRE", "Looking to hire" },
			{ "WORK_LOOKING_FOR_JOB", "Looking for a job" },
			{ "WORK_LOOKING_TO_NETWORK", "Looking to network" },
			{ "OTHER_LOOKING_FOR_MYSELF", "Looking for myself" },
			{ "OTHER_DIFFERENT_REASON", "Different reason" } };
	static final String[][] RELATIONSHIP_TYPES = {
			{ "FRIEND", "Friend" }, { "FAMILY", "Family member" }, { "CLASSMATE", "Classmate" },
			{ "COWORKER", "Co-worker" }, { "NEIGHBOR", "Neighbor" }, { "OTHER", "Other" } };
	static final String[][] INDUSTRY_TYPES = {
			{ "ACCOUNTING", "Accounting" }, { "EDUCATION", "Education" }, { "HEALTHCARE", "Health care" },
			{ "IT", "Information technology" }, { "MANUFACTURING", "Manufacturing" }, { "RETAIL", "Retail" },
			{ "OTHER", "Other" } };
	static final String[][] JOB_ROLES = {
			{ "ENTRY", "Entry level" }, { "PROFESSIONAL", "Professional" }, { "MANAGER", "Manager" },
			{ "EXECUTIVE", "Executive" }, { "OWNER", "Owner" }, { "OTHER", "Other" } };

	private final StubServer server;
	private final State state;

	AccountApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("POST", "/api/oauth/authorize", Mode.PLAIN, this::authorize);
		server.route("POST", "/api/rest/secure/register", Mode.SIGNED, this::registration);
		server.route("POST", "/api/rest/secure/bootstrap/store", Mode.SIGNED, this::store);
		server.route("GET", "/api/rest/secure/bootstrap/config", Mode.SIGNED, c -> Call.Reply.ok(config()));
		server.route("GET", "/api/rest/oauth/profile/mylife", Mode.OAUTH, c -> Call.Reply.ok(profile(c.user)));
		server.route("GET", "/api/rest/oauth/profile/(mylife|adl)/(\\d+)", Mode.OAUTH, this::objectProfile);
		server.route("PUT", "/api/rest/oauth/user/profile/generalinfo", Mode.OAUTH, this::generalInfo);
		server.route("GET", "/api/rest/oauth/user/profile/placeslived", Mode.OAUTH, c -> items(c.user.placesLived));
		server.route("PUT", "/api/rest/oauth/user/profile/placeslived", Mode.OAUTH, this::saveLived);
		server.route("GET", "/api/rest/oauth/user/profile/placesworked", Mode.OAUTH, c -> items(c.user.placesWorked));
		server.route("PUT", "/api/rest/oauth/user/profile/placesworked", Mode.OAUTH, this::saveWorked);
		server.route("POST", "/api/rest/oauth/user/profile/photo/(\\d+)", Mode.OAUTH, this::savePhoto);
		server.route("GET", "/photos/(\\d+)/(\\d+)/(small|medium)\\.(jpg|png)", Mode.PLAIN, this::photo);
	}

	// #1, #2 token grants

	private Call.Reply authorize(Call c) {
		Map<String, String> form = c.form();
		if (!server.clientId.equals(form.get("client_id")) || !server.clientSecret.equals(form.get("client_secret"))) {
			throw Call.status(401, "invalid_client");
		}
		String grant = form.get("grant_type");
		State.Member m;
		if ("password".equals(grant)) {
			m = state.byEmail(form.get("username"));
			if (m == null || m.passwordHash == null || form.get("password") == null
					|| !m.passwordHash.equals(State.hashPassword(form.get("password")))) {
				// The app maps a 302 on the password grant to "invalid login credentials".
				return Call.Reply.json(302, Call.obj("error", "invalid_grant"))
						.header("Location", state.baseUrl + "/pages/password");
			}
		} else if ("refresh_token".equals(grant)) {
			Long usernum = form.get("refresh_token") == null ? null : state.refreshTokens.remove(form.get("refresh_token"));
			m = usernum == null ? null : state.member(usernum);
			if (m == null) {
				throw Call.status(401, "invalid_grant");
			}
		} else {
			throw Call.refused("Unsupported grant type " + grant);
		}
		return Call.Reply.ok(issueTokens(m));
	}

	private ObjectNode issueTokens(State.Member m) {
		State.Token token = new State.Token();
		token.usernum = m.usernum;
		token.expiresAt = System.currentTimeMillis() + server.getTokenLifetimeSeconds() * 1000L;
		String access = state.randomToken();
		String refresh = state.randomToken();
		state.accessTokens.put(access, token);
		state.refreshTokens.put(refresh, m.usernum);
		return Call.obj("access_token", access, "expires_in", server.getTokenLifetimeSeconds(), "refresh_token", refresh,
				"token_type", "OAuth2");
	}

	// #3 registration

	private Call.Reply registration(Call c) {
		JsonNode b = c.json();
		String email = c.text("email");
		String password = b.path("password").getTextValue();
		Call.check(email != null && email.indexOf('@') > 0 && email.indexOf('@') == email.lastIndexOf('@')
				&& !email.endsWith("@"), "Please enter a valid e-mail address");
		Call.check(state.byEmail(email) == null, "An account with this e-mail address already exists");
		Call.check(password != null && password.length() >= 6, "The password must be at least 6 characters long");
		Call.check(password.equals(b.path("verifyPassword").getTextValue()), "The passwords do not match");
		Call.check(c.text("firstname") != null && c.text("lastname") != null, "Please enter your first and last name");
		String zip = c.text("zip");
		Call.check(zip != null && zip.length() >= 5, "Please enter a valid zip code");
		String gender = c.text("gender");
		Call.check("m".equals(gender) || "f".equals(gender), "Please select your gender");
		LocalDate birth = birthDate(b);
		State.Member m = new State.Member();
		m.birth = birth;
		if (m.age() < MINIMUM_AGE) {
			// The app locks registration on 450.
			return Call.Reply.json(450, Call.obj("error", "under_age"));
		}
		m.usernum = state.nextUsernum++;
		m.email = email;
		m.passwordHash = State.hashPassword(password);
		m.firstName = c.text("firstname");
		m.lastName = c.text("lastname");
		m.maidenName = c.text("maidenname");
		m.gender = gender;
		m.zip = zip.toUpperCase();
		m.pathway = c.text("pathway") == null ? "direct" : c.text("pathway");
		m.omnitureVisitorId = c.text("omnitureVisitorId");
		m.created = System.currentTimeMillis();
		// City and state follow from a member already known at that zip code.
		for (State.Member other : state.members.values()) {
			if (m.zip.equals(other.zip) && other.city != null) {
				m.city = other.city;
				m.state = other.state;
				break;
			}
		}
		state.members.put(m.usernum, m);
		JsonNode search = b.get("search");
		State.SearchLog criteria = search == null ? null : SearchApi.criteria(search, m.usernum);
		if (criteria != null && (criteria.firstName != null || criteria.lastName != null)) {
			// The newest anonymous search made before registering becomes the member's first saved search.
			state.searchLog.add(criteria);
			SearchApi.saveSearch(state, m, criteria, SearchApi.matches(state, criteria));
		}
		return Call.Reply.ok(Call.obj("usernum", m.usernum));
	}

	static LocalDate birthDate(JsonNode b) {
		try {
			return LocalDate.of((int) Call.number(b, "birthdayYear", -1), (int) Call.number(b, "birthdayMonth", -1),
					(int) Call.number(b, "birthdayDay", -1));
		} catch (DateTimeException e) {
			throw Call.refused("Please enter a valid birth date");
		}
	}

	// #4, #5 bootstrap

	private Call.Reply store(Call c) {
		JsonNode b = c.json();
		String installId = c.text("installId") == null ? c.header("X-MyLife-Installation-Id") : c.text("installId");
		Call.check(!Call.blank(installId), "Missing installation id");
		state.touchInstall(installId, null);
		ObjectNode install = state.installs.get(installId);
		for (String key : Arrays.asList("deviceId", "androidId", "androidSerial", "platform", "appVersion")) {
			Call.put(install, key, Call.text(b, key));
		}
		return Call.Reply.ok();
	}

	/** MLSConfig: app versions, the pages this server serves and the code/label lists as {first, second}. */
	private ObjectNode config() {
		String pages = state.baseUrl + "/pages/";
		return Call.obj("minimumVersion", server.minimumVersion, "currentVersion", server.currentVersion,
				"storeURL", "market://details?id=" + server.appPackage, "termsUrl", pages + "terms",
				"privacyUrl", pages + "privacy", "aboutUrl", pages + "about", "passwordUrl", pages + "password",
				"videoTour", pages + "video-tour", "feedbackEmail", "feedback@" + java.net.URI.create(state.baseUrl).getHost(),
				"searchReasons", pairs(SEARCH_REASONS), "relationshipTypes", pairs(RELATIONSHIP_TYPES),
				"industryTypes", pairs(INDUSTRY_TYPES), "jobRoles", pairs(JOB_ROLES));
	}

	private static ArrayNode pairs(String[][] table) {
		ArrayNode a = Call.arr();
		for (String[] row : table) {
			a.add(Call.obj("first", row[0], "second", row[1]));
		}
		return a;
	}

	static String label(String[][] table, String code) {
		for (String[] row : table) {
			if (row[0].equals(code)) {
				return row[1];
			}
		}
		return null;
	}

	// #6-#8 profiles

	/** MLSProfile: the search-profile keys plus profile-only ones; absent values are left out. */
	ObjectNode profile(State.Member m) {
		ObjectNode n = state.searchProfile(m);
		n.put("usernum", m.usernum);
		Long birth = m.birth == null ? null : State.epochMillis(m.birth);
		Call.obj(n, "maidenName", m.maidenName, "birthdate", birth, "zip", m.zip, "homeTown", m.homeTown,
				"homeTownState", m.homeTownState, "profileGeneralInfo",
				Call.obj("homeTown", m.homeTown, "homeTownState", m.homeTownState), "dateCreated", m.created);
		if (m.photo() != null) {
			n.put("photo", Call.obj("smallUrl", state.photoUrl(m, "small"), "mediumUrl", state.photoUrl(m, "medium")));
		}
		return Call.obj(n, "premium", m.premium(), "subscriptions", Call.arr(m.subscriptions.toArray(new String[0])),
				"percentCompletion", completion(m), "campaign", m.pathway);
	}

	/** 0..70 from the filled fields; the app adds 10 per connected network. */
	static int completion(State.Member m) {
		int p = 0;
		p += m.photo() != null ? 20 : 0;
		p += m.city != null && m.state != null ? 10 : 0;
		p += m.homeTown != null ? 10 : 0;
		p += m.placesWorked.isEmpty() ? 0 : 15;
		p += m.birth != null ? 10 : 0;
		p += m.zip != null ? 5 : 0;
		return p;
	}

	private Call.Reply objectProfile(Call c) {
		boolean mylife = "mylife".equals(c.group(1));
		State.Member m = state.members.get(c.groupLong(2));
		if (m == null || m.member != mylife) {
			throw Call.status(404, "not_found");
		}
		if (m.usernum != c.user.usernum) {
			// Others' profiles are a people-search (PS) entitlement; the app shows "unavailable" on 404.
			if (!c.user.subscriptions.contains("PS")) {
				throw Call.status(404, "subscription_required");
			}
			State.View v = new State.View();
			v.viewer = c.user.usernum;
			v.viewed = m.usernum;
			v.date = System.currentTimeMillis();
			state.views.add(v);
		}
		return Call.Reply.ok(profile(m));
	}

	// #9 general info

	private Call.Reply generalInfo(Call c) {
		JsonNode b = c.json();
		State.Member m = c.user;
		String id = c.text("id");
		Call.check(id == null || id.equals(String.valueOf(m.usernum)), "You can only edit your own profile");
		Call.check(c.text("firstname") != null && c.text("lastname") != null, "Please enter your first and last name");
		String gender = c.text("gender");
		Call.check(gender == null || "m".equals(gender) || "f".equals(gender), "Please select your gender");
		LocalDate birth = b.has("birthdayYear") ? birthDate(b) : m.birth;
		m.firstName = c.text("firstname");
		m.lastName = c.text("lastname");
		m.maidenName = c.text("maidenname");
		m.homeTown = c.text("homeTown");
		m.homeTownState = c.text("homeTownState");
		m.gender = gender == null ? m.gender : gender;
		m.birth = birth;
		return Call.Reply.ok();
	}

	// #10-#13 places lived / worked

	private static Call.Reply items(java.util.List<ObjectNode> list) {
		ArrayNode items = Call.arr();
		for (int i = list.size() - 1; i >= 0; i--) {
			items.add(list.get(i));
		}
		return Call.Reply.ok(Call.obj("items", items));
	}

	private Call.Reply saveLived(Call c) {
		JsonNode items = c.json().get("items");
		Call.check(items != null && items.isArray() && items.size() > 0, "No place given");
		for (JsonNode item : items) {
			String city = Call.text(item, "city");
			String st = Call.text(item, "state");
			Call.check(city != null || st != null, "Please enter a city or a state");
			long end = Call.number(item, "endYear", -1);
			c.user.placesLived.add(Call.obj("city", city, "state", st, "userNum", c.user.usernum,
					"startYear", Call.number(item, "startYear", LocalDate.now().getYear()), "endYear", end < 0 ? null : end));
			// The newest place is where the member lives now.
			c.user.city = city;
			c.user.state = st;
		}
		return Call.Reply.ok();
	}

	private Call.Reply saveWorked(Call c) {
		JsonNode items = c.json().get("items");
		Call.check(items != null && items.isArray() && items.size() > 0, "No workplace given");
		for (JsonNode item : items) {
			Call.check(Call.text(item, "company") != null, "Please enter a company");
			ObjectNode place = Call.obj("id", c.user.placesWorked.size() + 1L, "company", Call.text(item, "company"));
			for (String key : Arrays.asList("jobTitle", "title", "industry", "jobRole")) {
				Call.put(place, key, Call.text(item, key));
			}
			Call.obj(place, "industryDisplayValue", label(INDUSTRY_TYPES, Call.text(item, "industry")),
					"jobRoleDisplayValue", label(JOB_ROLES, Call.text(item, "jobRole")),
					"startYear", Call.number(item, "startYear", LocalDate.now().getYear()),
					"currentWorkPlace", !item.has("endYear") || item.get("endYear").isNull(),
					"modifiedDate", System.currentTimeMillis(), "userNum", c.user.usernum);
			c.user.placesWorked.add(place);
		}
		return Call.Reply.ok();
	}

	// #48, #49 photos

	private Call.Reply savePhoto(Call c) {
		Call.check(c.groupLong(1) == c.user.usernum, "You can only change your own photo");
		byte[] data = c.body;
		String contentType = c.header("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			data = firstFilePart(data, contentType);
		}
		String type = imageType(data);
		Call.check(type != null, "Please upload a JPEG or PNG image");
		State.Photo photo = new State.Photo();
		photo.version = c.user.photos.size() + 1;
		photo.type = type;
		photo.bytes = data;
		c.user.photos.add(photo);
		return Call.Reply.ok(Call.obj("photo",
				Call.obj("smallUrl", state.photoUrl(c.user, "small"), "mediumUrl", state.photoUrl(c.user, "medium"))));
	}

	private Call.Reply photo(Call c) {
		State.Member m = state.members.get(c.groupLong(1));
		int version = (int) c.groupLong(2);
		if (m == null || version < 1 || version > m.photos.size()) {
			throw Call.status(404, "not_found");
		}
		State.Photo p = m.photos.get(version - 1);
		return Call.Reply.bytes(p.type, p.bytes);
	}

	static String imageType(byte[] d) {
		if (d != null && d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return "image/png";
		}
		if (d != null && d.length > 3 && (d[0] & 0xff) == 0xFF && (d[1] & 0xff) == 0xD8) {
			return "image/jpeg";
		}
		return null;
	}

	/** The content of the first part of a multipart body that carries a file name or an image type. */
	static byte[] firstFilePart(byte[] body, String contentType) {
		int b = contentType.indexOf("boundary=");
		if (b < 0) {
			return null;
		}
		String boundary = contentType.substring(b + 9).replace("\"", "").split(";")[0].trim();
		String text = new String(body, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (int start = text.indexOf(delimiter); start >= 0; start = text.indexOf(delimiter, start + 1)) {
			int headersEnd = text.indexOf("\r\n\r\n", start);
			int next = text.indexOf("\r\n" + delimiter, headersEnd + 4);
			if (headersEnd < 0 || next < 0) {
				break;
			}
			String headers = text.substring(start, headersEnd).toLowerCase();
			if (headers.contains("filename=") || headers.contains("content-type: image/")) {
				return Arrays.copyOfRange(body, headersEnd + 4, next);
			}
		}
		return null;
	}
}
