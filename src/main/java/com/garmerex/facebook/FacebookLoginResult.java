/*
 * Holds the parts of a Facebook access token that a login produced: the token string, the app and
 * user ids, and two expiry moments. Every field is null until its setter runs, and nothing checks
 * the values.
 */
package com.garmerex.facebook;

import java.util.Date;

/**
 * Details of the access token a Facebook login produced.
 */
public class FacebookLoginResult {
    /**
     * The bearer string sent with Graph API calls; it works for this user until it expires.
     */
    private String accessToken;
    private String applicationId;
    private String userId;
    /**
     * When the token's data access runs out, kept apart from the token's own expiry below.
     */
    private Date dataAccessExpirationTime;
    private Date expires;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public Date getDataAccessExpirationTime() {
        return dataAccessExpirationTime;
    }

    public void setDataAccessExpirationTime(Date dataAccessExpirationTime) {
        this.dataAccessExpirationTime = dataAccessExpirationTime;
    }

    public Date getExpires() {
        return expires;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }
}
