/*
 * ContactInfo that also carries a CRM id, which only the four-argument constructor sets.
 */
package com.android.mail;

import android.graphics.Bitmap;
import android.net.Uri;

public class RIQContactInfo extends ContactInfo {

    private String mCrmId;

    public RIQContactInfo(Uri personUri) {
        // The casts select the superclass constructor that takes photo bytes and a bitmap; both
        // start null and mCrmId stays null.
        super(personUri, (byte[]) null, (Bitmap) null);
    }

    public RIQContactInfo(Uri personUri, String crmId, String displayName, String email) {
        super(personUri, displayName, email);
        mCrmId = crmId;
    }

    public String getCrmId() {
        return mCrmId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{photo=");
        // Prints the bitmap if one is set, otherwise the raw byte array.
        builder.append(photo == null ? photoBytes : photo);
        builder.append(", riqid=");
        builder.append(mCrmId);
        builder.append("}");
        return builder.toString();
    }
}
