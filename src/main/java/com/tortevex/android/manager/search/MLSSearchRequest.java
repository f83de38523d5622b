/*
 * Holds one people-search query: names, age, state, city, reason and date, plus a server search ID
 * and a count of new matches. It is sent to the server, saved in local history, and read back from
 * history replies. Getters that are ignored for JSON build display labels out of name, age and
 * location. Equality and hashing use the same fields, and both leave out the date.
 */
package com.tortevex.android.manager.search;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MLSSearchRequest implements Serializable {
    
    @JsonProperty
    private String firstName;
    
    @JsonProperty
    private String lastName;
    
    @JsonProperty
    private Integer age;
    
    @JsonProperty
    private String state;
    
    /**
     * Stored under the JSON key "location", the same key the search body uses for the city.
     */
    @JsonProperty("location")
    private String city;
    
    @JsonProperty
    private String searchReason;
    
    @JsonProperty("searchDate")
    private Date date;
    
    /**
     * A value of 0 or less leads searchUpdatesForRequest to skip the server and report no updates.
     */
    @JsonProperty
    private int searchID;

    @JsonProperty
    private int newMatchCount;
    
    // Constructors

    private MLSSearchRequest() {
        // Nothing here
    }
    
    public MLSSearchRequest(String firstName, String lastName, Integer age, String state, String city, String searchReason) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.age = age;
        this.state = state;
        this.city = city;
        this.searchReason = searchReason;
        
        // A new search is stamped with the current time. Its ID and match count stay 0.
        date = Calendar.getInstance().getTime();
    }

    public MLSSearchRequest(String firstName, String lastName, Integer age, String state, String city, String searchReason, int searchID, int newMatchCount, Date date) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.age = age;
        this.state = state;
        this.city = city;
        this.searchReason = searchReason;
        this.searchID = searchID;
        this.newMatchCount = newMatchCount;
        this.date = date;
    }
    
    // Getters
    
    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public Integer getAge() {
        return age;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getSearchReason() {
        return searchReason;
    }
    
    public int getSearchID() {
        return searchID;
    }

    public int getNewMatchCount() {
        return newMatchCount;
    }
    
    public Date getDate() {
        return date;
    }
    
    // Full Name

    @JsonIgnore
    public String getFullName() {
        // Only the first name is checked for blankness after trimming. A last name made only of
        // spaces is still appended. With no first name, lastName is returned unchanged, which may
        // be null.
        if (firstName != null && firstName.trim().length() > 0) {
            if (lastName != null && lastName.length() > 0) {
                return String.format("%s %s", firstName, lastName);
            } else {
                return firstName;
            }
        } else {
            return lastName;
        }
    }
    
    @JsonIgnore
    public String getFullNameAge() {
        String fullName = getFullName();
        if (age == null) {
            // Without an age the label is the name alone.
            return fullName;
        } else if (fullName != null && fullName.trim().length() > 0) {
            // Examples: "Jane Doe, 34", or just "34" when there is no name.
            return String.format("%s, %d", fullName, age);
        } else {
            return String.format("%d", age);
        }
    }
    
    /**
     * Unlike the profile class, this version tests for empty strings without trimming. So a city
     * of " " still gives " , TX".
     */
    @JsonIgnore
    public String getCityState() {
        String location;
        if (city != null && city.length() > 0 && state != null && state.length() > 0) {
            location = String.format("%s, %s", city, state);
        } else if (city != null && city.length() > 0) {
            location = city;
        } else {
            location = state;
        }
        return location;
    }
    
    @JsonIgnore
    public String getFullNameAgeLocation() {
        String location = getCityState();

        String fullNameAge = getFullNameAge();
        // Example: "Jane Doe, 34" plus "Austin, TX" gives "Jane Doe, 34, Austin, TX". Without
        // either part, the other part is returned on its own.
        if (fullNameAge != null && fullNameAge.length() > 0 && location != null && location.length() > 0) {
            return String.format("%s, %s", fullNameAge, location);
        } else if (fullNameAge != null && fullNameAge.trim().length() > 0) {
            return fullNameAge;
        } else {
            return location;
        }
    }

    // Equality and Hash Code
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (obj.getClass() != getClass()) {
            return false;
        }
        MLSSearchRequest rhs = (MLSSearchRequest) obj;
        // The date is left out, so two searches with the same fields made at different times count
        // as equal.
        return new EqualsBuilder()
            .append(firstName, rhs.firstName)
            .append(lastName, rhs.lastName)
            .append(age, rhs.age)
            .append(state, rhs.state)
            .append(city, rhs.city)
            .append(searchReason, rhs.searchReason)
            .append(searchID, rhs.searchID)
            .append(newMatchCount, rhs.newMatchCount)
            .isEquals();
    }

    /**
     * Uses the same eight fields as equals, so objects that are equal always have the same hash.
     */
    @Override
    public int hashCode() {
        // you pick a hard-coded, randomly chosen, non-zero, odd number
        // ideally different for each class
        return new HashCodeBuilder(89, 23).
            append(firstName).
            append(lastName).
            append(age).
            append(state).
            append(city).
            append(searchReason).
            append(searchID).
            append(newMatchCount).
            toHashCode();
    }

    // Logging/Debugging
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
    
}
