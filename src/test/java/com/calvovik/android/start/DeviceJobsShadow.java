/*
 * Extends the JobScheduler shadow so every enqueued work item also runs. enqueue records it as
 * before and posts a step to the main looper that creates the named service. That step hands the
 * item's Intent to JobIntentService.onHandleWork on one shared background thread. Destruction of
 * the service is then posted back to the main looper.
 */
package com.calvovik.android.start;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * JobScheduler as a device runs the work a JobIntentService is given (Robolectric only keeps
 * it): the service is created on the main thread, handles each work item on a background thread,
 * one at a time, and is destroyed when done.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class DeviceJobsShadow extends ShadowJobScheduler.ShadowJobSchedulerImpl {
    /**
     * A single thread for the work of every service, so items never overlap and run in the order
     * they were submitted.
     */
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    @Implementation
    @Override
    public int enqueue(JobInfo job, JobWorkItem work) {
        // The superclass still records the job and its result is returned unchanged. Running is
        // deferred by the post, so enqueue returns before the service exists.
        int result = super.enqueue(job, work);
        String service = job.getService().getClassName();
        Intent intent = work.getIntent();
        new Handler(Looper.getMainLooper()).post(() -> run(service, intent));
        return result;
    }

    private static void run(String serviceClass, Intent intent) {
        ServiceController<? extends Service> controller;
        Method handle;
        try {
            Class<? extends Service> type = RuntimeEnvironment.getApplication().getClassLoader()
                    .loadClass(serviceClass).asSubclass(Service.class);
            controller = Robolectric.buildService(type, intent).create();
            // onHandleWork is looked up on JobIntentService itself and invoked on the created
            // service, which dispatches to the service's override, so the service class must
            // extend JobIntentService.
            handle = androidx.core.app.JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WORK.execute(() -> {
            try {
                // A failure thrown inside onHandleWork arrives wrapped, so its cause is printed.
                // Either way finally posts destroy to the main looper after every item.
                handle.invoke(controller.get(), intent);
            } catch (ReflectiveOperationException e) {
                System.err.println("Work for " + serviceClass + " failed: " + e.getCause());
            } finally {
                new Handler(Looper.getMainLooper()).post(controller::destroy);
            }
        });
    }
}
