/*
 * Maps one account row to fields and back for the content provider, and carries it between
 * processes as a Parcelable. restore reads cursor columns by position in CONTENT_PROJECTION order,
 * and toContentValues writes them by name. writeToParcel and CREATOR must keep the same field
 * order. The receive and send HostAuth objects are loaded lazily by key, and save writes them
 * before the account so the stored keys point at real rows. The transient HostAuth and Policy
 * references travel neither in the parcel nor in the content values.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/** A mail account row; its receive and send servers are HostAuth rows. */
public final class Account extends EmailContent implements Parcelable {
    public static final String TABLE_NAME = "Account";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/account");
    public static final long NO_ACCOUNT = -1L;
    /**
     * A bit within mFlags; test it with (mFlags & FLAGS_SECURITY_HOLD) != 0.
     */
    public static final int FLAGS_SECURITY_HOLD = 1 << 5;
    /**
     * Special sync interval values. The constructor's default of -1 equals CHECK_INTERVAL_NEVER.
     */
    public static final int CHECK_INTERVAL_NEVER = -1;
    public static final int CHECK_INTERVAL_PUSH = -2;

    /**
     * The order here is the index order restore reads. A new column must be added at the same
     * position here and in restore.
     */
    public static final String[] CONTENT_PROJECTION = {RECORD_ID, "displayName", "emailAddress",
            "syncKey", "syncLookback", "syncInterval", "hostAuthKeyRecv", "hostAuthKeySend",
            "flags", "senderName", "ringtoneUri", "protocolVersion", "securitySyncKey",
            "signature", "policyKey", "pingDuration", "maxAttachmentSize"};

    public String mDisplayName;
    public String mEmailAddress;
    public String mSyncKey;
    public int mSyncLookback;
    public int mSyncInterval;
    public long mHostAuthKeyRecv;
    public long mHostAuthKeySend;
    public int mFlags;
    public String mSenderName;
    public String mRingtoneUri;
    public String mProtocolVersion;
    public String mSecuritySyncKey;
    public String mSignature;
    public long mPolicyKey;
    public long mPingDuration;
    public long mMaxAttachmentSize;

    /**
     * Cached objects filled by the getOrCreate methods or by the caller. They reach the database
     * only through save, as separate rows.
     */
    public transient HostAuth mHostAuthRecv;
    public transient HostAuth mHostAuthSend;
    public transient Policy mPolicy;

    public Account() {
        // mBaseUri tells the base save which table to write, and both sync settings start at -1.
        mBaseUri = CONTENT_URI;
        mSyncInterval = -1;
        mSyncLookback = -1;
    }

    public static Account restoreAccountWithId(Context context, long id) {
        return restoreAccountWithId(context, id, null);
    }

    public static Account restoreAccountWithId(Context context, long id, ContentObserver observer) {
        return restoreContentWithId(context, Account.class, CONTENT_URI, CONTENT_PROJECTION, id, observer);
    }

    public static Account restoreAccountWithAddress(Context context, String emailAddress) {
        return restoreAccountWithAddress(context, emailAddress, null);
    }

    public static Account restoreAccountWithAddress(Context context, String emailAddress,
            ContentObserver observer) {
        // Reads only the id of the first row whose address matches exactly, then restores the full
        // row by that id. No match or a null cursor gives null, and try-with-resources closes the
        // cursor.
        long id = NO_ACCOUNT;
        try (Cursor c = context.getContentResolver().query(CONTENT_URI, ID_PROJECTION,
                "emailAddress=?", new String[]{emailAddress}, null)) {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        return id == NO_ACCOUNT ? null : restoreAccountWithId(context, id, observer);
    }

    /** The account that holds the message, or null. */
    public static Account getAccountForMessageId(Context context, long messageId) {
        // Takes two lookups: the message row for its account key, then the account. A missing
        // message gives null without the second query.
        Message message = Message.restoreMessageWithId(context, messageId);
        return message == null ? null : restoreAccountWithId(context, message.mAccountKey);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        // Indexes 0 to 16 follow CONTENT_PROJECTION exactly; any reordering there breaks every
        // read.
        mId = c.getLong(0);
        mDisplayName = c.getString(1);
        mEmailAddress = c.getString(2);
        mSyncKey = c.getString(3);
        mSyncLookback = c.getInt(4);
        mSyncInterval = c.getInt(5);
        mHostAuthKeyRecv = c.getLong(6);
        mHostAuthKeySend = c.getLong(7);
        mFlags = c.getInt(8);
        mSenderName = c.getString(9);
        mRingtoneUri = c.getString(10);
        mProtocolVersion = c.getString(11);
        mSecuritySyncKey = c.getString(12);
        mSignature = c.getString(13);
        mPolicyKey = c.getLong(14);
        mPingDuration = c.getLong(15);
        mMaxAttachmentSize = c.getLong(16);
    }

    @Override
    public ContentValues toContentValues() {
        // The id is not put, so inserts and updates never write the record id column. The column
        // names must match CONTENT_PROJECTION.
        ContentValues v = new ContentValues();
        v.put("displayName", mDisplayName);
        v.put("emailAddress", mEmailAddress);
        v.put("syncKey", mSyncKey);
        v.put("syncLookback", mSyncLookback);
        v.put("syncInterval", mSyncInterval);
        v.put("hostAuthKeyRecv", mHostAuthKeyRecv);
        v.put("hostAuthKeySend", mHostAuthKeySend);
        v.put("flags", mFlags);
        v.put("senderName", mSenderName);
        v.put("ringtoneUri", mRingtoneUri);
        v.put("protocolVersion", mProtocolVersion);
        v.put("securitySyncKey", mSecuritySyncKey);
        v.put("signature", mSignature);
        v.put("policyKey", mPolicyKey);
        v.put("pingDuration", mPingDuration);
        v.put("maxAttachmentSize", mMaxAttachmentSize);
        return v;
    }

    /** Saves the host auths (and their credentials) first, so the account row refers to them. */
    @Override
    public Uri save(Context context) {
        // A HostAuth that has never been saved is saved first, so its mId is a real row id before
        // it is copied into the key. Without this step the account row would not refer to the
        // attached objects.
        if (mHostAuthRecv != null) {
            if (!mHostAuthRecv.isSaved()) {
                mHostAuthRecv.save(context);
            }
            mHostAuthKeyRecv = mHostAuthRecv.mId;
        }
        if (mHostAuthSend != null) {
            if (!mHostAuthSend.isSaved()) {
                mHostAuthSend.save(context);
            }
            mHostAuthKeySend = mHostAuthSend.mId;
        }
        // The base class then inserts or updates the account row from toContentValues.
        return super.save(context);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match createFromParcel field for field: a long, three strings, two ints, two longs,
        // an int, five strings and three longs.
        dest.writeLong(mId);
        dest.writeString(mDisplayName);
        dest.writeString(mEmailAddress);
        dest.writeString(mSyncKey);
        dest.writeInt(mSyncLookback);
        dest.writeInt(mSyncInterval);
        dest.writeLong(mHostAuthKeyRecv);
        dest.writeLong(mHostAuthKeySend);
        dest.writeInt(mFlags);
        dest.writeString(mSenderName);
        dest.writeString(mRingtoneUri);
        dest.writeString(mProtocolVersion);
        dest.writeString(mSecuritySyncKey);
        dest.writeString(mSignature);
        dest.writeLong(mPolicyKey);
        dest.writeLong(mPingDuration);
        dest.writeLong(mMaxAttachmentSize);
    }

    public static final Parcelable.Creator<Account> CREATOR = new Parcelable.Creator<Account>() {
        @Override
        public Account createFromParcel(Parcel in) {
            // Starting from the constructor sets mBaseUri. Host auths and policy are not carried,
            // so they must be loaded again after unparceling.
            Account account = new Account();
            account.mId = in.readLong();
            account.mDisplayName = in.readString();
            account.mEmailAddress = in.readString();
            account.mSyncKey = in.readString();
            account.mSyncLookback = in.readInt();
            account.mSyncInterval = in.readInt();
            account.mHostAuthKeyRecv = in.readLong();
            account.mHostAuthKeySend = in.readLong();
            account.mFlags = in.readInt();
            account.mSenderName = in.readString();
            account.mRingtoneUri = in.readString();
            account.mProtocolVersion = in.readString();
            account.mSecuritySyncKey = in.readString();
            account.mSignature = in.readString();
            account.mPolicyKey = in.readLong();
            account.mPingDuration = in.readLong();
            account.mMaxAttachmentSize = in.readLong();
            return account;
        }

        @Override
        public Account[] newArray(int size) {
            return new Account[size];
        }
    };

    public HostAuth getOrCreateHostAuthRecv(Context context) {
        // A key of 0 means no stored row. A zero key or a missing row yields a new unsaved
        // HostAuth, cached so later calls and save use the same object.
        if (mHostAuthRecv == null) {
            mHostAuthRecv = mHostAuthKeyRecv != 0 ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeyRecv) : null;
            if (mHostAuthRecv == null) {
                mHostAuthRecv = new HostAuth();
            }
        }
        return mHostAuthRecv;
    }

    public HostAuth getOrCreateHostAuthSend(Context context) {
        // Same rules as the receive side, using the send key.
        if (mHostAuthSend == null) {
            mHostAuthSend = mHostAuthKeySend != 0 ? HostAuth.restoreHostAuthWithId(context, mHostAuthKeySend) : null;
            if (mHostAuthSend == null) {
                mHostAuthSend = new HostAuth();
            }
        }
        return mHostAuthSend;
    }

    /** The receive protocol ("gmail_api", "office_api", "eas", …), or null without a server. */
    public String getProtocol(Context context) {
        // May load the receive HostAuth from the database and cache it as a side effect.
        HostAuth hostAuth = getOrCreateHostAuthRecv(context);
        return hostAuth.mProtocol;
    }

    /** The system account of this mail account, of the given account manager type. */
    public android.accounts.Account getAccountManagerAccount(String accountType) {
        // The system account is keyed by the email address, so changing the address gives a
        // different system account.
        return new android.accounts.Account(mEmailAddress, accountType);
    }

    public long getId() {
        return mId;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getSenderName() {
        return mSenderName;
    }

    public void setSenderName(String senderName) {
        mSenderName = senderName;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    public int getSyncInterval() {
        return mSyncInterval;
    }

    public void setSyncInterval(int minutes) {
        mSyncInterval = minutes;
    }

    public int getSyncLookback() {
        return mSyncLookback;
    }

    public void setSyncLookback(int value) {
        mSyncLookback = value;
    }

    /**
     * The int seconds are widened into the long field.
     */
    public void setPingDuration(int seconds) {
        mPingDuration = seconds;
    }

    public int getFlags() {
        return mFlags;
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }
}
