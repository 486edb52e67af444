/*
 * A ScrollView that opens and closes by animating its own height through AnimUtil, with mExpanded
 * deciding which way the next toggle goes. The flag flips as soon as an animation starts, not when
 * it ends, so a toggle during an animation reverses its direction.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A scroll view that opens down to a set height and closes to nothing. Subclasses hear about
 * the close in onClosed.
 */
public class CollapsibleScrollView extends ScrollView {
    private static final long DURATION = 200L;

    private int mExpandedHeight;
    private boolean mExpanded;

    public CollapsibleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // A view inflated as VISIBLE counts as open, so its first toggle collapses it.
        mExpanded = getVisibility() == View.VISIBLE;
    }

    /**
     * The height the view opens to; taken at the next expand().
     */
    public void setExpandedHeight(int height) {
        mExpandedHeight = height;
    }


    public void expand() {
        mExpanded = true;
        // Opens from 0 to mExpandedHeight and keeps that fixed height; mExpandedHeight is 0 until
        // it is set.
        AnimUtil.verticalExpand(this, DURATION, 0, mExpandedHeight, null);
    }

    private void collapse() {
        mExpanded = false;
        // onClosed runs from the end callback, after the last frame has already set the view GONE.
        AnimUtil.verticalCollapse(this, DURATION, new Runnable() {
            @Override
            public void run() {
                onClosed();
            }
        });
    }

    /**
     * Opens a closed view and closes an open one.
     *
     * @return true if the view is now open
     */
    public boolean toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
        return mExpanded;
    }

    /**
     * Called when a collapse has finished.
     */
    protected void onClosed() {
    }
}
