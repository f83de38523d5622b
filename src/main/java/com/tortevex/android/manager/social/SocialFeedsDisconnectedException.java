/*
 * Error for the case where one or more social networks can no longer be reached. It builds a
 * user-facing message naming the lost networks and a recovery hint, and passes both with the error
 * code to LolayException. It also keeps the three flags so callers can see which networks to
 * reconnect.
 */
package com.tortevex.android.manager.social;

import com.lolay.android.error.LolayException;
import com.tortevex.android.manager.error.MLSErrorType;

public class SocialFeedsDisconnectedException extends LolayException {

	private boolean facebookDisconnected;
	private boolean twitterDisconnected;
	private boolean linkedinDisconnected;
	
	public SocialFeedsDisconnectedException(boolean facebookDisconnected, boolean twitterDisconnected, boolean linkedinDisconnected) {
		// The superclass call must run first, so the message and hint come from static helpers
		// given the constructor arguments; for example, Facebook and LinkedIn disconnected give
		// "We can no longer connect to Facebook, LinkedIn." with the plural hint.
		super(MLSErrorType.SocialFeedsDisconnected.getCode(), "Social Feeds Disconnected", String.format("We can no longer connect to %s.", getVendorsText(facebookDisconnected, twitterDisconnected, linkedinDisconnected)), getRecoverySuggestionText(facebookDisconnected, twitterDisconnected, linkedinDisconnected));
		this.facebookDisconnected = facebookDisconnected;
		this.twitterDisconnected = twitterDisconnected;
		this.linkedinDisconnected = linkedinDisconnected;
	}

	private static String getRecoverySuggestionText(boolean facebookDisconnected,	boolean twitterDisconnected, boolean linkedinDisconnected) {
		int disconnectedCount = 0;
		if (facebookDisconnected) {
			disconnectedCount++;
		}
		if (twitterDisconnected) {
			disconnectedCount++;
		}
		if (linkedinDisconnected) {
			disconnectedCount++;
		}
		// Zero or one disconnected network both get the singular wording.
		if (disconnectedCount > 1) {
			return "Please reconnect to these social networks.";
		} else {
			return "Please reconnect to this social network.";
		}
	}

	/**
	 * Adds names in the fixed order Facebook, Twitter, LinkedIn, putting ", " in front of a name
	 * only when one already precedes it; with no flag set it returns an empty string.
	 */
	private static String getVendorsText(boolean facebookDisconnected, boolean twitterDisconnected, boolean linkedinDisconnected) {
		StringBuilder sb = new StringBuilder();
		if (facebookDisconnected) {
			sb.append("Facebook");
		}
		if (twitterDisconnected) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("Twitter");
		}
		if (linkedinDisconnected) {
			if(sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("LinkedIn");
		}
		return sb.toString();
	}
	
	public boolean isFacebookDisconnected() {
		return facebookDisconnected;
	}

	public boolean isTwitterDisconnected() {
		return twitterDisconnected;
	}
	
	public boolean isLinkedinDisconnected() {
		return linkedinDisconnected;
	}
}
