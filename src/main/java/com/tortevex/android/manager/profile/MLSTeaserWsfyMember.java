/*
 * Holds one member record from JSON: a user number read from the "usernum" key, city, state, zip,
 * age and a numeric gender code. It also offers two derived values that are never serialized: a
 * male flag and a combined city/state label.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSTeaserWsfyMember implements Serializable {

    /**
     * Read from and written to the JSON key "usernum", not "userId".
     */
    @JsonProperty("usernum")
    private long userId;

    @JsonProperty
    private String city;

    @JsonProperty
    private String state;

    @JsonProperty
    private String zip;

    @JsonProperty
    private int age;

    @JsonProperty
    private int gender;

    // Constructors

    private MLSTeaserWsfyMember() {
        // Nothing here
    }

    public MLSTeaserWsfyMember(long userId, String city, String state, String zip, int age, int gender) {
        this.userId = userId;
        this.city = city;
        this.state = state;
        this.zip = zip;
        this.age = age;
        this.gender = gender;
    }

    // Getters

    public long getUserId() {
        return userId;
    }

    public String getCity() {
        return city;
    }

    public String getState() {
        return state;
    }

    public String getZip() {
        return zip;
    }

    public int getAge() {
        return age;
    }

    /**
     * Left out of JSON. It is true only when the gender code equals 1, and every other code counts
     * as not male.
     */
    @JsonIgnore
    public boolean isMale() {
        return gender == 1;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    /**
     * A blank value counts as missing. Example: city "Austin" with state "TX" gives "Austin, TX",
     * and city "Austin" with state " " gives "Austin". With no usable city, state is returned
     * unchanged, so the result may be blank or null.
     */
    @JsonIgnore
    public String getCityState() {
        if (city != null && city.trim().length() > 0 && state != null && state.trim().length() > 0) {
            return String.format("%s, %s", city, state);
        } else if (city != null && city.trim().length() > 0) {
            return city;
        } else {
            return state;
        }
    }
}
