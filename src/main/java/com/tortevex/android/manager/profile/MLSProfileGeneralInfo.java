/*
 * Maps the general-info object nested in a profile. Jackson fills both fields through the private
 * constructor, and either field may be null.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The general-info block nested in a profile. The keys match the ones saveGeneralInfo sends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSProfileGeneralInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Counts toward percentCompletion on its own, with or without a state.
	 */
	@JsonProperty
	private String homeTown;

	/**
	 * A state code such as "TX".
	 */
	@JsonProperty
	private String homeTownState;

	/**
	 * Jackson uses this private constructor when reading a profile.
	 */
	private MLSProfileGeneralInfo() {}

	public String getHomeTown() {
		return homeTown;
	}

	public String getHomeTownState() {
		return homeTownState;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
