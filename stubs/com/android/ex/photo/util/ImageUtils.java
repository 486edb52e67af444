// Stand-in for ImageUtils of the AOSP photo viewer library (frameworks/ex, com.android.ex.photo), which no
// registry serves: only the member the app calls, written from its callers.
package com.android.ex.photo.util;

/**
 * Image helpers of the photo viewer.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** Whether the MIME type is an image's, as in "image/png". */
    public static boolean isImageMimeType(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(java.util.Locale.ROOT).startsWith("image/");
    }
}
