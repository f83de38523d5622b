/*
 * Value object for one person on a social network, holding an id, display name, thumbnail URI and
 * profile URI set once in the constructor and read through getters, with no setters. Equality,
 * hash code and string form are all computed by reflection over the fields.
 */
package com.tortevex.android.manager.social;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class MLSSocialPerson implements Serializable {
	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private URI thumbnail;
	private URI profile;
	
	public MLSSocialPerson(String id, String name, URI thumbnail, URI profile) {
		this.id = id;
		this.name = name;
		this.thumbnail = thumbnail;
		this.profile = profile;
	}
	
	public String getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public URI getThumbnail() {
		return thumbnail;
	}
	
	public URI getProfile() {
		return profile;
	}
	
	@Override
	public int hashCode() {
		// Reflection covers every field, so a field added later joins equality and hashing
		// automatically, and both stay consistent with each other.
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
