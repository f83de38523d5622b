/*
 * Carries one mail message between the mail endpoints and the screens. Jackson builds messages it
 * reads through the private constructor and fills every annotated field. The public constructor
 * builds an outgoing message from the sender, recipient and content only. The two date getters
 * format sentDate for display and are kept out of the JSON.
 */
package com.tortevex.android.manager.mail;

import com.tortevex.android.ui.MLPUtility;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One mail message, as read from the message and mailbox endpoints, or built locally for sending.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSMailMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty
	private long id;

	@JsonProperty
	private long senderId;

	@JsonProperty
	private long recipientId;

	/**
	 * Display name of the sender.
	 */
	@JsonProperty
	private String sender;

	/**
	 * Display name of the recipient.
	 */
	@JsonProperty
	private String recipient;

	@JsonProperty
	private String subject;

	@JsonProperty
	private String body;

	@JsonProperty
	private String relationshipType;

	/**
	 * For example "USER_MESSAGE" or "SYSTEM_MESSAGE"; system messages cannot be replied to.
	 */
	@JsonProperty
	private String messageType;

	@JsonProperty
	private boolean read;

	/**
	 * Sent as epoch milliseconds.
	 */
	@JsonProperty
	private Date sentDate;

	/**
	 * Jackson uses this private constructor when reading messages.
	 */
	private MLSMailMessage() {}

	/**
	 * A message about to be sent; it has no id, names, type or date yet.
	 */
	public MLSMailMessage(long senderId, long recipientId, String subject, String body, String relationshipType) {
		// Fields not set here keep their defaults: id 0, read false, and sender, recipient,
		// messageType and sentDate null.
		this.senderId = senderId;
		this.recipientId = recipientId;
		this.subject = subject;
		this.body = body;
		this.relationshipType = relationshipType;
	}

	/**
	 * 0 for a message built locally with the public constructor.
	 */
	public long getId() {
		return id;
	}

	public long getSenderId() {
		return senderId;
	}

	public long getRecipientId() {
		return recipientId;
	}

	public String getSender() {
		return sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public String getMessageType() {
		return messageType;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Short date for list rows and reply headers, e.g. "12/16/2025"; null without a date.
	 */
	@JsonIgnore
	public String getSentDateText() {
		// Formatting is left to MLPUtility.formatMdYYYY.
		return MLPUtility.formatMdYYYY(sentDate);
	}

	/**
	 * Date and time for the message screen, e.g. "12/16/2025 9:05 AM"; null without a date.
	 */
	@JsonIgnore
	public String getSentDateTimeText() {
		// Builds a new formatter on each call, using the default locale and time zone; "h" and "a"
		// give a 12-hour clock, so 21:05 prints as 9:05 PM.
		return sentDate != null ? new SimpleDateFormat("M/d/yyyy h:mm a").format(sentDate) : null;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
