/*
 * Declares a single sync operation for whatever drives feed status.
 */
package com.calvovik.android.crm.feed;

public interface FeedStatusController {
    void sync();
}
