/* Stand-in for the app's backend web pages that the config points at: terms, privacy, about, the password
 * reset form and the video tour, as small HTML. */
package com.tortevex.stub;

import java.util.Map;

import com.tortevex.stub.StubServer.Mode;

/**
 * Pages opened in the app's web view or in the browser.
 */
final class Pages {

	private final StubServer server;
	private final State state;

	Pages(StubServer server) {
		this.server = server;
		this.state = server.state;
	}

	void register() {
		server.route("GET", "/pages/terms", Mode.PLAIN, c -> Call.Reply.html(200, "Terms of Use",
				"<p>This service is a local stand-in used for development and testing. Searches, messages and "
						+ "purchases made here are kept in memory only and disappear when the server stops.</p>"));
		server.route("GET", "/pages/privacy", Mode.PLAIN, c -> Call.Reply.html(200, "Privacy Policy",
				"<p>The stand-in keeps the " + state.members.size() + " member records it holds in memory and sends "
						+ "nothing anywhere else.</p>"));
		server.route("GET", "/pages/about", Mode.PLAIN, c -> Call.Reply.html(200, "About",
				"<p>Backend stand-in for " + Call.html(server.appPackage) + ", serving " + Call.html(server.baseUrl)
						+ ".</p>"));
		server.route("GET", "/pages/video-tour", Mode.PLAIN, c -> Call.Reply.html(200, "Video Tour",
				"<ol><li>Search for people you know.</li><li>See who searched for you and who viewed your profile."
						+ "</li><li>Write to your contacts.</li><li>Follow your social networks in one feed.</li></ol>"));
		server.route("GET", "/pages/password", Mode.PLAIN, c -> form(""));
		server.route("POST", "/pages/password", Mode.PLAIN, this::reset);
	}

	private static Call.Reply form(String notice) {
		return Call.Reply.html(200, "Reset your password", notice
				+ "<form method=\"post\" action=\"/pages/password\"><p>E-mail <input name=\"email\" type=\"email\"></p>"
				+ "<p>New password <input name=\"password\" type=\"password\"></p><p><button>Set password</button></p></form>");
	}

	private Call.Reply reset(Call c) {
		Map<String, String> form = c.form();
		State.Member m = state.byEmail(form.get("email"));
		String password = form.get("password");
		if (m == null) {
			return form("<p>No member has that e-mail address.</p>");
		}
		if (password == null || password.length() < 6) {
			return form("<p>The password must be at least 6 characters long.</p>");
		}
		m.passwordHash = State.hashPassword(password);
		// Sessions issued with the old password end.
		state.refreshTokens.values().removeIf(u -> u == m.usernum);
		state.accessTokens.values().removeIf(t -> t.usernum == m.usernum);
		return Call.Reply.html(200, "Password changed", "<p>You can now sign in with your new password.</p>");
	}
}
