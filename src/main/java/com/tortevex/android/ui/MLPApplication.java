/*
 * Serves as the Android application object. It reads the app's manifest meta-data when created,
 * builds one shared instance of each network and storage manager on first use, and sets up
 * analytics and push messaging. In the package's own process, onCreate starts a tracker session,
 * counts launches and registers a receiver; its Login, Logout and Refresh actions call
 * handleLoggedIn, handleLoggedOut and handleRefreshed, which copy the signed-in profile into the
 * tracker and reset or rebuild manager state. Every lazy getter takes the base class's init lock,
 * and the meta-data getters only work after onCreate has loaded the bundle. Background bootstrap
 * and refresh tasks run through the task manager and report back by broadcast.
 */
package com.tortevex.android.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lolay.android.error.LolayErrorManager;
import com.lolay.android.log.LolayLog;
import com.lolay.android.task.LolayAsyncTask;
import com.lolay.android.tracker.LolayFlurryTracker;
import com.lolay.android.tracker.LolayMultipleTracker;
import com.lolay.android.tracker.LolayOmnitureTracker;
import com.lolay.android.tracker.LolayTracker;
import com.lolay.android.tracker.LolayTrackerGender;
import com.lolay.android.ui.LolayBaseApplication;
import com.lolay.android.util.LolayPair;
import com.lolay.android.util.SpinnerPair;
import com.tortevex.android.manager.bootstrap.MLSBootstrapManager;
import com.tortevex.android.manager.login.MLSLoginManager;
import com.tortevex.android.manager.mail.MLSMailManager;
import com.tortevex.android.manager.photo.MLSPhotoManager;
import com.tortevex.android.manager.profile.MLSProfile;
import com.tortevex.android.manager.profile.MLSProfileManager;
import com.tortevex.android.manager.search.MLSSearchManager;
import com.tortevex.android.manager.social.MLSSocialManager;
import com.tortevex.android.manager.store.MLSStoreManager;
import com.tortevex.android.manager.subscription.MLSSubscriptionManager;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MLPApplication extends LolayBaseApplication {

	private static final String TAG = MLPApplication.class.getSimpleName();

	/**
	 * Fixed list of ten pairs, each a search-reason code and its display text. The static block
	 * fills it once, and getDefaultSearchReasons hands it out only as a read-only view.
	 */
	private static List<LolayPair<String, String>> DEFAULT_SEARCH_REASONS = new ArrayList<LolayPair<String, String>>(10);

	/**
	 * Singleton Managers
	 */
	private MLSStoreManager storeManager;
	/**
	 * Each manager field stays null until its getter is first called with create true. onTerminate
	 * calls terminate only on the managers that were actually built.
	 */
	private MLSLoginManager loginManager;
	private MLSProfileManager profileManager;
	private MLSPhotoManager photoManager;
	private MLSBootstrapManager bootstrapManager;
	private MLSSearchManager searchManager;
	private MLSMailManager mailManager;
	private MLSSocialManager socialManager;
	private MLSSubscriptionManager subscriptionManager;

	/**
	 * Various
	 */
	private BroadcastReceiver receiver = null;
	/**
	 * Set in onCreate from the package's application info. Every meta-data getter reads this
	 * bundle, so calling one before onCreate has run meets a null bundle.
	 */
	private Bundle metaData;
	/**
	 * These spinner lists are built from string-array resources on first use and then kept for the
	 * life of the process.
	 */
	private List<SpinnerPair<Object>> years;
	private List<SpinnerPair<Object>> months;
	private List<SpinnerPair<Object>> states;
	private List<SpinnerPair<Object>> searchStates;
	/**
	 * handleLoggedIn clears this on every login; otherwise only setUnderageLock changes it.
	 */
	private boolean underageLock;
	private MLSAsyncImageDownloader imageDownloader;
	
	public Map<Object, Object> globalTrackerParameters = new HashMap<Object, Object>(2);

	/**
	 * Static start-up block to load class members
	 */
	static {
		// Callers see the reasons in insertion order; the codes are grouped by their PERSONAL,
		// WORK and OTHER prefixes.
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("PERSONAL_FRIEND", "Looking for old friend"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("PERSONAL_FRIEND_FROM_SCHOOL", "Looking for classmate"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("PERSONAL_FAMILY_MEMBER", "Looking for family member"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("PERSONAL_WHAT_THEY_HAVE_BEEN_UP_TO", "See what they've been up to"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("PERSONAL_CONTACT_INFO", "Looking for contact info"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("WORK_LOOKING_TO_HIRE", "Looking to hire"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("WORK_LOOKING_FOR_JOB", "Looking for a job"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("WORK_LOOKING_TO_NETWORK", "Looking to network"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("OTHER_LOOKING_FOR_MYSELF", "Looking for myself"));
		DEFAULT_SEARCH_REASONS.add(new LolayPair<String, String>("OTHER_DIFFERENT_REASON", "Different reason"));
	}

	// -------------------------------------------------------------------------
	// Base Application
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.lolay.android.ui.LolayBaseApplication#buildTracker()
	 */
	@Override
	protected LolayTracker buildTracker() {
		// Builds a Flurry tracker from the meta-data API key and the version name, and an Omniture
		// tracker whose delegate maps each tracker setting onto AppMeasurement fields. Both are
		// wrapped in one LolayMultipleTracker, which is what this hook returns.
		LolayFlurryTracker flurryTracker = new LolayFlurryTracker(this, this.getFlurryApiKey(), this.getAppVersionName());
		LolayOmnitureTracker omnitureTracker = new LolayOmnitureTracker(this, this.getOmnitureServer(), this.getOmnitureAccount());
		omnitureTracker.setDelegate(new LolayOmnitureTracker.Delegate() {
			
			@Override
			public void zipWasSet(LolayOmnitureTracker tracker, String zip) {
			}
			
			@Override
			public void stateWasSet(LolayOmnitureTracker tracker, String state) {
			}
			
			@Override
			public void setVersion(LolayOmnitureTracker tracker, String version) {
				// The same version string fills both prop24 and eVar11.
				tracker.getAppMeasurement().prop24 = version;
				tracker.getAppMeasurement().eVar11 = version;
			}
			
			@Override
			public void setGender(LolayOmnitureTracker tracker, LolayTrackerGender gender) {
				String prop2 = null;
				// Any value other than MALE or FEMALE, null included, is reported as Unknown.
				if (LolayTrackerGender.MALE.equals(gender)) {
					prop2 = "Male";
				} else if (LolayTrackerGender.FEMALE.equals(gender)) {
					prop2 = "Female";
				} else {
					prop2 = "Unknown";
				}
				tracker.getAppMeasurement().prop2 = prop2;
			}
			
			@Override
			public void setAge(LolayOmnitureTracker tracker, int age) {
				String prop3 = null;
				// A negative age clears prop3; any other age falls into a five-year bucket, with
				// everything under 20 in one bucket and 70 and above in another. For example, age
				// 27 fails the < 25 test and passes the < 30 test, so prop3 becomes age 25-29.
				if (age < 0) {
					prop3 = null;
				} else if (age < 20) {
					prop3 = "age 0-19";
				} else if (age < 25) {
					prop3 = "age 20-24";
				} else if (age < 30) {
					prop3 = "age 25-29";
				} else if (age < 35) {
					prop3 = "age 30-34";
				} else if (age < 40) {
					prop3 = "age 35-39";
				} else if (age < 45) {
					prop3 = "age 40-44";
				} else if (age < 50) {
					prop3 = "age 45-49";
				} else if (age < 55) {
					prop3 = "age 50-54";
				} else if (age < 60) {
					prop3 = "age 55-59";
				} else if (age < 65) {
					prop3 = "age 60-64";
				} else if (age < 70) {
					prop3 = "age 65-69";
				} else {
					prop3 = "age 70+";
				}
				tracker.getAppMeasurement().prop3 = prop3;
				// eVar3 always gets the raw number, so a negative age is still sent, for example
				// as -1, while prop3 is null.
				tracker.getAppMeasurement().eVar3 = String.valueOf(age);
			}
			
			@Override
			public void identifierWasSet(LolayOmnitureTracker tracker, String identifier) {
				tracker.getAppMeasurement().prop16 = identifier;
				tracker.getAppMeasurement().eVar23 = identifier;
			}
		
			@Override
			public void globalParametersWasSet(LolayOmnitureTracker tracker, Map<Object, Object> globalParameters) {
				LolayLog.d(TAG, "globalParametersWasSet", "globalParameters=%s", globalParameters);
				// A null map leaves every AppMeasurement field as it was.
				if (globalParameters != null) {

					// First do the pathway
					String pathway = (String) globalParameters.get("pathway");
					if (pathway != null) {
						// The pathway is prefixed with the current channel and an underscore: with
						// channel X and pathway search, prop14 becomes X_search. A missing pathway
						// leaves prop14 untouched, but null is still copied into eVar1 or eVar5
						// below.
						pathway = tracker.getAppMeasurement().channel + "_" + pathway;
						tracker.getAppMeasurement().prop14 = pathway;
					}
					
					// Then do the event
					String events = (String) globalParameters.get("events");
					// Only two exact event strings are recognised: event1 for a registration and
					// scAdd,prodView for a subscription view. Each copies the prefixed pathway
					// into its own eVar and stores the channel followed by app in another.
					if ("event1".equals(events)) {
						LolayLog.d(TAG, "globalParametersWasSet", "Registration Event");
						tracker.getAppMeasurement().events = events;
						tracker.getAppMeasurement().eVar1 = pathway;
						tracker.getAppMeasurement().eVar14 = tracker.getAppMeasurement().channel + "app";
					} else if("scAdd,prodView".equals(events)) {
						LolayLog.d(TAG, "globalParametersWasSet", "Subscription Event");
						tracker.getAppMeasurement().events = events;
						tracker.getAppMeasurement().eVar5 = pathway;
						tracker.getAppMeasurement().eVar17 = tracker.getAppMeasurement().channel + "app";
						// The subscription case also reads ppg_name and price_point_name from the
						// same map; a missing key gives null.
						tracker.getAppMeasurement().eVar6 = (String) globalParameters.get("ppg_name");
						tracker.getAppMeasurement().products = (String) globalParameters.get("price_point_name");
					} else {
						// Any other or missing events value clears every event-specific field, so
						// values from an earlier event do not carry over into later calls.
						tracker.getAppMeasurement().events = null;
						tracker.getAppMeasurement().eVar1 = null;
						tracker.getAppMeasurement().eVar14 = null;
						tracker.getAppMeasurement().eVar5 = null;
						tracker.getAppMeasurement().eVar17 = null;
						tracker.getAppMeasurement().eVar6 = null;
						tracker.getAppMeasurement().products = null;
					}
					
				}
			}
			
			@Override
			public void channelWasSet(LolayOmnitureTracker tracker, String channel) {
				tracker.getAppMeasurement().prop25 = channel;
			}
			
			@Override
			public void campaignWasSet(LolayOmnitureTracker tracker, String campaign) {
				tracker.getAppMeasurement().prop4 = campaign;
			}
			
		});
		// Debug, currency and channel come from meta-data. The channel set here is the prefix that
		// globalParametersWasSet puts on pathways.
		omnitureTracker.setDebug(this.getOmnitureDebug());
		omnitureTracker.setCurrency(this.getOmnitureCurrency());
		omnitureTracker.setChannel(this.getOmnitureChannel());
		Collection<LolayTracker> trackers = Arrays.asList(flurryTracker, omnitureTracker);
		LolayMultipleTracker multipleTracker = new LolayMultipleTracker(trackers);
		return multipleTracker;
	}

	/* (non-Javadoc)
	 * @see com.lolay.android.ui.LolayBaseApplication#buildErrorManager()
	 */
	@Override
	protected LolayErrorManager buildErrorManager() {
		// Error presentation is delegated to MLPErrorDelegate, which is built with this
		// application.
		return new LolayErrorManager(this, new MLPErrorDelegate(this));
	}

	// -------------------------------------------------------------------------
	// Application -- Lifecycle
	// -------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.lolay.android.ui.LolayBaseApplication#onCreate()
	 */
	@Override
	public void onCreate() {
		LolayLog.v(TAG, "onCreate", "enter processName=%s", this.getProcessName());
		super.onCreate();

		// Load Meta Data
		try {
			// Meta-data is required, because the keys, URLs and tracker settings all come from
			// this bundle. If the package lookup fails, start-up stops with a RuntimeException.
			metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch(PackageManager.NameNotFoundException e) {
			String message = "Failed to load application meta-data";
			LolayLog.e(TAG, "onCreate", message, e);
			throw new RuntimeException(message);
		}

		boolean firstLaunch = false;
		// Managers, the launch counter and the receiver are set up only in the process named after
		// the package. Other processes of the app go straight to push setup, so firstLaunch stays
		// false there.
		if (this.isProcess(this.getPackageName())) {
			LolayLog.d(TAG, "onCreate", "Creating managers...");
			
			// Session & Launch Events
			this.getTracker().startSession();
			MLSStoreManager storeManager = this.getStoreManager();
			
			// Install ID & Launches
			UUID installId = storeManager.getInstallId();
			// A missing install ID marks the very first launch: a random UUID is stored, and
			// firstLaunch later forces push to be enabled.
			if (installId == null) {
				storeManager.setInstallId(UUID.randomUUID());
				firstLaunch = true;
			}
			// On every main-process start the launch count is read, increased by one and written
			// back, then logged with the launch event. For example, a stored 4 becomes 5.
			storeManager.setLaunchCount(storeManager.getLaunchCount() + 1);
			this.getTracker().logEventWithObjectsAndKeys("Android: Launched", "launches", storeManager.getLaunchCount());

			// Setup Broadcast Receiver
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					if ("Login".equals(intent.getAction())) {
						MLPApplication.this.handleLoggedIn();
					} else if ("Logout".equals(intent.getAction())) {
						MLPApplication.this.handleLoggedOut();
					} else if ("Refresh".equals(intent.getAction())) {
						MLPApplication.this.handleRefreshed();
					}
				}
			};
			// Only senders holding the app's signature permission (the app itself) reach it.
			String permission = this.getPackageName() + ".permission.BROADCAST";
			// The same receiver object is registered once per action. The single
			// unregisterReceiver call in onTerminate removes all three registrations.
			this.registerReceiver(receiver, new IntentFilter("Login"), permission, null);
			this.registerReceiver(receiver, new IntentFilter("Logout"), permission, null);
			this.registerReceiver(receiver, new IntentFilter("Refresh"), permission, null);
		}

		// Initialize Urban Airship
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		// Airship analytics and in-app purchase are turned off; only the push service is enabled.
		options.analyticsEnabled = false;
		options.iapEnabled = false;
		options.pushServiceEnabled = true;
		options.transport = "helium";
		boolean inProduction = this.getUrbanAirshipProduction();
		options.inProduction = inProduction;
		// The same key and secret fill either the production slot or the development slot, chosen
		// by the MLP_URBAN_AIRSHIP_PRODUCTION flag, which reads as false when absent.
		if (inProduction) {
			options.productionAppKey = this.getUrbanAirshipKey();
			options.productionAppSecret = this.getUrbanAirshipSecret();
		} else {
			options.developmentAppKey = this.getUrbanAirshipKey();
			options.developmentAppSecret = this.getUrbanAirshipSecret();
		}
		// The Airship singleton is configured here, before PushManager.shared is used on the lines
		// below.
		UAirship.takeOff(this, options);
		PushManager.shared().setIntentReceiver(MLPBroadcastReceiver.class);
		// Push is turned on when the saved preference already has it enabled, or on a first
		// launch; otherwise the stored preference is left alone.
		if (PushManager.shared().getPreferences().isPushEnabled() || firstLaunch) {
			PushManager.enablePush();
		}
	}

	/* (non-Javadoc)
	 * @see com.lolay.android.ui.LolayBaseApplication#onTerminate()
	 */
	@Override
	public void onTerminate() {
		LolayLog.v(TAG, "onTerminate", "enter processName=%s", this.getProcessName());
		// Teardown runs in this order: Airship lands, the receiver is removed so no Login, Logout
		// or Refresh arrives mid-teardown, the tracker session ends, and then each manager that
		// exists is terminated.
		super.onTerminate();
		UAirship.land();
		if (receiver != null) this.unregisterReceiver(receiver);
		this.getTracker().logEvent("Android: Terminated");
		this.getTracker().endSession();
		receiver = null;
		// The fields are read directly rather than through the getters, so teardown never creates
		// a manager just to terminate it.
		if (storeManager != null) storeManager.terminate();
		if (loginManager != null) loginManager.terminate();
		if (profileManager != null) profileManager.terminate();
		if (photoManager != null) photoManager.terminate();
		if (bootstrapManager != null) bootstrapManager.terminate();
		if (searchManager != null) searchManager.terminate();
		if (mailManager != null) mailManager.terminate();
		if (socialManager != null) socialManager.terminate();
		if (subscriptionManager != null) subscriptionManager.terminate();
	}

	/* (non-Javadoc)
	 * @see android.app.Application#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		LolayLog.v(TAG, "onLowMemory", "enter processName=%s", this.getProcessName());
		super.onLowMemory();
		this.getTracker().logEvent("Android: Memory Warning");
	}

	// -------------------------------------------------------------------------
	// Application -- Managers
	// -------------------------------------------------------------------------

	/**
	 * Gets the Store Manager for the Application
	 * 
	 * @return Application's {@link MLSStoreManager} instance
	 */
	public MLSStoreManager getStoreManager() {
		return this.getStoreManager(true);
	}

	/**
	 * Gets the Store Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSStoreManager} instance
	 */
	public MLSStoreManager getStoreManager(boolean create) {
		// Double-checked creation. The unlocked null test skips the lock once the manager exists,
		// and the second test inside the lock stops two threads from both constructing it. With
		// create false, the current value is returned, which may be null.
		if (create && storeManager == null) {
			this.getInitLock().lock();
			try {
				if (storeManager == null) {
					// The store manager depends only on this context and the error manager, so any
					// other manager can have it built first.
					storeManager = new MLSStoreManager(this, this.getErrorManager());
					LolayLog.i(TAG, "getProgressManager", "Progress Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return storeManager;
	}

	/**
	 * Gets the Login Manager for the Application
	 * 
	 * @return Application's {@link MLSLoginManager} instance
	 */
	public MLSLoginManager getLoginManager() {
		return this.getLoginManager(true);
	}

	/**
	 * Gets the Login Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSLoginManager} instance
	 */
	public MLSLoginManager getLoginManager(boolean create) {
		if (create && loginManager == null) {
			this.getInitLock().lock();
			try {
				if (loginManager == null) {
					// Building a manager calls other getters while the init lock is held; here the
					// store manager is built first. Because these nested calls take the same lock
					// again on the same thread, the init lock must be reentrant.
					loginManager = new MLSLoginManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getStoreManager(), this.getErrorManager());
					LolayLog.i(TAG, "getLoginManager", "Login Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return loginManager;
	}

	/**
	 * Gets the Profile Manager for the Application
	 * 
	 * @return Application's {@link MLSProfileManager} instance
	 */
	public MLSProfileManager getProfileManager() {
		return this.getProfileManager(true);
	}

	/**
	 * Gets the Profile Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSProfileManager} instance
	 */
	public MLSProfileManager getProfileManager(boolean create) {
		if (create && profileManager == null) {
			this.getInitLock().lock();
			try {
				if (profileManager == null) {
					// The profile manager needs both the store and login managers, and they are
					// created here on demand if absent.
					profileManager = new MLSProfileManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getStoreManager(), this.getLoginManager(), this.getErrorManager());
					LolayLog.i(TAG, "getProfileManager", "Profile Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return profileManager;
	}

	/**
	 * Gets the Photo Manager for the Application
	 * 
	 * @return Application's {@link MLSPhotoManager} instance
	 */
	public MLSPhotoManager getPhotoManager() {
		return this.getPhotoManager(true);
	}

	/**
	 * Gets the Photo Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSPhotoManager} instance
	 */
	public MLSPhotoManager getPhotoManager(boolean create) {
		if (create && photoManager == null) {
			this.getInitLock().lock();
			try {
				if (photoManager == null) {
					// Unlike the others, the photo manager takes no client id or secret: only the
					// base URL and the store, error and login managers.
					photoManager = new MLSPhotoManager(this.getMlpBaseUrl(), false, this.getStoreManager(), this.getErrorManager(), this.getLoginManager());
					LolayLog.i(TAG, "getPhotoManager", "Photo Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return photoManager;
	}

	/**
	 * Gets the Bootstrap Manager for the Application
	 * 
	 * @return Application's {@link MLSBootstrapManager} instance
	 */
	public MLSBootstrapManager getBootstrapManager() {
		return this.getBootstrapManager(true);
	}

	/**
	 * Gets the Bootstrap Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSBootstrapManager} instance
	 */
	public MLSBootstrapManager getBootstrapManager(boolean create) {
		if (create && bootstrapManager == null) {
			this.getInitLock().lock();
			try {
				if (bootstrapManager == null) {
					// The bootstrap manager is the only one handed the application itself. Its
					// login, profile and store managers are built first if needed.
					bootstrapManager = new MLSBootstrapManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getLoginManager(), this.getProfileManager(), this.getErrorManager(), this.getStoreManager(), this);
					LolayLog.i(TAG, "getBootstrapManager", "Bootstrap Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return bootstrapManager;
	}

	/**
	 * Gets the Search Manager for the Application
	 * 
	 * @return Application's {@link MLSSearchManager} instance
	 */
	public MLSSearchManager getSearchManager() {
		return this.getSearchManager(true);
	}

	/**
	 * Gets the Search Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSSearchManager} instance
	 */
	public MLSSearchManager getSearchManager(boolean create) {
		if (create && searchManager == null) {
			this.getInitLock().lock();
			try {
				if (searchManager == null) {
					// The search manager also gets the site URL, which is null when MLP_SITE_URL
					// cannot be parsed.
					searchManager = new MLSSearchManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getLoginManager(), this.getProfileManager(), this.getErrorManager(), this.getStoreManager(), this.getSiteUrl());
					LolayLog.i(TAG, "getSearchManager", "Search Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return searchManager;
	}

	/**
	 * Gets the Mail Manager for the Application
	 * 
	 * @return Application's {@link MLSMailManager} instance
	 */
	public MLSMailManager getMailManager() {
		return this.getMailManager(true);
	}
	
	/**
	 * Gets the Mail Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSMailManager} instance
	 */
	public MLSMailManager getMailManager(boolean create) {
		if (create && mailManager == null) {
			this.getInitLock().lock();
			try {
				if (mailManager == null) {
					// The mail, social and subscription managers share one set of dependencies:
					// base URL, client credentials, and the login, profile, error and store
					// managers.
					mailManager = new MLSMailManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getLoginManager(), this.getProfileManager(), this.getErrorManager(), this.getStoreManager());
					LolayLog.i(TAG, "getMailManager", "Mail Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return mailManager;
	}
	
	/**
	 * Gets the Social Manager for the Application
	 * 
	 * @return Application's {@link MLSSocialManager} instance
	 */
	public MLSSocialManager getSocialManager() {
		return this.getSocialManager(true);
	}
	
	/**
	 * Gets the Social Manager for the Application
	 * 
	 * @param create Indicates whether or not the manager should be created if it does not exist
	 * @return Application's {@link MLSSocialManager} instance
	 */
	public MLSSocialManager getSocialManager(boolean create) {
		if (create && socialManager == null) {
			this.getInitLock().lock();
			try {
				if (socialManager == null) {
					socialManager = new MLSSocialManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getLoginManager(), this.getProfileManager(), this.getErrorManager(), this.getStoreManager());
					LolayLog.i(TAG, "getSocialManager", "Social Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return socialManager;
	}
	
	/**
	 * Shorthand that always creates the subscription manager if it does not exist yet.
	 */
	public MLSSubscriptionManager getSubscriptionManager() {
		return this.getSubscriptionManager(true);
	}

	public MLSSubscriptionManager getSubscriptionManager(boolean create) {
		if (create && subscriptionManager == null) {
			this.getInitLock().lock();
			try {
				if (subscriptionManager == null) {
					subscriptionManager = new MLSSubscriptionManager(this.getMlpBaseUrl(), false, this.getClientId(), this.getClientSecret(), this.getLoginManager(), this.getProfileManager(), this.getErrorManager(), this.getStoreManager());
					LolayLog.i(TAG, "getSubscriptionManager", "Subscription Manager Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return subscriptionManager;
	}
	
	// -------------------------------------------------------------------------
	// Application -- Meta Data
	// -------------------------------------------------------------------------

	public String getFlurryApiKey() {
		// The meta-data getters follow Bundle defaults: a missing string key returns null and a
		// missing boolean key returns false.
		return metaData.getString("MLP_FLURRY_API_KEY");
	}

	public String getMlpBaseUrl() {
		return metaData.getString("MLP_BASE_URL");
	}

	public URI getSiteUrl() {
		URI uri = null;
		// A site URL that cannot be parsed is logged, and null is returned instead of an
		// exception.
		String uriString = metaData.getString("MLP_SITE_URL");
		try {
			uri = new URI(uriString);
		} catch (URISyntaxException e) {
			Log.w(TAG, String.format("getMlpSiteUrl: Could not parse uriString=%s, using null", uriString));
		}
		return uri;
	}

	public String getClientId() {
		return metaData.getString("MLP_CLIENT_ID");
	}

	public String getClientSecret() {
		return metaData.getString("MLP_CLIENT_SECRET");
	}

	public String getUrbanAirshipKey() {
		return metaData.getString("MLP_URBAN_AIRSHIP_KEY");
	}

	public String getUrbanAirshipSecret() {
		return metaData.getString("MLP_URBAN_AIRSHIP_SECRET");
	}

	public boolean getUrbanAirshipProduction() {
		return metaData.getBoolean("MLP_URBAN_AIRSHIP_PRODUCTION");
	}

	public String getOmnitureAccount() {
		return metaData.getString("MLP_OMNITURE_ACCOUNT");
	}

	public String getOmnitureServer() {
		return metaData.getString("MLP_OMNITURE_SERVER");
	}

	public boolean getOmnitureDebug() {
		return metaData.getBoolean("MLP_OMNITURE_DEBUG");
	}

	public String getOmnitureCurrency() {
		return metaData.getString("MLP_OMNITURE_CURRENCY");
	}

	public String getOmnitureChannel() {
		return metaData.getString("MLP_OMNITURE_CHANNEL");
	}
	
	// -------------------------------------------------------------------------
	// Application -- Various Getters
	// -------------------------------------------------------------------------

	public List<LolayPair<String, String>> getDefaultSearchReasons() {
		// Wraps the static list in a read-only view on each call. Callers that try to add or
		// remove entries get UnsupportedOperationException, and the shared list is never changed.
		List<LolayPair<String, String>> pairs = Collections.unmodifiableList(DEFAULT_SEARCH_REASONS);
		return pairs;
	}

	public int getAppVersion() {
		int appVersion = 0;
		try {
			// Falls back to 0 when the package lookup fails.
			appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, String.format("getAppVersion: Failed to retrieve app versionCode, using %s", appVersion));
		}
		return appVersion;
	}

	public String getAppVersionName() {
		String appVersion = "UNKNOWN";
		try {
			// Falls back to UNKNOWN when the lookup fails. This value is also the version name
			// given to the Flurry tracker.
			appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, String.format("getAppVersion: Failed to retrieve app versionName, using %s", appVersion));
		}
		return appVersion;
	}
	
	public List<SpinnerPair<Object>> getStates() {
		return this.getStates(true);
	}
	
	public List<SpinnerPair<Object>> getMonths() {
		return this.getMonths(true);
	}
	
	public List<SpinnerPair<Object>> getYears() {
		return this.getYears(true);
	}
	
	/**
	 * Same double-checked lazy creation as the managers, guarded by the init lock; with create
	 * false it may return null.
	 */
	public List<SpinnerPair<Object>> getStates(boolean create) {
		if (create && states == null) {
			this.getInitLock().lock();
			try {
				if (states == null) {
					states = buildStates();
					LolayLog.i(TAG, "getStates", "States Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return states;
	}
	
	public List<SpinnerPair<Object>> getMonths(boolean create) {
		if (create && months == null) {
			this.getInitLock().lock();
			try {
				if (months == null) {
					months = buildMonths();
					LolayLog.i(TAG, "getMonths", "Months Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return months;
	}
	
	public List<SpinnerPair<Object>> getYears(boolean create) {
		if (create && years == null) {
			this.getInitLock().lock();
			try {
				if (years == null) {
					years = buildYears();
					LolayLog.i(TAG, "getYears", "Years Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return years;
	}
	
	public List<SpinnerPair<Object>> buildStates() {
		// Each resource entry holds two fields separated by a pipe; the pipe is escaped because
		// split takes a regex, where a bare pipe means alternation. For an entry A|B, A becomes
		// the first SpinnerPair argument and B the second. An entry without a pipe throws
		// ArrayIndexOutOfBoundsException.
		String[] statesArray = this.getResources().getStringArray(R.array.array_states);
		List<SpinnerPair<Object>> states = new ArrayList<SpinnerPair<Object>>(statesArray.length + 1);

		for (String s : statesArray) {
			String[] stateAndCodeArray = s.split("\\|");
			Log.d(TAG, String.format("stateAndCodeArray: %s", Arrays.toString(stateAndCodeArray)));
			states.add(new SpinnerPair<Object>(stateAndCodeArray[0], stateAndCodeArray[1]));
		}
		Log.d(TAG, String.format("States: %s", states));

		return states;
	}
	
	public List<SpinnerPair<Object>> buildMonths() {
		// Built the same way as buildStates, from the months array.
		String[] monthsArray = this.getResources().getStringArray(R.array.array_months);
		List<SpinnerPair<Object>> months = new ArrayList<SpinnerPair<Object>>(monthsArray.length + 1);

		for (String s : monthsArray) {
			String[] monthAndCodeArray = s.split("\\|");
			Log.d(TAG, String.format("monthAndCodeArray: %s", Arrays.toString(monthAndCodeArray)));
			months.add(new SpinnerPair<Object>(monthAndCodeArray[0], monthAndCodeArray[1]));
		}
		Log.d(TAG, String.format("Months: %s", months));

		return months;
	}
	
	public List<SpinnerPair<Object>> buildYears() {
		// Built from the expiration-years array with the same pipe-separated split.
		String[] yearsArray = this.getResources().getStringArray(R.array.array_expiration_years);
		List<SpinnerPair<Object>> years = new ArrayList<SpinnerPair<Object>>(yearsArray.length + 1);

		for (String s : yearsArray) {
			String[] yearAndCodeArray = s.split("\\|");
			Log.d(TAG, String.format("monthAndCodeArray: %s", Arrays.toString(yearAndCodeArray)));
			years.add(new SpinnerPair<Object>(yearAndCodeArray[0], yearAndCodeArray[1]));
		}
		Log.d(TAG, String.format("Years: %s", years));

		return years;
	}
	
	public MLSAsyncImageDownloader getImageDownloader() {
		return this.getImageDownloader(true);
	}
	
	public MLSAsyncImageDownloader getImageDownloader(boolean create) {
		if (create && imageDownloader == null) {
			this.getInitLock().lock();
			try {
				if (imageDownloader == null) {
					// The placeholder bitmap is decoded once here and passed along with the photo
					// manager, which is created first if needed.
					imageDownloader = new MLSAsyncImageDownloader(this.getPhotoManager(), BitmapFactory.decodeResource(this.getResources(), R.drawable.mlp_table_cell_photo_placeholder));
					LolayLog.i(TAG, "getImageDownloader", "Image Downloader Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return imageDownloader;
	}

	// -------------------------------------------------------------------------
	// Application -- Lifecycle Handlers
	// -------------------------------------------------------------------------

	private void handleTracker() {
		// Copies the signed-in profile into the tracker; with no profile, nothing changes. A
		// profile whose isMale is false is reported as female. A user id of zero or less leaves
		// the identifier as it was. Premium becomes the yes or no global parameter.
		MLSProfile profile = this.getProfileManager().getSubjectProfile();
		if (profile != null) {
			this.getTracker().setAge(profile.getAge());
			this.getTracker().setGender(profile.isMale() ? LolayTrackerGender.MALE : LolayTrackerGender.FEMALE);
			this.getTracker().setCampaign(profile.getCampaign());
			if (profile.getUserId() > 0) this.getTracker().setIdentifier(String.valueOf(profile.getUserId()));
			this.getTracker().setState(profile.getState());
			this.getTracker().setZip(profile.getZip());
			String s = profile.isPremium() ? "yes" : "no";
			this.getTracker().setGlobalParameter("premium", s);
		}
	}
	
	private void handleLoggedIn() {
		Log.d(TAG, "handleLoggedIn: enter");
		// The tracker is refreshed from the new profile before the login event is logged. Then the
		// underage lock is cleared and a bootstrap is queued.
		this.handleTracker();
		this.getTracker().logEvent("Android: Logged In");
		this.setUnderageLock(false);
		this.bootstrapAsync();
	}

	private void handleLoggedOut() {
		Log.d(TAG, "handleLoggedOut: enter");
		// The logout event and the tracker update run before the managers log out and the store
		// resets, so they still see the outgoing profile. Afterwards the global parameters are
		// cleared and a fresh bootstrap is queued.
		this.getTracker().logEvent("Android: Logged Out");
		this.handleTracker();
		this.getProfileManager().logout();
		this.getSocialManager().logout();
		this.getSearchManager().logout();
		this.getStoreManager().reset();
		this.getMailManager().logout();
		this.getTracker().setGlobalParameters(null);
		this.bootstrapAsync();
	}
	
	private void handleRefreshed() {
		Log.d(TAG, "handleRefreshed: enter");
		this.handleTracker();
	}

	/**
	 * Queues a bootstrap with no activity attached.
	 */
	public void bootstrapAsync() {
		this.bootstrapAsync(null);
	}
	
	public void bootstrapAsync(Activity activity) {
		Log.d(TAG, "bootstrapAsync: enter");
		// The task runs through the task manager with no parameters; BootstrapTask.onPostExecute
		// handles its result.
		this.getTaskManager().addTaskAndExecute(this, new BootstrapTask(this, activity), new Void[0]);
	}

	public void refreshAsync() {
		this.refreshAsync(null);
	}
	
	/**
	 * Synchronized on the application. A refresh is queued only while a login is current, so with
	 * nobody signed in the call does nothing.
	 */
	public synchronized void refreshAsync(Activity activity) {
		Log.d(TAG, "refreshAsync: enter");
		if (this.getLoginManager().getCurrentLogin() != null) {
			this.getTaskManager().addTaskAndExecute(this, new RefreshTask(this, activity), new Void[0]);
		}
	}

	public void handleException(Activity activity, Exception exception) {
		this.getErrorManager().presentExceptionToast(null, exception);
	}

	public void handleException(Exception exception) {
		this.getErrorManager().presentExceptionToast(exception);
	}
	
	// -------------------------------------------------------------------------
	// Application -- Underage Lock
	// -------------------------------------------------------------------------

	public void setUnderageLock(boolean underageLock) {
		this.underageLock = underageLock;
	}
	
	public boolean getUnderageLock() {
		return this.underageLock;
	}
	
	// -------------------------------------------------------------------------
	// Application -- Grouped Arrays
	// -------------------------------------------------------------------------

	public List<SpinnerPair<Object>> getSearchStates() {
		// Public entry point that always builds the list on first use; the form taking a create
		// flag is private.
		return this.getSearchStates(true);
	}

	private List<SpinnerPair<Object>> getSearchStates(boolean create) {
		if (create && searchStates == null) {
			this.getInitLock().lock();
			try {
				if (searchStates == null) {
					searchStates = buildSearchStates();
					LolayLog.i(TAG, "getSearchStates", "Search States Initialized");
				}
			} finally {
				this.getInitLock().unlock();
			}
		}
		return searchStates;
	}

	private List<SpinnerPair<Object>> buildSearchStates() {
		// Same pipe-separated parsing as buildStates, but read from the separate search-states
		// array.
		String[] statesArray = this.getResources().getStringArray(R.array.array_search_states);
		List<SpinnerPair<Object>> states = new ArrayList<SpinnerPair<Object>>(statesArray.length + 1);

		for (String s : statesArray) {
			String[] stateAndCodeArray = s.split("\\|");
			Log.d(TAG, String.format("stateAndCodeArray: %s", Arrays.toString(stateAndCodeArray)));
			states.add(new SpinnerPair<Object>(stateAndCodeArray[0], stateAndCodeArray[1]));
		}
		Log.d(TAG, String.format("Search States: %s", states));

		return states;
	}
	
	// -------------------------------------------------------------------------
	// Application -- Tasks
	// -------------------------------------------------------------------------

	private class BootstrapTask extends LolayAsyncTask<Void, Void, Exception> {

		/**
		 * Weak references stop the queued task from keeping the application or activity alive.
		 * Each phase reads them again and skips its work if they have been cleared.
		 */
		private WeakReference<MLPApplication> applicationReference;
		private WeakReference<Activity> activityReference;
		
		public BootstrapTask(MLPApplication application, Activity activity) {
			applicationReference = new WeakReference<MLPApplication>(application);
			activityReference = new WeakReference<Activity>(activity);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Log.d(TAG, "BootstrapTask.doInBackground: enter");

			MLPApplication application = applicationReference.get();
			try {
				if (application != null) {
					TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
					// Device ID, Android ID and the build serial are gathered. Any exception from
					// here through config is returned to onPostExecute rather than thrown on the
					// worker thread.
					String deviceId = telephonyManager.getDeviceId();
					String androidId = Settings.Secure.getString(application.getContentResolver(), Settings.Secure.ANDROID_ID);
					String androidSerial = null;
					// Build.SERIAL is looked up by reflection since older platforms lack it
					try {
						Class<?> buildClass = Class.forName("android.os.Build"); 
						Field field = buildClass.getField("SERIAL");
						if (field != null) {
							// A static field is read by passing null as the target object.
							androidSerial = (String) field.get(null);
						}
					} catch(Exception e) {
						LolayLog.w(TAG, "BootstrapTask.doInBackground", "Error getting android.os.Build.SERIAL");
					}
					// store must send the device identifiers before config runs, and both go
					// through the lazily built bootstrap manager.
					application.getBootstrapManager().store(deviceId, androidId, androidSerial);
					application.getBootstrapManager().config(application);
				}
			} catch (Exception ex) {
				return ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			Log.d(TAG, "BootstrapTask.onPostExecute: enter");
			super.onPostExecute(exception);
			MLPApplication application = applicationReference.get();
			if (application != null) {
				if (exception != null) {
					// A failure is only logged; on success the Config action is broadcast.
					LolayLog.e(TAG, "BootstrapTask.onPostExecute", "Error bootstrap application", exception);
				} else {
					application.sendBroadcast(new Intent("Config"));
				}
			}
		}
	}

	private class RefreshTask extends LolayAsyncTask<Void, Void, Exception> {

		/**
		 * Held weakly for the same reason as in BootstrapTask, so a pending refresh does not pin
		 * the application or activity.
		 */
		private WeakReference<MLPApplication> applicationReference;
		private WeakReference<Activity> activityReference;
		
		public RefreshTask(MLPApplication application, Activity activity) {
			applicationReference = new WeakReference<MLPApplication>(application);
			activityReference = new WeakReference<Activity>(activity);
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Log.d(TAG, "RefreshTask.doInBackground: enter");

			MLPApplication application = applicationReference.get();
			if (application != null) {
				try {
					// Profile login runs before social login. The first exception stops the
					// refresh and is returned instead of thrown.
					application.getProfileManager().login();
					application.getSocialManager().login();
				} catch (Exception ex) {
					return ex;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Exception exception) {
			Log.d(TAG, "RefreshTask.onPostExecute: enter");
			super.onPostExecute(exception);
			MLPApplication application = applicationReference.get();
			if (application != null) {
				if (exception != null) {
					// An error goes to handleException and is shown as a toast. On success the
					// Refresh action is sent, which is one of the actions the receiver registered
					// in onCreate listens for.
					application.handleException(activityReference.get(), exception);
				} else {
					application.sendBroadcast(new Intent("Refresh"));
				}
			}
		}
	}

}
