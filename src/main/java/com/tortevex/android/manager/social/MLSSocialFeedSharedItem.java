/*
 * An immutable value for the content attached to a feed item. The constructor takes all four
 * parts, and the reflection-based equals and hashCode compare all of them.
 */
package com.tortevex.android.manager.social;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Content shared inside a feed item: a link, video or picture with a title and a description. Any
 * part may be missing.
 */
public class MLSSocialFeedSharedItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private URI picture;
	private String title;
	private String text;
	/**
	 * Where the shared item leads when opened.
	 */
	private URI url;

	/**
	 * Any argument may be null; nothing is checked or defaulted.
	 */
	public MLSSocialFeedSharedItem(URI picture, String title, String text, URI url) {
		this.picture = picture;
		this.title = title;
		this.text = text;
		this.url = url;
	}

	public URI getPicture() {
		return picture;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public URI getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		// Two shared items are equal only when picture, title, text and url all match, with the
		// URIs compared by java.net.URI equality.
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
