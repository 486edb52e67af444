/*
 * Lets the resolver learn the decode size a drawable wants and hand it the photo, or null, once
 * decoded.
 */
package com.android.mail.bitmap;

import com.android.bitmap.RequestKey;
import com.android.bitmap.ReusableBitmap;

/** A drawable that shows a contact photo the resolver decodes for it. */
public interface ContactDrawableInterface {
    int getDecodeWidth();

    int getDecodeHeight();

    /** The photo of the request, or null when the contact has none. */
    void onDecodeComplete(RequestKey key, ReusableBitmap result);
}
