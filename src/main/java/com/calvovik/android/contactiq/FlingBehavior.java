/*
 * An AppBarLayout behavior that adjusts the consumed flag before delegating to the standard fling
 * handling. For a RecyclerView target, the fling counts as consumed unless velocityY is not
 * positive and the list is already at its top. For any other target, the caller's flag passes
 * through unchanged.
 */
package com.calvovik.android.contactiq;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

public final class FlingBehavior extends AppBarLayout.Behavior {
    /**
     * No-argument constructor for creating the behavior in code; the (Context, AttributeSet) form
     * is the one used when it is declared in a layout.
     */
    public FlingBehavior() {
    }
    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout,
                                 @NonNull AppBarLayout child, @NonNull View target, float velocityX, float velocityY, boolean consumed){
        if (target instanceof RecyclerView) {
            RecyclerView recycler = (RecyclerView)target;
            // A scroll offset of 0 means the list is at its first pixel. Example: an offset of 120
            // with a negative velocityY still marks the fling consumed, so only a list already at
            // its top passes false.
            if (velocityY > 0 || recycler.computeVerticalScrollOffset() > 0) {
                consumed = true; // When scrolling up or the scroller is not at the top, do not fling the AppBarLayout.
            } else {
                consumed = false;
            }
        }
        return super.onNestedFling(coordinatorLayout, child, target, velocityX, velocityY, consumed);
    }
}
