/*
 * Stores one server connection for an account and its link to a Credential row. mFlags keeps SSL,
 * TLS, trust-all, login and OAuth bits; setLogin() and setConnection() each change only their own
 * bits. save() inserts an unsaved credential first and copies its id into credentialKey, and
 * getCredential() loads the credential lazily by that key and caches it.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** A server an account talks to (protocol, address, port, login) and its OAuth credential. */
public final class HostAuth extends EmailContent {
    public static final String TABLE_NAME = "HostAuth";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/hostauth");
    /**
     * Bits combined in mFlags, e.g. FLAG_SSL | FLAG_AUTHENTICATE is 5.
     */
    public static final int FLAG_NONE = 0;
    public static final int FLAG_SSL = 1;
    public static final int FLAG_TLS = 2;
    public static final int FLAG_AUTHENTICATE = 4;
    public static final int FLAG_TRUST_ALL = 8;
    public static final int FLAG_OAUTH = 16;

    public static final String[] CONTENT_PROJECTION = {RECORD_ID, "protocol", "address", "port",
            "flags", "login", "password", "domain", "certAlias", "credentialKey"};

    public String mProtocol;
    public String mAddress;
    public int mPort;
    public int mFlags;
    public String mLogin;
    public String mPassword;
    public String mDomain;
    public String mClientCertAlias;
    /**
     * -1 means no credential row; getCredential() only queries when this is 0 or more.
     */
    public long mCredentialKey = -1;
    public transient Credential mCredential;

    public HostAuth() {
        mBaseUri = CONTENT_URI;
        // -1 until a port is set through setConnection() or restore().
        mPort = -1;
    }

    public static HostAuth restoreHostAuthWithId(Context context, long id) {
        return restoreContentWithId(context, HostAuth.class, CONTENT_URI, CONTENT_PROJECTION, id);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mProtocol = c.getString(1);
        mAddress = c.getString(2);
        mPort = c.getInt(3);
        mFlags = c.getInt(4);
        mLogin = c.getString(5);
        mPassword = c.getString(6);
        mDomain = c.getString(7);
        mClientCertAlias = c.getString(8);
        mCredentialKey = c.getLong(9);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        v.put("protocol", mProtocol);
        v.put("address", mAddress);
        v.put("port", mPort);
        v.put("flags", mFlags);
        v.put("login", mLogin);
        v.put("password", mPassword);
        v.put("domain", mDomain);
        v.put("certAlias", mClientCertAlias);
        v.put("credentialKey", mCredentialKey);
        return v;
    }

    /** Saves the credential first so that this row can refer to it. */
    @Override
    public Uri save(Context context) {
        // The credential needs an id before this row is inserted, otherwise credentialKey would go
        // in as -1.
        if (mCredential != null) {
            if (!mCredential.isSaved()) {
                mCredential.save(context);
            }
            mCredentialKey = mCredential.mId;
        }
        return super.save(context);
    }

    public Credential getCredential(Context context) {
        // The credential is loaded once and cached; later calls return the cached object without
        // querying again.
        if (mCredential == null && mCredentialKey >= 0) {
            mCredential = Credential.restoreCredentialsWithId(context, mCredentialKey);
        }
        return mCredential;
    }

    /** The OAuth credential of this server; a new one marks the server as OAuth. */
    public Credential getOrCreateCredential(Context context) {
        // The OAuth bit is set even when a credential already exists, and a new Credential stays
        // unsaved until save().
        mFlags |= FLAG_OAUTH;
        if (mCredential == null) {
            getCredential(context);
            if (mCredential == null) {
                mCredential = new Credential();
            }
        }
        return mCredential;
    }

    public void setLogin(String login, String password) {
        mLogin = login;
        mPassword = password;
        if (login == null) {
            // A null login clears the authenticate bit; the password is stored as given in both
            // cases.
            mFlags &= ~FLAG_AUTHENTICATE;
        } else {
            mFlags |= FLAG_AUTHENTICATE;
        }
    }

    /** flags: the FLAG_SSL/FLAG_TLS/FLAG_TRUST_ALL bits; other bits already set are kept. */
    public void setConnection(String protocol, String address, int port, int flags, String clientCertAlias) {
        mProtocol = protocol;
        mAddress = address;
        mPort = port;
        // The three connection bits are cleared and then set from flags, e.g. old flags 4|1 with
        // new flags 2 give 6; bits in flags outside these three are ignored.
        mFlags &= ~(FLAG_SSL | FLAG_TLS | FLAG_TRUST_ALL);
        mFlags |= flags & (FLAG_SSL | FLAG_TLS | FLAG_TRUST_ALL);
        mClientCertAlias = clientCertAlias;
    }

    public boolean shouldUseSsl() {
        return (mFlags & FLAG_SSL) != 0;
    }
}
