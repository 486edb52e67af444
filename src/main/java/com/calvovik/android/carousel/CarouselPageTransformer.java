/*
 * Scales each carousel page vertically and fades its content as the page moves away from the
 * centre, serving as the ViewPager's page transformer. Position 0 is the centred page, and ±1 is
 * one full page to either side.
 */
package com.calvovik.android.carousel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * A simple PageTransformer that will fade the neighboring views in/out and optionally
 * adjust their height
 */
class CarouselPageTransformer implements ViewPager.PageTransformer {
    private float mPageYScale = 0.f;

    CarouselPageTransformer(float pageYScale) {
        mPageYScale = pageYScale;
    }

    @Override
    public void transformPage(View page, float position) {
        // With a scale of 0.2 at position 0.5, scaleY is 1 - 0.1 = 0.9 and alpha is 0.5. A scale
        // of 0, the default, leaves the height unchanged.
        float yPosition = (1 - Math.abs(mPageYScale * position));
        page.setScaleY(yPosition);
        float alpha = 1.f - Math.abs(position);

        if (page instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) page;
            View childView = parent.getChildAt(0);

            if (childView instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) childView;

                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    viewGroup.getChildAt(i).setAlpha(alpha);
                }
            } else {
                childView.setAlpha(alpha);
            }
        }
    }
}
