/*
 * Holds negative sentinel constants for unknown int and long values, and cannot be instantiated.
 */
package com.tortevex.android.ui;

/**
 * Shared sentinel values. Both are negative so they never clash with a real id, age or count, and
 * INTEGER_UNKNOWN stays distinct from 0.
 */
public final class MLPGlobals {

	/**
	 * An unknown int value, such as a missing age or count.
	 */
	public static final int INTEGER_UNKNOWN = -1;

	/**
	 * An unknown long value, such as a missing id or timestamp.
	 */
	public static final long LONG_UNKNOWN = -1L;

	/**
	 * Private, so the class only serves as a holder of constants.
	 */
	private MLPGlobals() {
	}
}
