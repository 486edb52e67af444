// Stand-in for AOSP frameworks/opt/bitmap (com.android.bitmap), served by no registry: a bitmap
// with a reference count and the logical size it is shown at.
package com.android.bitmap;

import android.graphics.Bitmap;

public class ReusableBitmap {
    public final Bitmap bmp;
    private int mWidth;
    private int mHeight;
    private int mRefCount;

    public ReusableBitmap(Bitmap bitmap) {
        bmp = bitmap;
        mWidth = bitmap == null ? 0 : bitmap.getWidth();
        mHeight = bitmap == null ? 0 : bitmap.getHeight();
    }

    public void setLogicalWidth(int w) {
        mWidth = w;
    }

    public void setLogicalHeight(int h) {
        mHeight = h;
    }

    public int getLogicalWidth() {
        return mWidth;
    }

    public int getLogicalHeight() {
        return mHeight;
    }

    public int getByteCount() {
        return bmp == null ? 0 : bmp.getByteCount();
    }

    public synchronized void acquireReference() {
        mRefCount++;
    }

    public synchronized void releaseReference() {
        if (mRefCount == 0) {
            throw new IllegalStateException("Released a bitmap nobody holds");
        }
        mRefCount--;
    }

    public synchronized int getRefCount() {
        return mRefCount;
    }
}
