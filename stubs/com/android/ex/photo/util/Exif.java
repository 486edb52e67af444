// Stand-in for Exif of the AOSP photo viewer library (frameworks/ex, com.android.ex.photo), which no
// registry serves: only the member the app calls, written from its callers.
package com.android.ex.photo.util;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the orientation an image's EXIF data gives.
 */
public final class Exif {
    private Exif() {
    }

    /**
     * @param byteSize the size of the stream, or -1 when unknown
     * @return the clockwise rotation in degrees (0, 90, 180 or 270); 0 without EXIF data
     */
    public static int getOrientation(InputStream inputStream, long byteSize) {
        if (inputStream == null) {
            return 0;
        }
        try {
            final ExifInterface exif = new ExifInterface(inputStream);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }
}
