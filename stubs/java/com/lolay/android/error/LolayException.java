/* Stand-in for the outside error library's exception: a checked exception carrying a code and user-facing texts. */
package com.lolay.android.error;

/**
 * Checked exception with an error code, a title, a description and a recovery suggestion.
 */
public class LolayException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int code;
	private final String title;
	private final String description;
	private final String recoverySuggestion;

	public LolayException(int code, String title, String description, String recoverySuggestion) {
		this(code, title, description, recoverySuggestion, null);
	}

	public LolayException(int code, String title, String description, String recoverySuggestion, Throwable cause) {
		super(String.format("code=%d, title=%s, description=%s", code, title, description), cause);
		this.code = code;
		this.title = title;
		this.description = description;
		this.recoverySuggestion = recoverySuggestion;
	}

	public int getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getRecoverySuggestion() {
		return recoverySuggestion;
	}
}
