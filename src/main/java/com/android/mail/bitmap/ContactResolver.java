/*
 * Queues contact photo requests from drawables and defers their lookup through a main-thread
 * Handler; subclasses decide how add and remove keep requests and how run looks them up.
 */
package com.android.mail.bitmap;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;

import com.android.bitmap.BitmapCache;

/**
 * Collects contact photo requests and looks them up in batches: a batch runs a short moment
 * after the last request came in (notifyBatchReady).
 */
public abstract class ContactResolver implements Runnable {
    private static final long BATCH_DELAY_MS = 100;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected ContactResolver(ContentResolver resolver, BitmapCache cache) {
    }

    public abstract void add(ContactRequest request, ContactDrawableInterface destination);

    public abstract void remove(ContactRequest request, ContactDrawableInterface destination);

    /** Runs the batch after the batch delay (once, however often this is called). */
    public void notifyBatchReady() {
        // Removing any posted run first means a burst of calls leaves one run, 100 ms after the
        // last call.
        mHandler.removeCallbacks(this);
        mHandler.postDelayed(this, BATCH_DELAY_MS);
    }
}
