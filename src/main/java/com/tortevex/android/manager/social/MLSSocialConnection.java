/*
 * Holds one link to a social service in one of two shapes. The first is an "add connection" entry
 * that carries only the type and a URI to start linking. The second is a connected profile with an
 * id and profile details. The constructor used fixes isConnected, and the fields of the other
 * shape stay null. There are no setters, and equality, hashing and the string form come from
 * reflection over the instance fields.
 */
package com.tortevex.android.manager.social;

import java.io.Serializable;
import java.net.URI;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Connection to social service
 * 
 * 
 */
public class MLSSocialConnection implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private MLSSocialType type;
    private String id;
    /**
     * Set only by the constructors: false for the add-connection form, true for the connected
     * form.
     */
    private boolean isConnected;
    private URI profileUrl;
    private String profileNickname;
    private URI profileThumbnail;
    private String profileLocation;
    /**
     * Assigned only by the add-connection constructor, so connected instances return null from
     * getAddUrl.
     */
    private URI addUrl;
    
    /**
     * Add "add connection" 
     * 
     * @param type
     * @param addUrl
     */
    public MLSSocialConnection(MLSSocialType type, URI addUrl) {
        this.type = type;
        // The id and profile fields stay null here, so callers should check isConnected before
        // reading them.
        this.isConnected = false;
        this.addUrl = addUrl;
    }

    /**
     * Add connected user
     * 
     * @param type
     * @param id User identifier
     * @param profileUrl Address of the users profile
     * @param profileNickname Users nickname
     * @param profileThumbnail Small profile picture if available
     * @param profileLocation Location information if available
     */
    public MLSSocialConnection(MLSSocialType type, String id, URI profileUrl, String profileNickname, URI profileThumbnail, String profileLocation) {
        this.type = type;
        this.id = id;
        this.isConnected = true;
        this.profileUrl = profileUrl;
        this.profileNickname = profileNickname;
        this.profileThumbnail = profileThumbnail;
        this.profileLocation = profileLocation;
    }

    public MLSSocialType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public URI getAddUrl() {
        return addUrl;
    }
    
    public URI getProfileUrl() {
        return profileUrl;
    }
    
    public String getProfileNickname() {
        return profileNickname;
    }
    
    public URI getProfileThumbnail() {
        return profileThumbnail;
    }
    
    public String getProfileLocation() {
        return profileLocation;
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when every instance field matches, including the nulls left by whichever
        // constructor was used.
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
