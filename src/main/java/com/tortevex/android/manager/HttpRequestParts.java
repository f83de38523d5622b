/*
 * Bundles the pieces of one outgoing request so a manager can build it once and hand it to the
 * base manager's execute methods. The constructor keeps every reference as given, with no copy or
 * check. Each getter returns that same object, so a change made to the params map after
 * construction shows up in the request.
 */
package com.tortevex.android.manager;

import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * One HTTP request as the managers hand it to MLSBaseManager: the request object plus either a
 * body or a map of form/query parameters, and an optional content type. The request object is
 * kept as given, so headers added to it survive a retry.
 */
public class HttpRequestParts {
	private HttpRequestBase method;
	private HttpEntity body;
	/**
	 * Values are String or String[].
	 */
	private Map<String, Object> params;
	/**
	 * Null or "" means no Content-Type header is sent.
	 */
	private String contentType;

	/**
	 * Any argument may be null; the managers pass a null body and null params for a GET, and a
	 * null content type when none is needed.
	 */
	public HttpRequestParts(HttpRequestBase method, HttpEntity body, Map<String, Object> params, String contentType) {
		this.method = method;
		this.body = body;
		this.params = params;
		this.contentType = contentType;
	}

	public HttpRequestBase getMethod() {
		return method;
	}

	public HttpEntity getBody() {
		return body;
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public String getContentType() {
		return contentType;
	}

	/**
	 * Null when there are no params or no such name.
	 */
	public Object getParameter(String name) {
		// Guards the map so callers can ask for a name without first checking params; a stored
		// value comes back as the String or String[] that was put there.
		return params != null ? params.get(name) : null;
	}

	@Override
	public String toString() {
		// Only the parameter names are listed; values such as passwords and client secrets must
		// not reach the log.
		return new ToStringBuilder(this)
				.append("method", method != null ? method.getMethod() : null)
				.append("hasBody", body != null)
				.append("params", params != null ? params.keySet() : null)
				.append("contentType", contentType)
				.toString();
	}
}
