/*
 * A React view group that, after each layout pass, turns off child clipping on its parent so this
 * view can draw beyond its own bounds.
 */
package com.salesforce.chatter.reactnative;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import com.facebook.react.views.view.ReactViewGroup;

class InboxViewOverflowLayout extends ReactViewGroup {
    private static final String TAG = "InboxViewOverflowLayout";

    public InboxViewOverflowLayout(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // With no parent, or a parent that is not a ViewGroup, the exception is logged as a
        // warning and layout still completes.
        try {
            ViewGroup parent = (ViewGroup)getParent();
            parent.setClipChildren(false);
        } catch (Exception e) {
            Log.w(TAG, "Error enabling overflow", e);
        }
    }
}
