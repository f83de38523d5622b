/*
 * Describes one mail contact: the owning user's number, the contact's user number and names, which
 * Jackson reads and writes through the annotated fields while skipping unknown JSON fields.
 */
package com.tortevex.android.manager.mail;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Mail Contact represents a user in the internal mail system
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSMailContact implements Serializable {
	@JsonProperty
	private long ownerUsernum;
	
	@JsonProperty
	private long usernum;
	
	@JsonProperty
	private String firstName;
	
	@JsonProperty
	private String lastName;
	
	private MLSMailContact() {}
	
	public MLSMailContact(long ownerUsernum, long usernum, String firstName, String lastName) {
		this.ownerUsernum = ownerUsernum;
		this.usernum = usernum;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public long getUsernum() {
		return usernum;
	}
	
	/**
	 * Joins first and last name with one space; a null part shows as the text null, so a missing
	 * first name gives "null Smith".
	 */
	@JsonIgnore
	public String getName() {
		return firstName + " " + lastName;
	}
}
