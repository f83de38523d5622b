/*
 * Holds the token values from a login reply and the moment the access token stops being valid.
 * Jackson fills the fields from the JSON names given, and expired() checks the stored expiration
 * against the current time.
 */
package com.tortevex.android.manager.login;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class captures the data provided when a user logs in.  It keeps track of
 * the access token and other information needed to maintain a user's session.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MLSLogin implements Serializable {
	@JsonProperty(value="access_token")
	private String accessToken;
	
	@JsonProperty(value="expires_in")
	private int expiresIn;
	
	@JsonProperty(value="refresh_token")
	private String refreshToken;
	
	@JsonProperty
	private Date expiration;
	
    public MLSLogin() {}
    /**
     * Sets expiration to now plus expiresIn seconds; for example, expiresIn 3600 at 10:00 gives
     * 11:00.
     */
    public MLSLogin(String accessToken, int expiresIn, String refreshToken) {
        this.accessToken = accessToken;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
        Calendar c = Calendar.getInstance();
        c.add(Calendar.SECOND, expiresIn);
        this.expiration = c.getTime();
    }
    
    /**
     * True once the expiration lies before the current time; a null expiration makes compareTo
     * throw a NullPointerException.
     */
    public boolean expired() {
    	return(this.getExpiration().compareTo(new Date()) < 0);
    }
    
    /**
     * Stores the date only while no expiration is set, so a value from the constructor or from
     * JSON is kept and later calls have no effect.
     */
    public void setExpiration(Date date) {
    	if (getExpiration() == null) {
    		this.expiration = date;
    	}
    }
    
    @JsonIgnore
    public String getAccessToken() {
        return accessToken;
    }
    
    @JsonProperty
    public Date getExpiration() {
    	return expiration;
    }
    
    @JsonIgnore
    public String getRefreshToken() {
        return refreshToken;
    }
    
    @JsonIgnore
    public int getExpiresIn() {
        return expiresIn;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
}
