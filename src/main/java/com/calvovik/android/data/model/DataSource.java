/*
 * Extends DataSourceDTO with account state held on the client. That state is notification and
 * inbox-hiding flags, a setup-complete flag, an access token with its expiration, a server version
 * string, a receive host and an auth-error flag. Each field is a plain boolean, long or String
 * read and written through its own accessor, with no checks or derived values.
 */
package com.calvovik.android.data.model;

import com.calvovik.dto.client.DataSourceDTO;

public class DataSource extends DataSourceDTO {

    private boolean mEnableNotifications;
    private boolean mHideInbox;
    private boolean mSetupComplete;
    private String mAccessToken;
    private long mAccessTokenExpiration;
    private String mExchangeVersion;
    private String mHostRecv;
    private boolean mExchangeAuthError;

    public boolean getEnableNotifications() {
        return mEnableNotifications;
    }

    public boolean getHideInbox() {
        return mHideInbox;
    }

    public void setHideInbox(boolean mHideInbox) {
        this.mHideInbox = mHideInbox;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * The token and its expiration are stored by separate setters and nothing here keeps them in
     * step, so callers should update both together.
     */
    public void setAccessToken(String mAccessToken) {
        this.mAccessToken = mAccessToken;
    }

    public long getAccessTokenExpiration() {
        return mAccessTokenExpiration;
    }

    public void setAccessTokenExpiration(long mAccessTokenExpiration) {
        this.mAccessTokenExpiration = mAccessTokenExpiration;
    }

    public String getExchangeVersion() {
        return mExchangeVersion;
    }

    public void setExchangeVersion(String mExchangeVersion) {
        this.mExchangeVersion = mExchangeVersion;
    }

    public String getHostRecv() {
        return mHostRecv;
    }

    public void setHostRecv(String mHostRecv) {
        this.mHostRecv = mHostRecv;
    }

    public boolean isSetupComplete() {
        return mSetupComplete;
    }

    public void setSetupComplete(boolean mSetupComplete) {
        this.mSetupComplete = mSetupComplete;
    }

    /**
     * The flag stays set until a caller passes false again; no other method in this class touches
     * it.
     */
    public void setExchangeAuthError(boolean error) {
        this.mExchangeAuthError = error;
    }

    public boolean getExchangeAuthError() {
        return mExchangeAuthError;
    }
}
