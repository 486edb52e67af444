/*
 * Lays out visible children left to right in rows, moving a child to a new row when it would cross
 * the right padding. The gap after each child and the gap between rows come from styled attributes
 * read once in init. onMeasure and onLayout run the same wrapping walk: measuring sizes the
 * children and sums the row heights, and layout places each child at its measured size. Layout
 * therefore relies on a prior measure pass.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FlowLayout extends ViewGroup {
    /**
     * Pixels added after every child on a row, the last one included; stays 0 when the attribute
     * is absent.
     */
    private int mPaddingHorizontal;
    private int mPaddingVertical;

    public FlowLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public FlowLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        init(context, attributeSet);
    }

    private void init(final Context context, final AttributeSet attributeSet) {
        // With no attribute set both gaps stay 0.
        if (attributeSet != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.FlowLayout, 0, 0);
            try {
                mPaddingHorizontal = a.getDimensionPixelSize(
                    R.styleable.FlowLayout_item_padding_horizontal,
                    0);
                mPaddingVertical = a.getDimensionPixelSize(
                    R.styleable.FlowLayout_item_padding_vertical,
                    0);
            } finally {
                // Recycling in finally returns the TypedArray even if a lookup throws.
                a.recycle();
            }
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int height = 0;

        int lineHeight = 0, xpos = getPaddingLeft(), ypos = getPaddingTop();

        // Width used for wrapping and also reported as the measured width: a fixed 100 px when the
        // parent leaves width unspecified, otherwise the spec size for both EXACTLY and AT_MOST.
        int myWidthSpec = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
            ? 100 : MeasureSpec.getSize(widthMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // GONE children take no space and add no gap.
            if (child.getVisibility() == GONE) {
                continue;
            }

            // Each child is measured against this layout's own specs with nothing marked as used,
            // so any one child may take the full width.
            child.measure(
                getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();

            // Wraps only when the row already holds a child, so an oversized child sits alone on
            // its row instead of wrapping forever. Example with padding 0, width 100 and gap 8: a
            // 60 px child leaves xpos at 68, and a 40 px child then needs 108 > 100, so it wraps.
            if (xpos > getPaddingLeft() && xpos + childw + getPaddingRight() > myWidthSpec) {
                xpos = getPaddingLeft();
                ypos += lineHeight + mPaddingVertical;
                // The closed row keeps its own height; the new row starts with this child's.
                lineHeight = 0;
            }
            lineHeight = Math.max(childh, lineHeight);

            xpos += childw + mPaddingHorizontal;
        }
        // Top of the last row plus its tallest child plus bottom padding; with no visible children
        // this is just top plus bottom padding.
        height += ypos + lineHeight + getPaddingBottom();

        // resolveSize gives the spec size for EXACTLY and the smaller value for AT_MOST.
        setMeasuredDimension(myWidthSpec, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // Wraps against the real width, so the rows match onMeasure's only when r - l equals the
        // width measured there.
        int myWidth = r - l;
        int xpos = getPaddingLeft();
        int ypos = getPaddingTop();
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }

            int childw = child.getMeasuredWidth();
            int childh = child.getMeasuredHeight();

            if (xpos > getPaddingLeft() && xpos + childw + getPaddingRight() > myWidth) {
                xpos = getPaddingLeft();
                ypos += lineHeight + mPaddingVertical;
                lineHeight = 0;
            }
            lineHeight = Math.max(childh, lineHeight);

            // Children are top-aligned within their row.
            child.layout(xpos, ypos, xpos + childw, ypos + childh);
            xpos += childw + mPaddingHorizontal;
        }
    }
}
