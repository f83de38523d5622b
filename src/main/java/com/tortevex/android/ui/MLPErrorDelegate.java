/*
 * Resolves the texts the error manager shows by building a resource name from an error code and a
 * text part, then looking that name up among the app's string resources at run time. Codes without
 * their own string fall back to the strings of code 0. The exception-based calls prefer the text
 * the exception carries and only then use the code lookup. Presenting an exception does nothing
 * beyond logging it as a warning.
 */
package com.tortevex.android.ui;

import android.content.res.Resources;

import com.lolay.android.error.LolayErrorDelegate;
import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.error.LolayException;
import com.lolay.android.log.LolayLog;

/**
 * Supplies the error texts. Each code has the strings error_<code>_title, error_<code>_description
 * and error_<code>_recoverySuggestion, looked up by name; a code without its own string falls back
 * to the one of code 0.
 */
public class MLPErrorDelegate implements LolayErrorDelegate {

	private static final String TAG = LolayLog.buildTag(MLPErrorDelegate.class);

	/**
	 * The generic code whose texts stand in for codes that have none.
	 */
	private static final int DEFAULT_CODE = 0;

	private MLPApplication application;

	public MLPErrorDelegate(MLPApplication application) {
		this.application = application;
	}

	@Override
	public String titleForCode(LolayErrorManager manager, int code) {
		return textForCode(code, "title");
	}

	@Override
	public String descriptionForCode(LolayErrorManager manager, int code) {
		return textForCode(code, "description");
	}

	@Override
	public String recoverySuggestionForCode(LolayErrorManager manager, int code) {
		return textForCode(code, "recoverySuggestion");
	}

	/**
	 * The exception's own title when it carries one, otherwise the title of its code.
	 */
	@Override
	public String titleForException(LolayErrorManager manager, LolayException exception) {
		String title = exception.getTitle();
		return MLPUtility.isNotEmpty(title) ? title : titleForCode(manager, exception.getCode());
	}

	/**
	 * The exception's own description when it carries one, otherwise the description of its code.
	 */
	@Override
	public String messageForException(LolayErrorManager manager, LolayException exception) {
		String description = exception.getDescription();
		return MLPUtility.isNotEmpty(description) ? description : descriptionForCode(manager, exception.getCode());
	}

	@Override
	public void exceptionPresented(LolayErrorManager manager, LolayException exception) {
		// Only logs; the delegate takes no other action when an exception is shown.
		LolayLog.w(TAG, "exceptionPresented", "code=%s title=%s description=%s", exception.getCode(), exception.getTitle(), exception.getDescription());
	}

	/**
	 * The text of error_<code>_<part>, or of error_0_<part> when the code has none. null when
	 * neither exists.
	 */
	private String textForCode(int code, String part) {
		// For code 404 and part "title" the name is error_404_title; if that string is missing,
		// the next step tries error_0_title.
		String text = stringForName("error_" + code + "_" + part);
		// The code check keeps code 0 from looking up the same missing name twice.
		if (text == null && code != DEFAULT_CODE) {
			text = stringForName("error_" + DEFAULT_CODE + "_" + part);
		}
		return text;
	}

	private String stringForName(String name) {
		Resources resources = application.getResources();
		// getIdentifier returns 0 when the app package has no string resource with this name, and
		// that 0 becomes null.
		int id = resources.getIdentifier(name, "string", application.getPackageName());
		return id != 0 ? resources.getString(id) : null;
	}
}
