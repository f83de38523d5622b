/* Stand-in for the outside analytics library's common tracker state: session, user attributes and global parameters. */
package com.lolay.android.tracker;

import com.lolay.android.log.LolayLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps what the single-service trackers share. Subclasses record page views and events in {@link #track}.
 */
public abstract class LolayBaseTracker implements LolayTracker {
	private final String tag = LolayLog.buildTag(getClass());

	private final Map<Object, Object> globalParameters = new HashMap<Object, Object>();
	private boolean inSession = false;
	private int age = -1;
	private LolayTrackerGender gender;
	private String campaign;
	private String identifier;
	private String state;
	private String zip;

	/**
	 * Records a page view or an event with its parameters (global parameters already included).
	 */
	protected abstract void track(boolean page, String name, Map<Object, Object> parameters);

	/**
	 * The id this service knows the user by, or null.
	 */
	protected abstract String getId();

	protected String getTag() {
		return tag;
	}

	protected synchronized Map<Object, Object> getGlobalParameters() {
		return globalParameters;
	}

	@Override
	public synchronized void startSession() {
		inSession = true;
		LolayLog.d(tag, "startSession", "session started");
	}

	@Override
	public synchronized void endSession() {
		inSession = false;
		LolayLog.d(tag, "endSession", "session ended");
	}

	protected synchronized boolean isInSession() {
		return inSession;
	}

	@Override
	public void logPage(String name) {
		track(true, name, withGlobalParameters(null));
	}

	@Override
	public void logEvent(String name) {
		track(false, name, withGlobalParameters(null));
	}

	@Override
	public void logEventWithObjectsAndKeys(String name, Object... keysAndValues) {
		Map<Object, Object> parameters = new HashMap<Object, Object>();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			parameters.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		track(false, name, withGlobalParameters(parameters));
	}

	private synchronized Map<Object, Object> withGlobalParameters(Map<Object, Object> parameters) {
		Map<Object, Object> all = new HashMap<Object, Object>(globalParameters);
		if (parameters != null) {
			all.putAll(parameters);
		}
		return all;
	}

	@Override
	public synchronized void setAge(int age) {
		this.age = age;
		LolayLog.d(tag, "setAge", "age=%d", age);
	}

	@Override
	public synchronized void setGender(LolayTrackerGender gender) {
		this.gender = gender;
		LolayLog.d(tag, "setGender", "gender=%s", gender);
	}

	@Override
	public synchronized void setCampaign(String campaign) {
		this.campaign = campaign;
		LolayLog.d(tag, "setCampaign", "campaign=%s", campaign);
	}

	@Override
	public synchronized void setIdentifier(String identifier) {
		this.identifier = identifier;
		LolayLog.d(tag, "setIdentifier", "identifier=%s", identifier);
	}

	@Override
	public synchronized void setState(String state) {
		this.state = state;
		LolayLog.d(tag, "setState", "state=%s", state);
	}

	@Override
	public synchronized void setZip(String zip) {
		this.zip = zip;
		LolayLog.d(tag, "setZip", "zip=%s", zip);
	}

	@Override
	public synchronized void setGlobalParameter(Object key, Object value) {
		globalParameters.put(key, value);
	}

	@Override
	public synchronized void removeGlobalParameter(Object key) {
		globalParameters.remove(key);
	}

	@Override
	public synchronized void setGlobalParameters(Map<Object, Object> parameters) {
		globalParameters.clear();
		if (parameters != null) {
			globalParameters.putAll(parameters);
		}
	}

	@Override
	public String getTrackerId(Class<? extends LolayTracker> trackerClass) {
		return trackerClass.isInstance(this) ? getId() : null;
	}

	/**
	 * The user attributes as one line for the logs.
	 */
	protected synchronized String describeUser() {
		return String.format("age=%d, gender=%s, campaign=%s, identifier=%s, state=%s, zip=%s", age, gender, campaign,
				identifier, state, zip);
	}
}
