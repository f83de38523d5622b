/*
 * An immutable feed result built in code. Its equals, hashCode and toString work by reflection
 * over the items, the disconnect flag and the errors.
 */
package com.tortevex.android.manager.social;

import com.lolay.android.util.LolayPair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One page of the social feed, whether any network connection broke, and the networks that
 * reported an error with their messages.
 */
public class MLSSocialFeedResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<MLSSocialFeedItem> items;
	private boolean somethingDisconnected;
	private List<LolayPair<MLSSocialType, String>> errors;

	/**
	 * Null items (a response without "items") become an empty list, so the item count is always
	 * available.
	 */
	public MLSSocialFeedResponse(List<MLSSocialFeedItem> items, boolean somethingDisconnected, List<LolayPair<MLSSocialType, String>> errors) {
		// A non-null list is kept as given, not copied.
		this.items = items != null ? items : new ArrayList<MLSSocialFeedItem>(0);
		this.somethingDisconnected = somethingDisconnected;
		// Errors are not defaulted and may be null.
		this.errors = errors;
	}

	public List<MLSSocialFeedItem> getItems() {
		return items;
	}

	public List<LolayPair<MLSSocialType, String>> getErrors() {
		return errors;
	}

	@Override
	public int hashCode() {
		// Covers the flag and both lists, so two responses are equal only when every item and
		// every error matches, in order.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
