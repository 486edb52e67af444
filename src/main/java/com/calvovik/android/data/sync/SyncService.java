/*
 * Bound service that hands out the binder of a single SyncAdapter kept in a static field, shared
 * by every instance of the service in the process.
 */
package com.calvovik.android.data.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the system the {@link SyncAdapter} of the contacts provider. One adapter per process.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    private static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes the null check and the creation one step, so at most one adapter is
        // built. It gets the application context rather than the service itself.
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
