/*
 * Null-tolerant helpers that check strings for content, turn a missing Jackson JsonNode into a
 * default instead of throwing, and format dates as month/day/year.
 */
package com.tortevex.android.ui;

import org.codehaus.jackson.JsonNode;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Static helpers for strings, parsed JSON nodes and dates.
 */
public final class MLPUtility {

	private MLPUtility() {
	}

	/**
	 * False for null and for "".
	 */
	public static boolean isNotEmpty(String value) {
		return value != null && value.length() > 0;
	}

	/**
	 * 0 for a missing node.
	 */
	public static int nullSafeGetIntValue(JsonNode node) {
		// A missing node gives 0 here, while the long helper gives LONG_UNKNOWN, so a missing int
		// cannot be told apart from a real 0.
		return node != null ? node.getIntValue() : 0;
	}

	/**
	 * MLPGlobals.LONG_UNKNOWN for a missing node.
	 */
	public static long nullSafeGetLongValue(JsonNode node) {
		return node != null ? node.getLongValue() : MLPGlobals.LONG_UNKNOWN;
	}

	/**
	 * null for a missing node.
	 */
	public static String nullSafeGetTextValue(JsonNode node) {
		return node != null ? node.getTextValue() : null;
	}

	/**
	 * Formats as "M/d/yyyy", the format MLPBaseActivity.fromStringToDate parses. null for a null
	 * date.
	 */
	public static String formatMdYYYY(Date date) {
		// SimpleDateFormat is not thread-safe, so each call makes its own.
		return date != null ? new SimpleDateFormat("M/d/yyyy").format(date) : null;
	}
}
