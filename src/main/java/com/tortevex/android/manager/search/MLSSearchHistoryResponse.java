/*
 * Wraps one page of search history as a count plus a list of search requests, mapped from the JSON
 * keys "count" and "items".
 */
package com.tortevex.android.manager.search;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSSearchHistoryResponse implements Serializable {
    
    @JsonProperty
    private int count;
    
    /**
     * Starts as an empty list, so a JSON body without "items" leaves the list empty rather than
     * null. The two-argument constructor can still store null. When history comes from local
     * storage, count is the total number of stored searches, not the size of this list.
     */
    @JsonProperty("items")
    private List<MLSSearchRequest> requests = Collections.emptyList();

    // Constructors

    private MLSSearchHistoryResponse() {
        // Nothing here
    }

    public MLSSearchHistoryResponse(int count, List<MLSSearchRequest> requests) {
        this.count = count;
        this.requests = requests;
    }
    
    // Getters

    public int getCount() {
        return count;
    }

    public List<MLSSearchRequest> getRequests() {
        return requests;
    }
    
    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
