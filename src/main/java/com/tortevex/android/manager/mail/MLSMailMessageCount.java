/*
 * Holds the unread and total counts of one mailbox. It is built in code rather than read by
 * Jackson and does not change after construction.
 */
package com.tortevex.android.manager.mail;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Unread and total message counts of one mailbox.
 */
public class MLSMailMessageCount {
	private int unread;
	private int total;

	/**
	 * Values are stored as given, with no range check.
	 */
	public MLSMailMessageCount(int unread, int total) {
		this.unread = unread;
		this.total = total;
	}

	public int getUnread() {
		return unread;
	}

	public int getTotal() {
		return total;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
