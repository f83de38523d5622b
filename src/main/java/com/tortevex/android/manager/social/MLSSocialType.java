/*
 * Lists the supported social networks and maps each one to and from a lowercase string key; any
 * unmatched or null string maps back to UNKNOWN.
 */
package com.tortevex.android.manager.social;

public enum MLSSocialType {
	UNKNOWN,
	FACEBOOK,
	TWITTER,
	LINKED_IN;
	
	public String stringValue() {
		return this.equals(FACEBOOK)?"facebook":this.equals(TWITTER)?"twitter":this.equals(LINKED_IN)?"linkedin":"unknown";
	}
	
	public static MLSSocialType fromStringValue(String stringValue) {
		return FACEBOOK.stringValue().equals(stringValue)?FACEBOOK:TWITTER.stringValue().equals(stringValue)?TWITTER:LINKED_IN.stringValue().equals(stringValue)?LINKED_IN:UNKNOWN;
	}
}
