package com.calvovik.android.carousel;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Custom view pager to force wrap content height
 */

public class CarouselViewPager extends ViewPager {
    private int mPageSidePadding = 0;

    public CarouselViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // WRAP_CONTENT height does not work for view pager so I force a WRAP_CONTENT like behavior
        try {
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            // Only AT_MOST (wrap content) is resized; EXACTLY and UNSPECIFIED heights pass through
            // unchanged.
            boolean shouldSetHeight = (mode == MeasureSpec.AT_MOST);

            if (shouldSetHeight) {
                int height = 0;
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View view = getChildAt(i);
                    if (view != null) {
                        // Set the padding to simulate the page offset
                        view.setPadding(mPageSidePadding, 0, mPageSidePadding, 0);
                        // Measure with the same width spec and an unconstrained height
                        view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        // The pager takes the tallest child, so shorter pages get blank space
                        // below their content.
                        height = Math.max(view.getMeasuredHeight(), height);
                    }
                }
                // Set the height measure spec to be the greatest height of the children views
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        } catch (Exception e) {
            // On failure the original height spec is kept and measuring still completes.
            Log.e("CarouselViewPager", "Error setting the view pager height", e);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Updates the view
     */
    public void resetHeight() {
        // Triggers onMeasure again so the height follows the pages now attached.
        requestLayout();
    }

    /**
     * Sets the page side padding
     * @param pageSidePadding padding applied to the left and right of each page
     */
    public void setPageSidePadding(int pageSidePadding) {
        mPageSidePadding = pageSidePadding;
    }
}
