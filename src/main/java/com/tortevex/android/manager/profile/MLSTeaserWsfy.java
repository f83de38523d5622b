/*
 * Holds the teaser reply that objectWsfyTeaser maps: a total count and a list of member entries.
 * Both are filled by field through JSON or the two-argument constructor, and only getters are
 * exposed.
 */
package com.tortevex.android.manager.profile;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonProperty;

public class MLSTeaserWsfy implements Serializable {
    
    /**
     * No-argument constructor for JSON mapping; other code has to use the two-argument
     * constructor.
     */
    private MLSTeaserWsfy() {
        
    }
    
    public MLSTeaserWsfy(int totalCount, List<MLSTeaserWsfyMember> members) {
        this.totalCount = totalCount;
        this.members = members;
    }

    @JsonProperty
    private int totalCount;
    
    @JsonProperty
    List<MLSTeaserWsfyMember> members;
    
    public int getTotalCount() {
        return totalCount;
    }
    
    public List<MLSTeaserWsfyMember> getMembers() {
        return members;
    }
    
    @Override
    public String toString() {
      return ToStringBuilder.reflectionToString(this);
    }
}
