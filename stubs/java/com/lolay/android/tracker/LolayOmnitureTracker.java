/* Stand-in for the outside Omniture analytics tracker: fills a measurement object through a delegate and logs it, no network. */
package com.lolay.android.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import com.lolay.android.log.LolayLog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Tracker for the Omniture service. The delegate maps user attributes and global parameters onto the measurement
 * variables; each page view or event logs the variables as they are at that moment. The visitor id is made once
 * and kept in the shared preferences.
 */
public class LolayOmnitureTracker extends LolayBaseTracker {
	private static final String PREFERENCES_NAME = "LolayOmnitureTracker";
	private static final String VISITOR_ID_KEY = "visitorId";

	/**
	 * Told about every change so it can set the measurement variables.
	 */
	public static interface Delegate {
		void zipWasSet(LolayOmnitureTracker tracker, String zip);
		void stateWasSet(LolayOmnitureTracker tracker, String state);
		void setVersion(LolayOmnitureTracker tracker, String version);
		void setGender(LolayOmnitureTracker tracker, LolayTrackerGender gender);
		void setAge(LolayOmnitureTracker tracker, int age);
		void identifierWasSet(LolayOmnitureTracker tracker, String identifier);
		void globalParametersWasSet(LolayOmnitureTracker tracker, Map<Object, Object> globalParameters);
		void channelWasSet(LolayOmnitureTracker tracker, String channel);
		void campaignWasSet(LolayOmnitureTracker tracker, String campaign);
	}

	/**
	 * The variables sent with each page view or event.
	 */
	public static class AppMeasurement {
		public String trackingServer;
		public String account;
		public String visitorID;
		public boolean debugTracking;
		public String currencyCode;
		public String channel;
		public String pageName;
		public String events;
		public String products;
		public String prop2;
		public String prop3;
		public String prop4;
		public String prop14;
		public String prop16;
		public String prop24;
		public String prop25;
		public String eVar1;
		public String eVar3;
		public String eVar5;
		public String eVar6;
		public String eVar11;
		public String eVar14;
		public String eVar17;
		public String eVar23;

		/**
		 * The variables that are set, as name=value pairs.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			for (Field field : AppMeasurement.class.getFields()) {
				try {
					Object value = field.get(this);
					if (value != null) {
						sb.append(sb.length() > 0 ? ", " : "").append(field.getName()).append('=').append(value);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			return sb.toString();
		}
	}

	private final AppMeasurement appMeasurement = new AppMeasurement();
	private Delegate delegate;

	public LolayOmnitureTracker(Context context, String trackingServer, String account) {
		appMeasurement.trackingServer = trackingServer;
		appMeasurement.account = account;
		appMeasurement.visitorID = loadVisitorId(context);
	}

	private static String loadVisitorId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		String visitorId = preferences.getString(VISITOR_ID_KEY, null);
		if (visitorId == null) {
			visitorId = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(VISITOR_ID_KEY, visitorId).commit();
		}
		return visitorId;
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	public AppMeasurement getAppMeasurement() {
		return appMeasurement;
	}

	public synchronized void setDebug(boolean debug) {
		appMeasurement.debugTracking = debug;
	}

	public synchronized void setCurrency(String currency) {
		appMeasurement.currencyCode = currency;
	}

	public synchronized void setChannel(String channel) {
		appMeasurement.channel = channel;
		if (delegate != null) {
			delegate.channelWasSet(this, channel);
		}
	}

	@Override
	public synchronized void setAge(int age) {
		super.setAge(age);
		if (delegate != null) {
			delegate.setAge(this, age);
		}
	}

	@Override
	public synchronized void setGender(LolayTrackerGender gender) {
		super.setGender(gender);
		if (delegate != null) {
			delegate.setGender(this, gender);
		}
	}

	@Override
	public synchronized void setCampaign(String campaign) {
		super.setCampaign(campaign);
		if (delegate != null) {
			delegate.campaignWasSet(this, campaign);
		}
	}

	@Override
	public synchronized void setIdentifier(String identifier) {
		super.setIdentifier(identifier);
		if (delegate != null) {
			delegate.identifierWasSet(this, identifier);
		}
	}

	@Override
	public synchronized void setState(String state) {
		super.setState(state);
		if (delegate != null) {
			delegate.stateWasSet(this, state);
		}
	}

	@Override
	public synchronized void setZip(String zip) {
		super.setZip(zip);
		if (delegate != null) {
			delegate.zipWasSet(this, zip);
		}
	}

	@Override
	public synchronized void setGlobalParameter(Object key, Object value) {
		super.setGlobalParameter(key, value);
		globalParametersChanged();
	}

	@Override
	public synchronized void removeGlobalParameter(Object key) {
		super.removeGlobalParameter(key);
		globalParametersChanged();
	}

	@Override
	public synchronized void setGlobalParameters(Map<Object, Object> parameters) {
		super.setGlobalParameters(parameters);
		globalParametersChanged();
	}

	private void globalParametersChanged() {
		if (delegate != null) {
			delegate.globalParametersWasSet(this, new HashMap<Object, Object>(getGlobalParameters()));
		}
	}

	/**
	 * This stub only writes the measurement variables to the log, whereas the Omniture
	 * AppMeasurement library's track and trackLink calls send them to the tracking server.
	 */
	@Override
	protected synchronized void track(boolean page, String name, Map<Object, Object> parameters) {
		if (page) {
			appMeasurement.pageName = name;
			LolayLog.i(getTag(), "track", "pageName=%s, parameters=%s, %s", name, parameters, appMeasurement);
		} else {
			LolayLog.i(getTag(), "trackLink", "linkName=%s, parameters=%s, %s", name, parameters, appMeasurement);
		}
	}

	@Override
	protected String getId() {
		return appMeasurement.visitorID;
	}
}
