/* Stand-in for the outside utility library's pair: two public values, serializable. */
package com.lolay.android.util;

import java.io.Serializable;

/**
 * Two values kept together.
 */
public class LolayPair<F, S> implements Serializable {
	private static final long serialVersionUID = 1L;

	public F first;
	public S second;

	public LolayPair(F first, S second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
