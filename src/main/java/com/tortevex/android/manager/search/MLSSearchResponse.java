/*
 * Wraps one page of search results as a total count plus an array of profiles, mapped from the
 * JSON keys "count" and "items". Unknown keys are ignored.
 */
package com.tortevex.android.manager.search;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MLSSearchResponse implements Serializable {
    
    @JsonProperty
    private int count;
    
    /**
     * The no-argument constructor leaves this unset, so a reply without "items" gives a null
     * array. The empty responses built by the manager pass an empty array instead.
     */
    @JsonProperty("items")
    private MLSSearchProfile[] profiles;
    
    // Constructors

    private MLSSearchResponse() {
        // Nothing here
    }
    
    public MLSSearchResponse(int count, MLSSearchProfile[] profiles) {
        this.count = count;
        this.profiles = profiles;
    }
    
    // Getters
    
    public int getCount() {
        return count;
    }

    public MLSSearchProfile[] getProfiles() {
        return profiles;
    }

    // Logging/Debugging
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
    
}
