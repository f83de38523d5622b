/*
 * Holds a user's stored billing details as read back from the server. Jackson fills the fields
 * through the private no-argument constructor, and there are no setters, so callers can only read
 * the values through the getters. There is no ignore-unknown annotation here, unlike
 * MLSPricePoint, so with Jackson's default settings an unexpected JSON key makes the read fail.
 */
package com.tortevex.android.manager.subscription;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class  MLSBillingInfo implements Serializable {

	/**
	 * The JSON key is "usernum", not "userId". Changing this annotation stops the user id from
	 * being read from the server payload.
	 */
	@JsonProperty("usernum")
	private long userId;

	@JsonProperty
	private String ccFirstName;
	
	@JsonProperty
	private String ccLastName;
	
	@JsonProperty
	private String ccExpMonth;
	
	@JsonProperty
	private String ccExpYear;

	@JsonProperty
	private String ccZip;
	
	@JsonProperty
	private String ccNumLast4;

	@SuppressWarnings("unused")
	private MLSBillingInfo() {} // empty constructor for jackson
	
	public MLSBillingInfo(long userId, String ccFirstName, String ccLastName, 
			String ccExpMonth, String ccExpYear, String ccZip, String ccNumLast4) {
		this.userId = userId;
		this.ccFirstName = ccFirstName;
		this.ccLastName = ccLastName;
		this.ccExpMonth = ccExpMonth;
		this.ccExpYear = ccExpYear;
		this.ccZip = ccZip;
		this.ccNumLast4 = ccNumLast4;
	}

	public long getUserId() {
		return userId;
	}

	public String getCcFirstName() {
		return ccFirstName;
	}

	public String getCcLastName() {
		return ccLastName;
	}

	public String getCcExpMonth() {
		return ccExpMonth;
	}

	public String getCcExpYear() {
		return ccExpYear;
	}

	public String getCcZip() {
		return ccZip;
	}

	public String getCcNumLast4() {
		return ccNumLast4;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
