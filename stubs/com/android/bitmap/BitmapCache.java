// Stand-in for AOSP frameworks/opt/bitmap (com.android.bitmap), served by no registry: decoded
// bitmaps by request key (null values remember requests that have no image).
package com.android.bitmap;

public interface BitmapCache {
    /** The cached bitmap (its reference count raised when incrementRefCount), or null. */
    ReusableBitmap get(RequestKey key, boolean incrementRefCount);

    ReusableBitmap put(RequestKey key, ReusableBitmap value);

    /** Whether the key is cached, with or without a bitmap. */
    boolean containsKey(RequestKey key);
}
