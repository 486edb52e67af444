/*
 * Holds a contact's URI together with either legacy photo data (raw bytes or a bitmap) or a
 * display name and photo URL. The constructors fill one pair of fields and leave the other pair
 * null.
 */
package com.android.mail;

import android.graphics.Bitmap;
import android.net.Uri;

public class ContactInfo {
    public final Uri contactUri;

    @Deprecated
    public final byte[] photoBytes;
    @Deprecated
    public final Bitmap photo;

    public final String name;
    public final String photoUrl;

    @Deprecated
    public ContactInfo(Uri contactUri) {
        // The cast to byte[] selects the protected three-argument constructor over the (Uri,
        // String, String) one, since a bare null would be ambiguous.
        this(contactUri, (byte[]) null, null);
    }

    @Deprecated
    public ContactInfo(Uri contactUri, byte[] photo) {
        this(contactUri, photo, null);
    }

    @Deprecated
    public ContactInfo(Uri contactUri, Bitmap photo) {
        this(contactUri, null, photo);
    }

    @Deprecated
    protected ContactInfo(Uri contactUri, byte[] photoBytes, Bitmap photo) {
        this.contactUri = contactUri;
        this.photoBytes = photoBytes;
        this.photo = photo;
        this.name = null;
        this.photoUrl = null;
    }

    public ContactInfo(Uri contactUri, String name, String photoUrl) {
        this.contactUri = contactUri;
        this.name = name;
        this.photoUrl = photoUrl;
        this.photo = null;
        this.photoBytes = null;
    }

    @Override
    public String toString() {
        // Only the photo is shown. When it is null, photoBytes is printed instead, which gives the
        // array's identity string rather than its contents, or null when both are absent.
        return "{photo=" + (photo != null ? photo : photoBytes) + "}";
    }
}
