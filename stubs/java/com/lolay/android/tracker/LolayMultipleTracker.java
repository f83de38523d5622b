/* Stand-in for the outside analytics library's fan-out tracker: forwards every call to each contained tracker. */
package com.lolay.android.tracker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Sends every call on to each tracker, in order.
 */
public class LolayMultipleTracker implements LolayTracker {
	private final List<LolayTracker> trackers;

	public LolayMultipleTracker(Collection<LolayTracker> trackers) {
		this.trackers = new ArrayList<LolayTracker>(trackers);
	}

	@Override
	public void startSession() {
		trackers.forEach(tracker -> tracker.startSession());
	}

	@Override
	public void endSession() {
		trackers.forEach(tracker -> tracker.endSession());
	}

	@Override
	public void logPage(String name) {
		trackers.forEach(tracker -> tracker.logPage(name));
	}

	@Override
	public void logEvent(String name) {
		trackers.forEach(tracker -> tracker.logEvent(name));
	}

	@Override
	public void logEventWithObjectsAndKeys(String name, Object... keysAndValues) {
		trackers.forEach(tracker -> tracker.logEventWithObjectsAndKeys(name, keysAndValues));
	}

	@Override
	public void setAge(int age) {
		trackers.forEach(tracker -> tracker.setAge(age));
	}

	@Override
	public void setGender(LolayTrackerGender gender) {
		trackers.forEach(tracker -> tracker.setGender(gender));
	}

	@Override
	public void setCampaign(String campaign) {
		trackers.forEach(tracker -> tracker.setCampaign(campaign));
	}

	@Override
	public void setIdentifier(String identifier) {
		trackers.forEach(tracker -> tracker.setIdentifier(identifier));
	}

	@Override
	public void setState(String state) {
		trackers.forEach(tracker -> tracker.setState(state));
	}

	@Override
	public void setZip(String zip) {
		trackers.forEach(tracker -> tracker.setZip(zip));
	}

	@Override
	public void setGlobalParameter(Object key, Object value) {
		trackers.forEach(tracker -> tracker.setGlobalParameter(key, value));
	}

	@Override
	public void removeGlobalParameter(Object key) {
		trackers.forEach(tracker -> tracker.removeGlobalParameter(key));
	}

	@Override
	public void setGlobalParameters(Map<Object, Object> globalParameters) {
		trackers.forEach(tracker -> tracker.setGlobalParameters(globalParameters));
	}

	/**
	 * The id from the first contained tracker of the class, or null.
	 */
	@Override
	public String getTrackerId(Class<? extends LolayTracker> trackerClass) {
		for (LolayTracker tracker : trackers) {
			if (trackerClass.isInstance(tracker)) {
				return tracker.getTrackerId(trackerClass);
			}
		}
		return null;
	}
}
