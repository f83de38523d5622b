/*
 * Maps a profile's photo URLs from JSON. Jackson fills them through the private constructor, and
 * nothing changes them afterwards.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The photo of a profile, in a small (thumbnail) and a medium size. Either URL may be missing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSProfilePhoto implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private URI smallUrl;

	@JsonProperty
	private URI mediumUrl;

	/**
	 * Jackson uses this private constructor when reading a profile.
	 */
	private MLSProfilePhoto() {}

	public URI getSmallUrl() {
		return smallUrl;
	}

	/**
	 * Only this URL counts toward the profile's percentCompletion; both URLs are passed into the
	 * search profile.
	 */
	public URI getMediumUrl() {
		return mediumUrl;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
