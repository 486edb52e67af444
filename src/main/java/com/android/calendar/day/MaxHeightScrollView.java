/*
 * A ScrollView whose height is capped by an optional layout attribute. A missing attribute, or a
 * null attribute set, leaves the cap at -1, which means no limit.
 */
package com.android.calendar.day;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.calvovik.android.R;

public class MaxHeightScrollView extends ScrollView {

    private int mMaxHeight;

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightScrollView);
            try {
                // Index 0 is the first attribute in the styleable, and -1 is used when it is
                // absent.
                mMaxHeight = a.getDimensionPixelSize(0, -1);
            } finally {
                a.recycle();
            }
        } else {
            mMaxHeight = -1;
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (mMaxHeight != -1) {
            // Replaces the parent's height spec entirely, so up to mMaxHeight is offered whatever
            // the parent allowed.
            heightSpec = MeasureSpec.makeMeasureSpec(mMaxHeight, MeasureSpec.AT_MOST);
        }
        // Let super set the measured dimensions
        super.onMeasure(widthSpec, heightSpec);
    }
}
