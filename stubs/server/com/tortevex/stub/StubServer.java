/* Stand-in for the app's backend: a small in-memory HTTP server (JDK com.sun.net.httpserver + Jackson 1.x)
 * answering the app's REST, OAuth and signed calls; it also plays the Facebook, Twitter and LinkedIn
 * networks and the card billing service. Started by main() or in-process by tests through
 * StubServer.start() / StubServer.stop(). */
package com.tortevex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Owns the listening socket, the route table and the three ways a call is admitted: plain, signed
 * (z-mylife-auth HMAC over method, path, body digest and date) and OAuth2 (access token). Handlers run
 * one at a time under the state's lock.
 */
public final class StubServer {

	/** Manifest location relative to the working directory; overridable with -Dstub.manifest=... */
	public static final String MANIFEST_PROPERTY = "stub.manifest";

	enum Mode { PLAIN, SIGNED, OAUTH }

	interface Handler {
		Call.Reply handle(Call call) throws Exception;
	}

	private record Route(String method, Pattern pattern, Mode mode, Handler handler) {
	}

	private static StubServer running;

	final String baseUrl;
	final String clientId;
	final String clientSecret;
	final String appPackage;
	final int appVersionCode;
	final State state;

	private final List<Route> routes = new ArrayList<Route>();
	private HttpServer http;
	private ExecutorService executor;
	private volatile int tokenLifetimeSeconds = 3600;
	private volatile boolean paymentsApproved = false;
	private final Set<String> unavailableNetworks = ConcurrentHashMap.newKeySet();
	volatile int minimumVersion = 1;
	volatile int currentVersion;

	private StubServer(Map<String, String> manifest) throws IOException {
		this.baseUrl = required(manifest, "MLP_BASE_URL").replaceAll("/+$", "");
		this.clientId = required(manifest, "MLP_CLIENT_ID");
		this.clientSecret = required(manifest, "MLP_CLIENT_SECRET");
		this.appPackage = manifest.getOrDefault("package", "com.tortevex.android");
		this.appVersionCode = parseInt(manifest.get("versionCode"), 1);
		this.currentVersion = this.appVersionCode;
		this.state = new State(this.baseUrl);
		this.state.loadMembers();
		new AccountApi(this).register();
		new SearchApi(this).register();
		new MailApi(this).register();
		new SocialApi(this).register();
		new BillingApi(this).register();
		new Pages(this).register();
	}

	/** Starts the server on 127.0.0.1 at the port of MLP_BASE_URL and keeps it in the foreground. */
	public static void main(String[] args) throws Exception {
		StubServer server = start();
		System.out.println("Backend stand-in listening at " + server.getBaseUrl());
		for (State.Member m : server.state.members.values()) {
			if (m.email != null) {
				System.out.println("  member " + m.usernum + " " + m.email);
			}
		}
	}

	/** Idempotent: returns the running instance, or starts a fresh one (fresh state) if none runs. */
	public static synchronized StubServer start() {
		if (running == null) {
			try {
				StubServer server = new StubServer(readManifest());
				server.listen();
				running = server;
			} catch (IOException e) {
				throw new IllegalStateException("Backend stand-in failed to start: " + e.getMessage(), e);
			}
		}
		return running;
	}

	/** Stops the running instance, if any; its state is dropped. */
	public static synchronized void stop() {
		if (running != null) {
			running.http.stop(0);
			running.executor.shutdownNow();
			running = null;
		}
	}

	// Test controls (reachable only in-process, never over HTTP)

	/** Lifetime of access tokens issued from now on; default 3600 s. */
	public void setTokenLifetimeSeconds(int seconds) {
		this.tokenLifetimeSeconds = seconds;
	}

	public int getTokenLifetimeSeconds() {
		return tokenLifetimeSeconds;
	}

	/** The billing service declines every card payment (UNPAID) until a test approves payments here. */
	public void setPaymentsApproved(boolean approved) {
		this.paymentsApproved = approved;
	}

	public boolean isPaymentsApproved() {
		return paymentsApproved;
	}

	/** A network (facebook, twitter, linkedin) set unavailable answers no feed: the feed reports an error for it. */
	public void setNetworkAvailable(String provider, boolean available) {
		if (available) {
			unavailableNetworks.remove(provider);
		} else {
			unavailableNetworks.add(provider);
		}
	}

	public boolean isNetworkAvailable(String provider) {
		return !unavailableNetworks.contains(provider);
	}

	/** Versions the config announces from now on; by default 1 and the manifest's versionCode. */
	public void setConfigVersions(int minimum, int current) {
		this.minimumVersion = minimum;
		this.currentVersion = current;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	// Routing

	void route(String method, String regex, Mode mode, Handler handler) {
		routes.add(new Route(method, Pattern.compile(regex), mode, handler));
	}

	private void listen() throws IOException {
		int port = URI.create(baseUrl).getPort();
		// Binds the loopback address only, whatever host MLP_BASE_URL names, so only the URL's
		// port is used, and 80 when the URL gives no port.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port < 0 ? 80 : port), 50);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-backend");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::exchange);
		http.start();
	}

	private void exchange(HttpExchange ex) throws IOException {
		Call.Reply reply;
		try {
			reply = dispatch(ex);
		} catch (Call.Refusal r) {
			reply = r.reply;
		} catch (Exception e) {
			e.printStackTrace();
			reply = Call.Reply.json(500, Call.obj("error", "server_error"));
		}
		try {
			ex.getResponseHeaders().set("Content-Type", reply.type);
			// The app's pooled connections are not stale-checked: never keep one open.
			ex.getResponseHeaders().set("Connection", "close");
			for (Map.Entry<String, String> h : reply.headers.entrySet()) {
				ex.getResponseHeaders().set(h.getKey(), h.getValue());
			}
			byte[] body = reply.body;
			String accepted = ex.getRequestHeaders().getFirst("Accept-Encoding");
			// JSON goes gzipped to a client that accepts it, as a real server sends it.
			if (accepted != null && accepted.contains("gzip") && reply.type.startsWith("application/json")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				body = zipped.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			ex.sendResponseHeaders(reply.status, body.length);
			ex.getResponseBody().write(body);
		} finally {
			ex.close();
		}
	}

	private Call.Reply dispatch(HttpExchange ex) throws Exception {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		boolean pathKnown = false;
		for (Route route : routes) {
			Matcher m = route.pattern().matcher(path);
			if (!m.matches()) {
				continue;
			}
			pathKnown = true;
			if (!route.method().equals(method)) {
				continue;
			}
			Call call = new Call(ex, method, path, body, m);
			synchronized (state) {
				state.touchInstall(ex.getRequestHeaders().getFirst("X-MyLife-Installation-Id"), null);
				if (route.mode() == Mode.SIGNED && !signatureValid(call)) {
					return Call.Reply.json(401, Call.obj("error", "invalid_signature"));
				}
				if (route.mode() == Mode.OAUTH) {
					call.user = state.userForToken(bearer(ex));
					if (call.user == null) {
						return Call.Reply.json(401, Call.obj("error", "invalid_token"));
					}
					state.touchInstall(ex.getRequestHeaders().getFirst("X-MyLife-Installation-Id"), call.user.usernum);
				}
				return route.handler().handle(call);
			}
		}
		return pathKnown ? Call.Reply.json(405, Call.obj("error", "method_not_allowed"))
				: Call.Reply.json(404, Call.obj("error", "not_found"));
	}

	private static String bearer(HttpExchange ex) {
		String header = ex.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("OAuth2 ")) {
			return null;
		}
		return header.substring("OAuth2 ".length()).trim();
	}

	/**
	 * z-mylife-auth = clientId:1:base64(HMAC-SHA1(secret, METHOD + path + base64(SHA-512(body)) or "" + date)),
	 * with the z-mylife-date header used verbatim.
	 */
	private boolean signatureValid(Call call) throws Exception {
		String auth = call.header("z-mylife-auth");
		String date = call.header("z-mylife-date");
		if (auth == null || date == null) {
			return false;
		}
		String[] parts = auth.split(":", 3);
		if (parts.length != 3 || !"1".equals(parts[1]) || !clientId.equals(parts[0])) {
			return false;
		}
		String digest = "";
		if (call.body.length > 0) {
			digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-512").digest(call.body));
		}
		byte[] given;
		try {
			given = Base64.getDecoder().decode(parts[2]);
		} catch (IllegalArgumentException e) {
			return false;
		}
		// A localized date may hold non-ASCII letters: accept the header read as Latin-1 characters or as raw
		// (UTF-8) bytes.
		byte[] prefix = (call.method + call.path + digest).getBytes(StandardCharsets.UTF_8);
		for (byte[] dateBytes : new byte[][] { date.getBytes(StandardCharsets.UTF_8), date.getBytes(StandardCharsets.ISO_8859_1) }) {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(clientSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			mac.update(prefix);
			if (MessageDigest.isEqual(mac.doFinal(dateBytes), given)) {
				return true;
			}
		}
		return false;
	}

	// Manifest

	private static Map<String, String> readManifest() throws IOException {
		File file = new File(System.getProperty(MANIFEST_PROPERTY, "src/main/AndroidManifest.xml"));
		Map<String, String> values = new HashMap<String, String>();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
			Element root = doc.getDocumentElement();
			values.put("package", root.getAttribute("package"));
			values.put("versionCode", root.getAttribute("android:versionCode"));
			NodeList metas = doc.getElementsByTagName("meta-data");
			for (int i = 0; i < metas.getLength(); i++) {
				Element meta = (Element) metas.item(i);
				values.put(meta.getAttribute("android:name"), meta.getAttribute("android:value"));
			}
		} catch (Exception e) {
			throw new IOException("cannot read manifest " + file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
		return values;
	}

	private static String required(Map<String, String> manifest, String key) throws IOException {
		String value = manifest.get(key);
		if (value == null || value.isEmpty()) {
			throw new IOException("manifest meta-data " + key + " is missing");
		}
		return value;
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return fallback;
		}
	}
}
