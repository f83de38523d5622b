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
		for (LolayTracker tracker : trackers) {
			tracker.startSession();
		}
	}

	@Override
	public void endSession() {
		for (LolayTracker tracker : trackers) {
			tracker.endSession();
		}
	}

	@Override
	public void logPage(String name) {
		for (LolayTracker tracker : trackers) {
			tracker.logPage(name);
		}
	}

	@Override
	public void logEvent(String name) {
		for (LolayTracker tracker : trackers) {
			tracker.logEvent(name);
		}
	}

	@Override
	public void logEventWithObjectsAndKeys(String name, Object... keysAndValues) {
		for (LolayTracker tracker : trackers) {
			tracker.logEventWithObjectsAndKeys(name, keysAndValues);
		}
	}

	@Override
	public void setAge(int age) {
		for (LolayTracker tracker : trackers) {
			tracker.setAge(age);
		}
	}

	@Override
	public void setGender(LolayTrackerGender gender) {
		for (LolayTracker tracker : trackers) {
			tracker.setGender(gender);
		}
	}

	@Override
	public void setCampaign(String campaign) {
		for (LolayTracker tracker : trackers) {
			tracker.setCampaign(campaign);
		}
	}

	@Override
	public void setIdentifier(String identifier) {
		for (LolayTracker tracker : trackers) {
			tracker.setIdentifier(identifier);
		}
	}

	@Override
	public void setState(String state) {
		for (LolayTracker tracker : trackers) {
			tracker.setState(state);
		}
	}

	@Override
	public void setZip(String zip) {
		for (LolayTracker tracker : trackers) {
			tracker.setZip(zip);
		}
	}

	@Override
	public void setGlobalParameter(Object key, Object value) {
		for (LolayTracker tracker : trackers) {
			tracker.setGlobalParameter(key, value);
		}
	}

	@Override
	public void removeGlobalParameter(Object key) {
		for (LolayTracker tracker : trackers) {
			tracker.removeGlobalParameter(key);
		}
	}

	@Override
	public void setGlobalParameters(Map<Object, Object> globalParameters) {
		for (LolayTracker tracker : trackers) {
			tracker.setGlobalParameters(globalParameters);
		}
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
