package com.tortevex.android.manager.error;

/**
 * A listing of every type of error the client may generate or receive.
 */
public enum MLSErrorType {
	/** An unknown error occurred.  This is a true catch-all and should be used sparingly (i.e., only
	 * in cases where an exception occurs that can't be appropriately mapped to any other error type */
	Generic(0),
	/** The login request failed due to invalid credentials */
	InvalidLoginCredentials(1000),
	/** The request failed because the user is not logged in */
	NotLoggedIn(1001),
	/** The client received response data that was invalid, malformed, or logically incorrect */
	Response(1002),
	/** A server implementation is not available */
	NotImplemented(1003),
	/** A login session expired */
	InvalidToken(1004),
	
	/** This Feature is unavailable due to a lack of Facebook connection.  This error should be caught on the client and
	 * appropriate user flow should be put in place */
	FacebookDisconnected(1005),
	/** This Feature is unavailable due to a lack of LinkedIn connection.  This error should be caught on the client and
	 * appropriate user flow should be put in place */
	LinkedInDisconnected(1006),
	/** This Feature is unavailable due to a lack of Twitter connection.  This error should be caught on the client and
	 * appropriate user flow should be put in place */
	TwitterDisconnected(1007),
	/** Failed to make connection to Facebook. Needs to be shown in the UI. **/
	FacebookUnavailable(1008),
	/** Failed to make connection to LinkedIn. Needs to be shown in the UI. **/
	LinkedInUnavailable(1009),
	/** Failed to make connection to Twitter. Needs to be shown in the UI. **/
	TwitterUnavailable(1010),
	
	/** A server-side error occurred */
	Server(2001),
    /** The request content could not be serialized */
    InvalidContent(2002),
    /** Error Signing the request */
    SignatureError(2003),
    /** An error with urban airship notifications */
    UrbanAirshipError(2004),
	
	/** While registering, the email specified is invalid. */
	RegistrationEmailInvalid(3000),
	/** While registering, the password specified is invalid. */
	RegistrationPasswordInvalid(3001),
	/** While registering, the zip code specified is invalid. */
	RegistrationZipInvalid(3002),
	/** While registering, the birthdate specified is missing or invalid. */
	RegistrationBirthdateRequired(3003),
    /** The age passed in was not numeric */
    SearchAgeNotNumeric(3004),

	/** This Feature is unavailable due to a lack of Facebook, Twitter, and LinkedIn connection.  This error
	 * should be caught on the client and appropriate user flow should be put in place */
	SocialNetworksUnavailable(3008),

	/** This Feature is unavailable due to a lack of Facebook, Twitter, or LinkedIn connection.  This error
	 * should be caught on the client and appropriate user flow should be put in place */
	SocialFeedsDisconnected(3009),
	/** While purchasing, the card number specified is invalid in format. */
	CreditCardInvalid(3010),
	/** While purchasing, the card expiration specified is invalid in format.*/
	CreditCardExpirationInvalid(3011),
	/** While purchasing, the security code specified is invalid in format. */
	CreditCardSecurityCodeInvalid(3012),
	/** While purchasing, the zip code specified is invalid in format. */
	CreditCardZipCodeInvalid(3013),
	/** An error has occurred when attempting to publish to Facebook. */
	FacebookPublishError(3014),
	/** An error has occurred when attempting to publish to Twitter. */
	TwitterPublishError(3015),
	/** An error has occurred when attempting to publish to LinkedIn. */
	LinkedInPublishError(3016),
	/** While registering, the user is under age. */
	RegistrationUnderAge(3017),
	/** The recipient ID specified in the mail request does not match any in their contacts */
	MailRecipientMismatch(3018),
    /** The user does not have WSFY permissions */
    NoWSFYPermissions(3019),
    /** The user does not have PS permissions */
    NoPSPermissions(3020),
	/**
	 * The numeric codes fall into ranges: 0 is the catch-all, the 1000s cover login, session and
	 * social connection state, the 2000s cover server and request transport, and the 3000s cover
	 * input validation and feature access. 3005 to 3007 are not assigned here.
	 */
	;
	
	/**
	 * Each constant's code must stay distinct. The managers pass this number, not the constant, to
	 * errorManager.createException, so two constants sharing a code could not be told apart.
	 */
	private int code;
	private MLSErrorType(int code) {
		this.code = code;
	}
	
	/**
	 * @return The error code specific to this error type
	 */
	public int getCode() {
		// Callers build exceptions from this value, for example MLSErrorType.NotLoggedIn.getCode()
		// gives 1001.
		return code;
	}
	
}
