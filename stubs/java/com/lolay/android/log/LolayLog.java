/* Stand-in for the outside logging helper: formats "<method>: <message>" and writes through android.util.Log. */
package com.lolay.android.log;

import android.util.Log;

/**
 * Static logging helpers. The message is formatted with String.format only when arguments are given.
 */
public final class LolayLog {
	private static final int MAX_TAG_LENGTH = 23;

	private LolayLog() {
	}

	/**
	 * Builds a log tag from the simple class name, cut to the length Android allows.
	 */
	public static String buildTag(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return name.length() > MAX_TAG_LENGTH ? name.substring(0, MAX_TAG_LENGTH) : name;
	}

	public static void v(String tag, String method, String format, Object... args) {
		println(Log.VERBOSE, tag, message(method, format, args), lastThrowable(args));
	}

	public static void d(String tag, String method, String format, Object... args) {
		println(Log.DEBUG, tag, message(method, format, args), lastThrowable(args));
	}

	public static void i(String tag, String method, String format, Object... args) {
		println(Log.INFO, tag, message(method, format, args), lastThrowable(args));
	}

	public static void w(String tag, String method, String format, Object... args) {
		println(Log.WARN, tag, message(method, format, args), lastThrowable(args));
	}

	public static void w(String tag, String method, Throwable t, String format, Object... args) {
		println(Log.WARN, tag, message(method, format, args), t);
	}

	public static void e(String tag, String method, String format, Object... args) {
		println(Log.ERROR, tag, message(method, format, args), lastThrowable(args));
	}

	public static void e(String tag, String method, String message, Throwable t) {
		println(Log.ERROR, tag, message(method, message), t);
	}

	private static void println(int priority, String tag, String message, Throwable t) {
		Log.println(priority, tag, t == null ? message : message + '\n' + Log.getStackTraceString(t));
	}

	private static String message(String method, String format, Object... args) {
		String text = args != null && args.length > 0 ? String.format(format, args) : format;
		return method + ": " + text;
	}

	/**
	 * A throwable given as the last format argument is also handed to Log so its stack trace is kept.
	 */
	private static Throwable lastThrowable(Object... args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
			return (Throwable) args[args.length - 1];
		}
		return null;
	}
}
