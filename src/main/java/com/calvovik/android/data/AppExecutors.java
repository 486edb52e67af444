/*
 * Creates the process-wide set of executors on first use and returns the same instance afterwards.
 * Disk work runs on one thread, so disk tasks run one after another in submission order. Network
 * work shares three threads and may overlap. Main-thread work is posted to a Handler on the main
 * looper.
 */
package com.calvovik.android.data;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's {@link RIQExecutors}: one thread for disk work, a small pool for network work and the
 * main thread's handler. One instance per process.
 */
public class AppExecutors extends RIQExecutors<Object> {
    private static final int NETWORK_THREADS = 3;

    private static AppExecutors sInstance;

    private final ExecutorService mDiskIO;
    private final ExecutorService mNetworkIO;
    private final Handler mMainThreadHandler;

    /**
     * Package-private, so code in this package can pass its own executors, while getInstance
     * builds the process-wide ones.
     */
    AppExecutors(ExecutorService diskIO, ExecutorService networkIO, Handler mainThreadHandler) {
        mDiskIO = diskIO;
        mNetworkIO = networkIO;
        mMainThreadHandler = mainThreadHandler;
    }

    /**
     * synchronized so that two threads calling at once cannot create two instances with two sets
     * of threads.
     */
    public static synchronized AppExecutors getInstance() {
        if (sInstance == null) {
            sInstance = new AppExecutors(Executors.newSingleThreadExecutor(),
                    Executors.newFixedThreadPool(NETWORK_THREADS),
                    new Handler(Looper.getMainLooper()));
        }
        return sInstance;
    }

    @Override
    public ExecutorService diskIO() {
        return mDiskIO;
    }

    @Override
    public ExecutorService networkIO() {
        return mNetworkIO;
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        mMainThreadHandler.post(runnable);
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        mDiskIO.execute(runnable);
    }

    @Override
    public void executeOnNetworkIO(Runnable runnable) {
        mNetworkIO.execute(runnable);
    }

    @Override
    public Future<Object> submitOnNetworkIO(Runnable runnable) {
        // The Future yields null on success. It only tells whether the runnable finished, threw or
        // was cancelled.
        return mNetworkIO.submit(runnable, null);
    }
}
