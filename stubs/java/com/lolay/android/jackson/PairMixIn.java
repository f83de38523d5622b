/* Stand-in for the outside library's Jackson 1.x mix-in: lets LolayPair read and write as {"first":..,"second":..}. */
package com.lolay.android.jackson;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Mix-in for LolayPair: names the fields and marks the two-argument constructor as the creator, since the pair
 * has no no-argument constructor.
 */
public abstract class PairMixIn<F, S> {
	@JsonProperty("first")
	public F first;

	@JsonProperty("second")
	public S second;

	@JsonCreator
	public PairMixIn(@JsonProperty("first") F first, @JsonProperty("second") S second) {
		// Never called: only the annotations are carried over onto LolayPair's constructor.
	}
}
