/*
 * An immutable comment value whose equals, hashCode and toString work by reflection over its two
 * fields.
 */
package com.tortevex.android.manager.social;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * One comment on a social feed item and the person who wrote it. Equality is by value, so the
 * same comment from two sources counts once.
 */
public class MLSSocialComment implements Serializable {
	private static final long serialVersionUID = 1L;
	private String text;
	private MLSSocialPerson from;

	public MLSSocialComment(String text, MLSSocialPerson from) {
		this.text = text;
		this.from = from;
	}

	public String getText() {
		return text;
	}

	public MLSSocialPerson getFrom() {
		return from;
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal comments share a hash and collapse to one
		// entry in a set.
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only non-static fields: the text, and from by its own equals.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
