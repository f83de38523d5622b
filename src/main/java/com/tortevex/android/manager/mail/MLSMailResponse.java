/*
 * Maps one mailbox page from JSON, with the page's messages under "items" and the mailbox total
 * under "count". Jackson builds it through the private constructor.
 */
package com.tortevex.android.manager.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One page of a mailbox (inbox or sent), newest first, with the total number of messages in that
 * mailbox.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSMailResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Total messages in the mailbox, not the size of this page.
	 */
	@JsonProperty
	private int count;

	/**
	 * Starts empty, so a response without "items" gives an empty page.
	 */
	@JsonProperty("items")
	private ArrayList<MLSMailMessage> messages;

	/**
	 * Jackson uses this private constructor when reading a mailbox page.
	 */
	private MLSMailResponse() {
		this.messages = new ArrayList<MLSMailMessage>();
	}

	/**
	 * Compare this with getMessages().size(): a count of 57 with 20 messages on this page leaves
	 * 37 on other pages.
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<MLSMailMessage> getMessages() {
		return messages;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
