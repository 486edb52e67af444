/*
 * Holds one account security policy row and converts it to and from the provider. restore fills
 * the fields from a cursor laid out as CONTENT_PROJECTION, and toContentValues writes them back
 * under the same column names. The restorePolicyWithId overloads hand this class, its URI, the
 * projection and the id to the shared restoreContentWithId loader.
 */
package com.android.emailcommon.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

/** The security policy a server sets for an account. */
public final class Policy extends EmailContent {
    public static final String TABLE_NAME = "Policy";
    public static final Uri CONTENT_URI = Uri.parse(EmailContent.CONTENT_URI + "/policy");
    public static final String[] CONTENT_PROJECTION = {RECORD_ID, "maxEmailLookback",
            "maxCalendarLookback", "requireEncryption", "maxAttachmentSize", "dontAllowAttachments"};

    public int mMaxEmailLookback;
    public int mMaxCalendarLookback;
    public boolean mRequireEncryption;
    public int mMaxAttachmentSize;
    public boolean mDontAllowAttachments;

    public Policy() {
        // mBaseUri is set here and again in restore, so an instance built either way points at the
        // policy table.
        mBaseUri = CONTENT_URI;
    }

    public static Policy restorePolicyWithId(Context context, long id) {
        // No observer is registered on this path.
        return restorePolicyWithId(context, id, null);
    }

    public static Policy restorePolicyWithId(Context context, long id, ContentObserver observer) {
        return restoreContentWithId(context, Policy.class, CONTENT_URI, CONTENT_PROJECTION, id, observer);
    }

    @Override
    public void restore(Cursor c) {
        mBaseUri = CONTENT_URI;
        mId = c.getLong(0);
        mMaxEmailLookback = c.getInt(1);
        mMaxCalendarLookback = c.getInt(2);
        mRequireEncryption = c.getInt(3) != 0;
        mMaxAttachmentSize = c.getInt(4);
        mDontAllowAttachments = c.getInt(5) != 0;
    }

    @Override
    public ContentValues toContentValues() {
        // The row id is not included, and the booleans are put as Boolean values.
        ContentValues v = new ContentValues();
        v.put("maxEmailLookback", mMaxEmailLookback);
        v.put("maxCalendarLookback", mMaxCalendarLookback);
        v.put("requireEncryption", mRequireEncryption);
        v.put("maxAttachmentSize", mMaxAttachmentSize);
        v.put("dontAllowAttachments", mDontAllowAttachments);
        return v;
    }
}
