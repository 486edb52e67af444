// Stand-in for AOSP frameworks/opt/bitmap (com.android.bitmap), served by no registry: an LRU
// cache of decoded bitmaps bounded by their byte size.
package com.android.bitmap;

import android.util.LruCache;

import java.util.HashSet;
import java.util.Set;

public class UnrefedBitmapCache implements BitmapCache {
    private final LruCache<RequestKey, ReusableBitmap> mCache;
    /** Keys known to have no bitmap. */
    private final Set<RequestKey> mNoBitmap = new HashSet<>();
    private final int mMaxNoBitmap;

    /**
     * @param targetSizeBytes the bytes of bitmaps kept
     * @param nonPooledFraction unused: this cache keeps no pool of bitmaps for reuse
     * @param unrefedCacheSize how many keys without a bitmap are remembered
     */
    public UnrefedBitmapCache(int targetSizeBytes, float nonPooledFraction, int unrefedCacheSize) {
        mCache = new LruCache<RequestKey, ReusableBitmap>(Math.max(1, targetSizeBytes)) {
            @Override
            protected int sizeOf(RequestKey key, ReusableBitmap value) {
                return Math.max(1, value.getByteCount());
            }
        };
        mMaxNoBitmap = unrefedCacheSize;
    }

    @Override
    public synchronized ReusableBitmap get(RequestKey key, boolean incrementRefCount) {
        ReusableBitmap b = mCache.get(key);
        if (b != null && incrementRefCount) {
            b.acquireReference();
        }
        return b;
    }

    @Override
    public synchronized ReusableBitmap put(RequestKey key, ReusableBitmap value) {
        if (value == null) {
            if (mNoBitmap.size() >= mMaxNoBitmap) {
                mNoBitmap.clear();
            }
            mNoBitmap.add(key);
            return mCache.remove(key);
        }
        mNoBitmap.remove(key);
        return mCache.put(key, value);
    }

    @Override
    public synchronized boolean containsKey(RequestKey key) {
        return mNoBitmap.contains(key) || mCache.get(key) != null;
    }
}
