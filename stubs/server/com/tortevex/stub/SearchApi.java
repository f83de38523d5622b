/* Stand-in for the app's backend: people search over the members it holds, saved searches with new
 * results, and the WSFY (who searched for you) / WVYP (who viewed your profile) counts and lists computed
 * from the searches and profile views it logged. */
package com.tortevex.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.ObjectNode;

import com.tortevex.stub.StubServer.Mode;

/**
 * Endpoints #14-#25 of the API catalogue.
 */
final class SearchApi {

	static final int WSFY_PAGE = 15;

	private final StubServer server;
	private final State state;

	SearchApi(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("POST", "/api/rest/oauth/search/people", Mode.OAUTH, this::search);
		server.route("POST", "/api/rest/secure/search/people", Mode.SIGNED, this::search);
		server.route("GET", "/api/rest/oauth/search/people/new/count", Mode.OAUTH, this::newCount);
		server.route("GET", "/api/rest/oauth/search/people/new/search/(\\d+)", Mode.OAUTH, this::newResults);
		server.route("POST", "/api/rest/oauth/search/people/history", Mode.OAUTH, this::history);
		server.route("POST", "/api/rest/oauth/wsfy/count", Mode.OAUTH, this::wsfyCount);
		server.route("POST", "/api/rest/oauth/wsfy/search", Mode.OAUTH, this::wsfySearch);
		server.route("POST", "/api/rest/oauth/teaser/wsfy", Mode.OAUTH, this::teaser);
		server.route("GET", "/api/rest/oauth/wvyp/count", Mode.OAUTH, c -> count(viewers(c.user.usernum).size()));
		server.route("GET", "/api/rest/oauth/wvyp/count/(\\d+)", Mode.OAUTH, c -> count(viewers(c.groupLong(1)).size()));
		server.route("GET", "/api/rest/oauth/wvyp/search", Mode.OAUTH, c -> profiles(viewers(c.user.usernum), 0, Integer.MAX_VALUE));
		server.route("GET", "/api/rest/oauth/wvyp/search/(\\d+)", Mode.OAUTH, c -> profiles(viewers(c.groupLong(1)), 0, Integer.MAX_VALUE));
	}

	// Matching

	/** Search criteria from a request body (firstname, lastname, age, location, state, searchReason). */
	static State.SearchLog criteria(JsonNode b, Long searcher) {
		State.SearchLog c = new State.SearchLog();
		c.searcher = searcher;
		c.firstName = Call.text(b, "firstname");
		c.lastName = Call.text(b, "lastname");
		long age = Call.number(b, "age", -1);
		c.age = age > 0 ? (int) age : null;
		c.city = Call.text(b, "location");
		String st = Call.text(b, "state");
		c.state = Call.blank(st) || "ALL".equalsIgnoreCase(st) ? null : st;
		c.reason = Call.text(b, "searchReason");
		c.date = System.currentTimeMillis();
		return c;
	}

	static boolean nameMatches(String query, String name) {
		return Call.blank(query) || (name != null && name.toLowerCase().startsWith(query.trim().toLowerCase()));
	}

	/** Members and public records matching the criteria: name prefixes, age within 2 years, city, state. */
	static List<State.Member> matches(State state, State.SearchLog c) {
		List<State.Member> found = new ArrayList<State.Member>();
		for (State.Member m : state.members.values()) {
			if (nameMatches(c.firstName, m.firstName) && nameMatches(c.lastName, m.lastName)
					&& (c.age == null || Math.abs(m.age() - c.age) <= 2)
					&& (c.city == null || c.city.equalsIgnoreCase(m.city))
					&& (c.state == null || c.state.equalsIgnoreCase(m.state))) {
				found.add(m);
			}
		}
		found.sort(Comparator.comparing((State.Member m) -> m.lastName.toLowerCase())
				.thenComparing(m -> m.firstName.toLowerCase()).thenComparingLong(m -> m.usernum));
		return found;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/** Upserts the member's saved search for these criteria; its seen-set becomes the current results. */
	static State.SavedSearch saveSearch(State state, State.Member m, State.SearchLog c, List<State.Member> results) {
		State.SavedSearch saved = null;
		for (State.SavedSearch s : m.savedSearches) {
			if (same(s.firstName, c.firstName) && same(s.lastName, c.lastName) && java.util.Objects.equals(s.age, c.age)
					&& same(s.city, c.city) && same(s.state, c.state)) {
				saved = s;
			}
		}
		if (saved == null) {
			saved = new State.SavedSearch();
			saved.id = state.nextSearchId++;
			saved.firstName = c.firstName;
			saved.lastName = c.lastName;
			saved.age = c.age;
			saved.city = c.city;
			saved.state = c.state;
		}
		m.savedSearches.remove(saved);
		m.savedSearches.add(saved);
		saved.reason = c.reason;
		saved.date = c.date;
		saved.seen.clear();
		for (State.Member r : results) {
			saved.seen.add(r.usernum);
		}
		return saved;
	}

	private List<State.Member> newMatches(State.SavedSearch s) {
		List<State.Member> fresh = new ArrayList<State.Member>();
		for (State.Member m : matches(state, s)) {
			if (!s.seen.contains(m.usernum)) {
				fresh.add(m);
			}
		}
		return fresh;
	}

	// Responses

	private static Call.Reply count(int n) {
		return Call.Reply.ok(Call.obj("count", n));
	}

	/** MLSSearchResponse: total count and the page [offset, offset + limit). */
	private Call.Reply profiles(List<State.Member> all, int offset, int limit) {
		ObjectNode n = Call.obj();
		n.put("count", all.size());
		ArrayNode items = n.putArray("items");
		for (int i = Math.max(0, offset); i < all.size() && i - offset < limit; i++) {
			items.add(state.searchProfile(all.get(i)));
		}
		return Call.Reply.ok(n);
	}

	// #22, #23 search

	private Call.Reply search(Call c) {
		State.SearchLog criteria = criteria(c.json(), c.user == null ? null : c.user.usernum);
		Call.check(criteria.firstName != null || criteria.lastName != null, "Please enter a first or last name");
		int page = (int) Math.max(1, Call.number(c.json(), "pageno", 1));
		int size = (int) Math.min(100, Math.max(1, Call.number(c.json(), "pagesize", 15)));
		List<State.Member> results = matches(state, criteria);
		if (page == 1) {
			// Later pages of the same search are not new searches.
			state.searchLog.add(criteria);
			if (c.user != null) {
				saveSearch(state, c.user, criteria, results);
			}
		}
		return profiles(results, (page - 1) * size, size);
	}

	// #21, #24, #25 saved searches

	private Call.Reply newCount(Call c) {
		int total = 0;
		for (State.SavedSearch s : c.user.savedSearches) {
			total += newMatches(s).size();
		}
		return count(total);
	}

	private Call.Reply newResults(Call c) {
		long id = c.groupLong(1);
		for (State.SavedSearch s : c.user.savedSearches) {
			if (s.id == id) {
				List<State.Member> fresh = newMatches(s);
				for (State.Member m : fresh) {
					s.seen.add(m.usernum);
				}
				return profiles(fresh, 0, Integer.MAX_VALUE);
			}
		}
		return profiles(new ArrayList<State.Member>(), 0, 0);
	}

	private Call.Reply history(Call c) {
		int page = (int) Math.max(1, Call.number(c.json(), "pageno", 1));
		int size = (int) Math.min(100, Math.max(1, Call.number(c.json(), "pagesize", 15)));
		List<State.SavedSearch> all = c.user.savedSearches;
		ObjectNode n = Call.obj();
		n.put("count", all.size());
		ArrayNode items = n.putArray("items");
		// Newest first.
		for (int i = all.size() - 1 - (page - 1) * size, k = 0; i >= 0 && k < size; i--, k++) {
			State.SavedSearch s = all.get(i);
			items.add(Call.obj("firstName", s.firstName, "lastName", s.lastName, "age", s.age, "state", s.state,
					"location", s.city, "searchReason", s.reason, "searchDate", s.date, "searchID", s.id,
					"newMatchCount", newMatches(s).size()));
		}
		return Call.Reply.ok(n);
	}

	// #18-#20 WSFY

	/** Distinct members (newest first) whose logged searches match the person; the person's own excluded. */
	private List<State.Member> searchers(long usernum, String firstName, String lastName, int age) {
		Set<State.Member> found = new LinkedHashSet<State.Member>();
		for (int i = state.searchLog.size() - 1; i >= 0; i--) {
			State.SearchLog s = state.searchLog.get(i);
			if (s.searcher == null || s.searcher == usernum) {
				continue;
			}
			if (nameMatches(s.firstName, firstName) && nameMatches(s.lastName, lastName)
					&& (s.age == null || age <= 0 || Math.abs(s.age - age) <= 2)) {
				State.Member m = state.member(s.searcher);
				if (m != null) {
					found.add(m);
				}
			}
		}
		return new ArrayList<State.Member>(found);
	}

	private List<State.Member> searchers(JsonNode b, long fallbackUsernum) {
		String first = Call.text(b, "firstname");
		String last = Call.text(b, "lastname");
		Call.check(first != null || last != null, "Please give a first or last name");
		return searchers(Call.number(b, "usernum", fallbackUsernum), first, last, (int) Call.number(b, "age", 0));
	}

	private Call.Reply wsfyCount(Call c) {
		return count(searchers(c.json(), c.user.usernum).size());
	}

	private Call.Reply wsfySearch(Call c) {
		if (!c.user.subscriptions.contains("WSFY")) {
			// 401 without "invalid_token": the app reports missing WSFY permissions.
			throw Call.status(401, "subscription_required");
		}
		int page = (int) Math.max(1, Call.number(c.json(), "pageno", 1));
		int size = (int) Math.min(WSFY_PAGE, Math.max(1, Call.number(c.json(), "pagesize", WSFY_PAGE)));
		return profiles(searchers(c.json(), c.user.usernum), (page - 1) * WSFY_PAGE, size);
	}

	private Call.Reply teaser(Call c) {
		List<State.Member> found = searchers(c.json(), c.user.usernum);
		ObjectNode n = Call.obj();
		n.put("totalCount", found.size());
		ArrayNode members = n.putArray("members");
		for (State.Member m : found.subList(0, Math.min(3, found.size()))) {
			members.add(Call.obj("usernum", m.usernum, "city", m.city, "state", m.state, "zip", m.zip, "age", m.age(),
					"gender", "m".equals(m.gender) ? 1 : 2));
		}
		return Call.Reply.ok(n);
	}

	// #14-#17 WVYP

	/** Distinct members (newest view first) who viewed the profile. */
	private List<State.Member> viewers(long usernum) {
		Collection<State.Member> found = new LinkedHashSet<State.Member>();
		for (int i = state.views.size() - 1; i >= 0; i--) {
			State.View v = state.views.get(i);
			State.Member m = v.viewed == usernum ? state.member(v.viewer) : null;
			if (m != null) {
				found.add(m);
			}
		}
		return new ArrayList<State.Member>(found);
	}
}
