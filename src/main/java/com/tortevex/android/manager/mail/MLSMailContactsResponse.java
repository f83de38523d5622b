/*
 * Jackson maps the reply's contacts array into this object and skips any other fields in the
 * reply.
 */
package com.tortevex.android.manager.mail;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A list of user's contacts as returned from the contacts endpoint
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSMailContactsResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty(value="contacts")
	private MLSMailContact[] contacts;
	
	private MLSMailContactsResponse() {}
	
	/**
	 * Only the contacts array is kept; ownerUsernum is not stored.
	 */
	public MLSMailContactsResponse(long ownerUsernum, MLSMailContact[] contacts) {
		this.contacts = contacts;
	}
	
	/**
	 * Returns the stored array itself, so changes to its elements show in this object; it is null
	 * when the reply had no contacts field.
	 */
	public MLSMailContact[] getContacts() {
		return contacts;
	}
	
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
