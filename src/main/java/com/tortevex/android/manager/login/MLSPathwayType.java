package com.tortevex.android.manager.login;

/**
 * Enumerated values used for authentication pathways used when logging a user in or registering a new user.
 */
public enum MLSPathwayType {
	/**
	 * stringValue is the value sent as "pathway" at registration. It does not match the constant
	 * name, for example Dating sends "qms", so keep the strings unchanged when renaming constants.
	 */
	Direct("direct"),
	PeopleSearch("ps"),
	PeopleSearchNoResults("ps_nr"),
	WSFY("wsfy"),
	Dating("qms"),
	ViewMemberProfile("view_member_profile"),
	ViewCadillacProfile("view_cadillac_profile"),
	ViewWebProfile("view_web_profile"),
	Social("social"),
	;
	
	private String stringValue;
	private MLSPathwayType(String stringValue) {
		this.stringValue = stringValue;
	}
	
	public String getStringValue() {
		return stringValue;
	}
}
