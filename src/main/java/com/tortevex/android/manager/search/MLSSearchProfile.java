/*
 * Maps one person returned by a search, with JSON keys such as "reunion_id", "cadillac_id" and
 * "display_url", and ignores unknown keys. Getters marked to be ignored turn the raw fields into
 * display values using fallback chains: a user ID, a full name, a location, a thumbnail, an age,
 * and a name with age. The profile type is taken from an explicit value if one is set, and
 * otherwise worked out from the source string.
 */
package com.tortevex.android.manager.search;

import android.util.Log;

import com.tortevex.android.manager.profile.MLSProfileType;
import com.tortevex.android.ui.MLPGlobals;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MLSSearchProfile implements Serializable {
    
    private static final String TAG = MLSSearchProfile.class.getSimpleName();
    
    @JsonProperty
    private long usernum;

    @JsonProperty("reunion_id")
    private long reunionId;

    @JsonProperty("cadillac_id")
    private long cadillacId;

    @JsonProperty
    private String source;

    @JsonProperty
    private String name;

    @JsonProperty
    private String firstName;

    @JsonProperty
    private String lastName;
    
    @JsonProperty
    private String location;
    
    @JsonProperty
    private String city;
    
    @JsonProperty
    private String state;
    
    /**
     * This field has no JSON annotation. It is filled through setThumb, so a bad URL string
     * becomes null instead of failing the whole parse.
     */
    private URI thumb;
    
    @JsonProperty
    private URI photoUrl;
    
    @JsonProperty
    private String gender;
    
    @JsonProperty
    private int age;
    
    @JsonProperty
    private Date birthday;
    
    @JsonProperty
    private Date birthDate;
    
    @JsonProperty("display_url")
    private URI url;
    
    private MLSProfileType profileType;
    
    // Constructors

    private MLSSearchProfile() {
        // The no-argument constructor used for JSON marks all three IDs as unknown, so getUserId
        // can tell which ones the reply actually supplied.
        this.usernum = MLPGlobals.INTEGER_UNKNOWN;
        this.reunionId = MLPGlobals.INTEGER_UNKNOWN;
        this.cadillacId = MLPGlobals.INTEGER_UNKNOWN;
        
    }
    
    public MLSSearchProfile(String source, long usernum, long reunionId, long cadillacId, String name, String firstName, String lastName, String location, String city, String state, URI thumb, URI photoUrl, String gender, int age, URI url) {
        this.source = source;
        this.usernum = usernum;
        this.reunionId = reunionId;
        this.cadillacId = cadillacId;

        this.name = name;
        this.firstName = firstName;
        this.lastName = lastName;

        this.location = location;
        this.city = city;
        this.state = state;

        this.thumb = thumb;
        this.photoUrl = photoUrl;

        this.gender = gender;
        this.age = age;
        this.url = url;
    }
    
    // Getters/Setters

    public String getSource() {
        return source;
    }

    @JsonIgnore
    public long getUserId() {
        // Prefers usernum, then reunionId, then cadillacId. If all three are absent, the result is
        // the unknown value.
        return usernum != MLPGlobals.INTEGER_UNKNOWN ? usernum : (reunionId != MLPGlobals.INTEGER_UNKNOWN ? reunionId : cadillacId);
    }
    
    // Name and location

    public long getUsernum() {
        return usernum;
    }

    @JsonIgnore
    public String getFullName() {
        // Uses name if it is not blank. Otherwise it tries "first last", then the first name
        // alone. Failing those it returns lastName unchanged, which may be null.
        if (name != null && name.trim().length() > 0) {
            return name;
        } else if (firstName != null && firstName.trim().length() > 0 && lastName != null && lastName.trim().length() > 0) {
            return String.format("%s %s", firstName, lastName);
        } else if (firstName != null && firstName.trim().length() > 0) {
            return firstName;
        } else {
            return lastName;
        }
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @JsonIgnore
    public String getCityState() {
        // A non-blank location wins. After that come "city, state", then city alone, then state as
        // it is.
        if (location != null && location.trim().length() > 0) {
            return location;
        } else if (city != null && city.trim().length() > 0 && state != null && state.trim().length() > 0) {
            return String.format("%s, %s", city, state);
        } else if (city != null && city.trim().length() > 0) {
            return city;
        } else {
            return state;
        }
    }

    public String getLocation() {
        return location;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }
    
    // Thumbnail
    
    @JsonIgnore
    public URI getThumbnail() {
        // Falls back to photoUrl when no thumb URL was parsed.
        return thumb != null ? thumb : photoUrl;
    }

    @JsonProperty
    public URI getThumb() {
        return thumb;
    }

    @JsonProperty
    public void setThumb(String thumbUrl) {
        try {
            // A null string clears the thumbnail. A string that is not a valid URI is logged and
            // also clears it.
            thumb = thumbUrl != null ? new URI(thumbUrl) : null;
        } catch (URISyntaxException e) {
            Log.e(TAG, "error deserializing thumb " + thumbUrl, e);
            thumb = null;
        }
    }
    
    public URI getPhotoUrl() {
        return photoUrl;
    }

    // Which Site
    
    @JsonIgnore
    public long getReunionId() {
        return reunionId;
    }

    @JsonIgnore
    public long getCadillacId() {
        return cadillacId;
    }
    
    // Gender
    
    public String getGender() {
        return gender;
    }
    
    @JsonIgnore
    public boolean isMale() {
        // Accepts "m" or "male" in any letter case. A null gender is not male.
        return "m".equalsIgnoreCase(gender) || "male".equalsIgnoreCase(gender);
    }
    
    // Age/birthday
    
    
    public int getAge() {
        // A stored age is used when it is neither unknown nor 0. Otherwise the age is computed
        // from birthday, then from birthDate, and stored back in the field. With neither date set,
        // the calendar stays at now and the age comes out as 0. Because 0 does not count as
        // stored, the next call computes it again.
        if (this.age != MLPGlobals.INTEGER_UNKNOWN && this.age != 0) {
            return this.age;
        } else {
            Calendar calBirthday = Calendar.getInstance();
            if (birthday != null) {
                calBirthday.setTime(birthday);
            } else if (birthDate != null) {
                calBirthday.setTime(birthDate);
            }
            
            Calendar today = Calendar.getInstance();   
            
            this.age = age(calBirthday, today);
            
            return age;        
        }
    }

    private int age(Calendar birthday, Calendar today) {
        // Whole years, minus one if this year's birthday (month and day) has not been reached.
        // Born on 19 July 1980 and checked on 30 May 2020 gives 40 - 1 = 39.
        int age = today.get(Calendar.YEAR) - birthday.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < birthday.get(Calendar.MONTH) || (today.get(Calendar.MONTH) == birthday.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < birthday.get(Calendar.DAY_OF_MONTH))){
            age--;
        }
        
        return age;
    }

    public Date getBirthday() {
        return birthday;
    }

    public Date getBirthDate() {
        return birthDate;
    }
    
    // URL
    
    @JsonIgnore
    public URI getUrl() {
        return url;
    }
    
    // FullName + Age
    
    @JsonIgnore
    public String getFullNameAge() {
        // getAge may compute and store the age, so calling it has a side effect. An age of 0 or
        // unknown leaves just the name.
        if (getAge() != MLPGlobals.INTEGER_UNKNOWN && getAge() != 0) {
            return String.format("%s, %d", getFullName(), getAge());
        } else {
            return getFullName();
        }
    }
    
    // Profile Type
    
    @JsonProperty
    public MLSProfileType getProfileType() {
        // An explicitly set type takes priority. Otherwise source "reunion" or "mylife", in any
        // letter case, gives MyLife, "cadillac" gives Cadillac, and anything else gives Other.
        if (profileType != null) {
            return profileType;
            
        } else if ("reunion".equalsIgnoreCase(source) || "mylife".equalsIgnoreCase(source)) {
            return MLSProfileType.MyLife;
            
        } else if ("cadillac".equalsIgnoreCase(source)) {
            return MLSProfileType.Cadillac;
            
        } else {
            return MLSProfileType.Other;
        }
    }

    @JsonProperty
    public void setProfileType(MLSProfileType profileType) {
        this.profileType = profileType;
    }
    
    // Logging/Debugging
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
    
}
