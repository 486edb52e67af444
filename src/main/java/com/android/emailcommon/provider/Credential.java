/*
 * Holds the OAuth access token, refresh token and expiration of one credential row. It is read
 * from a cursor by column position and written back as named content values.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** An OAuth credential of a HostAuth. */
public final class Credential extends EmailContent {
    public static final String TABLE_NAME = "Credential";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/credential");
    public static final String[] CONTENT_PROJECTION = {RECORD_ID, "provider", "accessToken",
            "refreshToken", "expiration"};

    /**
     * Kept in the column named "provider".
     */
    public String mProviderId;
    public String mAccessToken;
    public String mRefreshToken;
    public long mExpiration;

    public Credential() {
        mBaseUri = CONTENT_URI;
    }

    public static Credential restoreCredentialsWithId(Context context, long id) {
        return restoreContentWithId(context, Credential.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        // Indexes follow CONTENT_PROJECTION. The id is read here but never put by toContentValues,
        // so saving never rewrites it.
        mId = c.getLong(0);
        mProviderId = c.getString(1);
        mAccessToken = c.getString(2);
        mRefreshToken = c.getString(3);
        mExpiration = c.getLong(4);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("provider", mProviderId);
        v.put("accessToken", mAccessToken);
        v.put("refreshToken", mRefreshToken);
        v.put("expiration", mExpiration);
        return v;
    }
}
