/*
 * Models a member's profile as read from JSON and adds display helpers on top of it. Jackson fills
 * the annotated fields through the private constructor; profileType is the one field set
 * afterwards, through its setter. The derived getters are marked JsonIgnore, so they add no keys
 * when the profile is written. Names, location, home town and photo feed getFullName,
 * getCityState, getHomeCityState, getSearchProfile and percentCompletion, and each of these
 * tolerates missing parts.
 */
package com.tortevex.android.manager.profile;

import com.tortevex.android.manager.search.MLSSearchProfile;
import com.tortevex.android.ui.MLPGlobals;
import com.tortevex.android.ui.MLPUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A member's full profile, read from the profile endpoints; the signed-in user's one is kept in the
 * store. Dates are sent as epoch milliseconds.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSProfile implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The JSON key is "usernum", which differs from the Java name.
	 */
	@JsonProperty("usernum")
	private long userId;

	@JsonProperty
	private String firstName;

	@JsonProperty
	private String lastName;

	@JsonProperty
	private String maidenName;

	/**
	 * "m" or "f".
	 */
	@JsonProperty
	private String gender;

	/**
	 * 0 when unknown, in which case getFullNameAge leaves it out.
	 */
	@JsonProperty
	private int age;

	@JsonProperty
	private Date birthdate;

	/**
	 * Current location.
	 */
	@JsonProperty
	private String city;

	@JsonProperty
	private String state;

	@JsonProperty
	private String zip;

	/**
	 * Holds the home town, shown as "hometown" on the profile screens.
	 */
	@JsonProperty
	private MLSProfileGeneralInfo profileGeneralInfo;

	/**
	 * Member since.
	 */
	@JsonProperty
	private Date dateCreated;

	/**
	 * Null when the member has no photo.
	 */
	@JsonProperty
	private MLSProfilePhoto photo;

	@JsonProperty
	private boolean premium;

	/**
	 * Codes of the active subscriptions, e.g. "PS" and "WSFY".
	 */
	@JsonProperty
	private ArrayList<String> subscriptions;

	@JsonProperty
	private String campaign;

	/**
	 * Set by the profile manager after parsing, not read from JSON.
	 */
	private MLSProfileType profileType;

	/**
	 * Jackson uses this private constructor when reading a profile.
	 */
	private MLSProfile() {}

	public long getUserId() {
		return userId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getMaidenName() {
		return maidenName;
	}

	/**
	 * "First Last", else whichever name is present.
	 */
	@JsonIgnore
	public String getFullName() {
		// When neither name is present, lastName is returned as is, so the result may be null or
		// empty.
		if (MLPUtility.isNotEmpty(firstName) && MLPUtility.isNotEmpty(lastName)) {
			return String.format("%s %s", firstName, lastName);
		} else if (MLPUtility.isNotEmpty(firstName)) {
			return firstName;
		} else {
			return lastName;
		}
	}

	/**
	 * The full name with the age appended when it is known, as in "Jane Doe, 34".
	 */
	@JsonIgnore
	public String getFullNameAge() {
		// An age of 0 or below is treated as unknown, giving just the full name.
		if (age > 0) {
			return String.format("%s, %d", getFullName(), age);
		} else {
			return getFullName();
		}
	}

	public int getAge() {
		return age;
	}

	public Date getBirthdate() {
		return birthdate;
	}

	public String getGender() {
		return gender;
	}

	@JsonIgnore
	public boolean isMale() {
		// Accepts "m" or "male" in any case; null, "f" or anything else gives false.
		return "m".equalsIgnoreCase(gender) || "male".equalsIgnoreCase(gender);
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	@JsonIgnore
	public String getCityState() {
		return cityState(city, state);
	}

	/**
	 * Home town and state from the general info; null without it.
	 */
	@JsonIgnore
	public String getHomeCityState() {
		// Uses the same fallback as getCityState, applied to the home town fields; a part present
		// on its own is returned by itself.
		return profileGeneralInfo != null ? cityState(profileGeneralInfo.getHomeTown(), profileGeneralInfo.getHomeTownState()) : null;
	}

	public MLSProfileGeneralInfo getProfileGeneralInfo() {
		return profileGeneralInfo;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public MLSProfilePhoto getPhoto() {
		return photo;
	}

	public boolean isPremium() {
		return premium;
	}

	public List<String> getSubscriptions() {
		return subscriptions;
	}

	public String getCampaign() {
		return campaign;
	}

	@JsonIgnore
	public MLSProfileType getProfileType() {
		return profileType;
	}

	@JsonIgnore
	public void setProfileType(MLSProfileType profileType) {
		this.profileType = profileType;
	}

	/**
	 * This profile as a MyLife search hit, so it can be shown like any other member.
	 */
	@JsonIgnore
	public MLSSearchProfile getSearchProfile() {
		// The two integer slots get MLPGlobals.INTEGER_UNKNOWN and the slots this profile has no
		// data for get null; the photo URLs are null when there is no photo.
		return new MLSSearchProfile("mylife", userId, MLPGlobals.INTEGER_UNKNOWN, MLPGlobals.INTEGER_UNKNOWN,
				null, firstName, lastName, null, city, state,
				photo != null ? photo.getSmallUrl() : null, photo != null ? photo.getMediumUrl() : null,
				gender, age, null);
	}

	/**
	 * How complete the profile itself is, from 0 to 70: 10 each for the name, gender, birthdate,
	 * current location and home town, and 20 for a photo. The home screen adds 10 per connected
	 * social network on top.
	 */
	public int percentCompletion() {
		int percent = 0;
		// The name counts only when both parts are present, whereas the location below counts with
		// either the city or the state.
		if (MLPUtility.isNotEmpty(firstName) && MLPUtility.isNotEmpty(lastName)) {
			percent += 10;
		}
		if (MLPUtility.isNotEmpty(gender)) {
			percent += 10;
		}
		if (birthdate != null) {
			percent += 10;
		}
		if (MLPUtility.isNotEmpty(city) || MLPUtility.isNotEmpty(state)) {
			percent += 10;
		}
		if (profileGeneralInfo != null && MLPUtility.isNotEmpty(profileGeneralInfo.getHomeTown())) {
			percent += 10;
		}
		// A photo counts only with a medium URL; a small URL alone adds nothing. For example, a
		// profile with only a name, a gender and a photo scores 10 + 10 + 20 = 40.
		if (photo != null && photo.getMediumUrl() != null) {
			percent += 20;
		}
		return percent;
	}

	/**
	 * "Austin, TX", else whichever part is present.
	 */
	private static String cityState(String city, String state) {
		// With neither part present, the state is returned as is, which may be null.
		if (MLPUtility.isNotEmpty(city) && MLPUtility.isNotEmpty(state)) {
			return String.format("%s, %s", city, state);
		} else if (MLPUtility.isNotEmpty(city)) {
			return city;
		} else {
			return state;
		}
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}
}
