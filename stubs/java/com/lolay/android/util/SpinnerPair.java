/* Stand-in for the outside utility library's spinner pair: a value with a label that adapters display. */
package com.lolay.android.util;

/**
 * A value and the label shown for it; {@link #toString()} gives the label, which is what ArrayAdapter displays.
 */
public class SpinnerPair<F> extends LolayPair<F, String> {
	private static final long serialVersionUID = 1L;

	public SpinnerPair(F first, String label) {
		super(first, label);
	}

	@Override
	public String toString() {
		return second;
	}
}
