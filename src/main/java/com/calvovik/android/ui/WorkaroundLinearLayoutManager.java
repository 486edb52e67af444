/*
 * A vertical LinearLayoutManager whose two accessibility-event initializers call the superclass
 * and catch a NullPointerException by logging it under the "LinearLayoutManager" tag and returning
 * normally. The event keeps whatever the superclass filled in before the throw. Exceptions of any
 * other type still propagate.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class WorkaroundLinearLayoutManager extends LinearLayoutManager {

    /**
     * Creates a vertical LinearLayoutManager
     *
     * @param context Current context, will be used to access resources.
     */
    public WorkaroundLinearLayoutManager(Context context) {
        super(context);
    }

    // Logs and swallows NullPointerExceptions thrown by the superclass
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        try {
            super.onInitializeAccessibilityEvent(event);
        } catch (NullPointerException ex) {
            Log.e("LinearLayoutManager", "NullPointerException in onInitializeAccessibilityEvent(" + event + ")", ex);
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(RecyclerView.Recycler recycler,
                                               RecyclerView.State state,
                                               AccessibilityEvent event) {
        // The same guard for the variant that also receives recycler and state; both are added to
        // the log message alongside the event.
        try {
            super.onInitializeAccessibilityEvent(recycler, state, event);
        } catch (NullPointerException ex) {
            Log.e("LinearLayoutManager", "NullPointerException in onInitializeAccessibilityEvent(" + recycler + ", " + state + ", " + event + ")", ex);
        }
    }
}
