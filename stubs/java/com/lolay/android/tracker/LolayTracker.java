/* Stand-in for the outside analytics library's tracker type: the calls the app makes on its analytics trackers. */
package com.lolay.android.tracker;

import java.util.Map;

/**
 * Analytics tracker: sessions, page views, events, user attributes and global parameters sent with later events.
 */
public interface LolayTracker {
	void startSession();
	void endSession();
	void logPage(String name);
	void logEvent(String name);

	/**
	 * Logs the event with parameters given as alternating keys and values.
	 */
	void logEventWithObjectsAndKeys(String name, Object... keysAndValues);

	void setAge(int age);
	void setGender(LolayTrackerGender gender);
	void setCampaign(String campaign);
	void setIdentifier(String identifier);
	void setState(String state);
	void setZip(String zip);
	void setGlobalParameter(Object key, Object value);
	void removeGlobalParameter(Object key);

	/**
	 * Replaces all global parameters; null clears them.
	 */
	void setGlobalParameters(Map<Object, Object> globalParameters);

	/**
	 * The id the tracker of the given class knows this user by, or null.
	 */
	String getTrackerId(Class<? extends LolayTracker> trackerClass);
}
