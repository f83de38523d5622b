/*
 * Holds one place the user has lived. Callers build it through the public constructor and setters,
 * or Jackson reads it; only the city and state can be read back.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One place the user has lived, as read from and saved to the placeslived endpoint. Null fields
 * are left out when it is written.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSProfileHomeContactInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private String city;

	@JsonProperty
	private String state;

	/**
	 * Boxed, as in MLSProfileWorkContactInfo, so a missing value stays null instead of 0.
	 */
	@JsonProperty
	private Long userNum;

	/**
	 * Boxed so an unknown year stays null and is not sent as 0.
	 */
	@JsonProperty
	private Integer startYear;

	@JsonProperty
	private Integer endYear;

	/**
	 * Public, unlike the constructors of the read-only profile classes, because callers create
	 * this object in order to save it.
	 */
	public MLSProfileHomeContactInfo() {}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setUserNum(Long userNum) {
		this.userNum = userNum;
	}

	public void setStartYear(Integer startYear) {
		this.startYear = startYear;
	}

	public void setEndYear(Integer endYear) {
		this.endYear = endYear;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
