/*
 * Stand-in for AnalyticsPublisherService of the Salesforce Mobile SDK's analytics library (not
 * served; the maker's SDK is not used): starts publishing the stored events of every user's
 * analytics manager, on a background thread.
 */
package com.salesforce.androidsdk.analytics;

import android.content.Context;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AnalyticsPublisherService {

    private static final Executor PUBLISHER = Executors.newSingleThreadExecutor();

    /**
     * The context argument is not used; every call queues one pass over all managers on a single
     * shared background thread.
     */
    public static void startActionPublish(Context context) {
        PUBLISHER.execute(new Runnable() {
            @Override
            public void run() {
                for (SalesforceAnalyticsManager manager : SalesforceAnalyticsManager.getInstances()) {
                    manager.publishAllEvents();
                }
            }
        });
    }
}
