/* Stand-in for the app's backend: one request as the handlers see it, the reply they build and the JSON
 * helpers they share. */
package com.tortevex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

/**
 * A request: method, raw path, body bytes, path groups of the matched route and, on OAuth routes, the
 * member the token belongs to.
 */
final class Call {

	static final ObjectMapper MAPPER = new ObjectMapper();

	final HttpExchange exchange;
	final String method;
	final String path;
	final byte[] body;
	final Matcher match;
	State.Member user;
	private JsonNode json;

	Call(HttpExchange exchange, String method, String path, byte[] body, Matcher match) {
		this.exchange = exchange;
		this.method = method;
		this.path = path;
		this.body = body;
		this.match = match;
	}

	String header(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	String group(int i) {
		return match.group(i);
	}

	long groupLong(int i) {
		try {
			return Long.parseLong(match.group(i));
		} catch (NumberFormatException e) {
			throw refused("Invalid id " + match.group(i));
		}
	}

	/** The JSON body (an empty object when there is none); a malformed body is refused. */
	JsonNode json() {
		if (json == null) {
			if (body.length == 0) {
				json = obj();
			} else {
				try {
					json = MAPPER.readTree(new ByteArrayInputStream(body));
				} catch (IOException e) {
					throw refused("Malformed JSON body");
				}
			}
		}
		return json;
	}

	/** A text or number field of the JSON body as a trimmed string; null when missing, JSON null or blank. */
	String text(String key) {
		return text(json(), key);
	}

	static String text(JsonNode node, String key) {
		JsonNode v = node == null ? null : node.get(key);
		if (v == null || v.isNull() || v.isContainerNode()) {
			return null;
		}
		String s = v.asText().trim();
		return s.isEmpty() ? null : s;
	}

	/** A number (or numeric string) field; fallback when missing, blank or not numeric. */
	static long number(JsonNode node, String key, long fallback) {
		String s = text(node, key);
		try {
			return s == null ? fallback : Long.parseLong(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	/** Form fields of an application/x-www-form-urlencoded body. */
	Map<String, String> form() {
		return decodeForm(new String(body, StandardCharsets.UTF_8));
	}

	Map<String, String> query() {
		String q = exchange.getRequestURI().getRawQuery();
		return decodeForm(q == null ? "" : q);
	}

	private static Map<String, String> decodeForm(String s) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			values.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return values;
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	// JSON building

	/** An object from key/value pairs; null values are left out (the app breaks on some explicit nulls). */
	static ObjectNode obj(Object... kv) {
		return obj(JsonNodeFactory.instance.objectNode(), kv);
	}

	/** Adds key/value pairs to n, in order, leaving out null values. */
	static ObjectNode obj(ObjectNode n, Object... kv) {
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(n, (String) kv[i], kv[i + 1]);
		}
		return n;
	}

	static ObjectNode put(ObjectNode n, String key, Object v) {
		if (v instanceof String) {
			n.put(key, (String) v);
		} else if (v instanceof Integer) {
			n.put(key, (Integer) v);
		} else if (v instanceof Long) {
			n.put(key, (Long) v);
		} else if (v instanceof Boolean) {
			n.put(key, (Boolean) v);
		} else if (v instanceof BigDecimal) {
			n.put(key, (BigDecimal) v);
		} else if (v instanceof JsonNode) {
			n.put(key, (JsonNode) v);
		}
		return n;
	}

	static ArrayNode arr(String... values) {
		ArrayNode a = JsonNodeFactory.instance.arrayNode();
		for (String v : values) {
			a.add(v);
		}
		return a;
	}

	static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Replies

	/** Refuses the request (400, see refused) unless ok. */
	static void check(boolean ok, String message) {
		if (!ok) {
			throw refused(message);
		}
	}

	/** 400 with a top-level errors array: the app shows the first message. */
	static Refusal refused(String message) {
		return new Refusal(Reply.json(400, obj("errors", arr(message))));
	}

	/** Any status with {"error": key}. */
	static Refusal status(int status, String error) {
		return new Refusal(Reply.json(status, obj("error", error)));
	}

	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Reply reply;

		Refusal(Reply reply) {
			super(null, null, false, false);
			this.reply = reply;
		}
	}

	static final class Reply {
		final int status;
		final byte[] body;
		final String type;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Reply(int status, byte[] body, String type) {
			this.status = status;
			this.body = body;
			this.type = type;
		}

		static Reply json(int status, JsonNode node) {
			try {
				return new Reply(status, MAPPER.writeValueAsBytes(node), "application/json; charset=utf-8");
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		static Reply ok(JsonNode node) {
			return json(200, node);
		}

		static Reply ok() {
			return json(200, obj());
		}

		static Reply html(int status, String title, String bodyHtml) {
			String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
					+ "content=\"width=device-width\"><title>" + Call.html(title) + "</title></head><body><h1>" + Call.html(title)
					+ "</h1>" + bodyHtml + "</body></html>";
			return new Reply(status, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
		}

		static Reply bytes(String type, byte[] data) {
			return new Reply(200, data, type);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}
}
