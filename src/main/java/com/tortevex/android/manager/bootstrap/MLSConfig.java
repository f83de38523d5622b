/*
 * Holds the app configuration fetched at launch and saved across launches. Jackson fills the
 * annotated fields through the private constructor and ignores unknown keys. The getters return
 * the fields without copying them, so the list getters hand out the live lists.
 */
package com.tortevex.android.manager.bootstrap;

import com.lolay.android.util.LolayPair;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * App configuration returned by the bootstrap config call and kept in the store. Each pair holds a
 * code in first and its label in second, read through the mapper's PairMixIn as
 * {"first":..,"second":..}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSConfig implements Serializable {
	/**
	 * Kept fixed so that serialized copies stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * An app whose versionCode is below this must upgrade.
	 */
	@JsonProperty
	private int minimumVersion;

	/**
	 * An app whose versionCode is below this is asked to upgrade.
	 */
	@JsonProperty
	private int currentVersion;

	@JsonProperty
	private URI storeURL;

	@JsonProperty
	private URI termsUrl;

	@JsonProperty
	private URI privacyUrl;

	@JsonProperty
	private URI aboutUrl;

	@JsonProperty
	private URI passwordUrl;

	@JsonProperty
	private URI videoTour;

	@JsonProperty
	private String feedbackEmail;

	/**
	 * Stays null when absent; callers then use the built-in reasons.
	 */
	@JsonProperty
	private ArrayList<LolayPair<String, String>> searchReasons;

	/**
	 * The three lists below start empty, so they are never null unless the JSON says null. They are
	 * ArrayLists because callers remove entries in place.
	 */
	@JsonProperty
	private ArrayList<LolayPair<String, String>> relationshipTypes;

	@JsonProperty
	private ArrayList<LolayPair<String, String>> industryTypes;

	@JsonProperty
	private ArrayList<LolayPair<String, String>> jobRoles;

	/**
	 * Jackson calls this before setting any field, so the three lists are empty unless the JSON
	 * sets them; searchReasons is not set here and stays null.
	 */
	private MLSConfig() {
		this.relationshipTypes = new ArrayList<LolayPair<String, String>>();
		this.industryTypes = new ArrayList<LolayPair<String, String>>();
		this.jobRoles = new ArrayList<LolayPair<String, String>>();
	}

	/**
	 * 0 when the key is absent, and no positive versionCode is below 0, so no upgrade is forced.
	 */
	public int getMinimumVersion() {
		return minimumVersion;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	public URI getStoreURL() {
		return storeURL;
	}

	public URI getTermsUrl() {
		return termsUrl;
	}

	public URI getPrivacyUrl() {
		return privacyUrl;
	}

	public URI getAboutUrl() {
		return aboutUrl;
	}

	public URI getPasswordUrl() {
		return passwordUrl;
	}

	public URI getVideoTour() {
		return videoTour;
	}

	public String getFeedbackEmail() {
		return feedbackEmail;
	}

	/**
	 * May return null, unlike the three list getters below.
	 */
	public List<LolayPair<String, String>> getSearchReasons() {
		return searchReasons;
	}

	/**
	 * Returns the list itself, so removing entries changes this config for everything that holds
	 * this object.
	 */
	public List<LolayPair<String, String>> getRelationshipTypes() {
		return relationshipTypes;
	}

	public List<LolayPair<String, String>> getIndustryTypes() {
		return industryTypes;
	}

	public List<LolayPair<String, String>> getJobRoles() {
		return jobRoles;
	}

	@Override
	public String toString() {
		// Lists every field, including the full contents of the lists.
		return ToStringBuilder.reflectionToString(this);
	}
}
