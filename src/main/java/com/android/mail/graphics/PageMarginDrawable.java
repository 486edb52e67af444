/*
 * Draws a page margin that fills its whole bounds with one color and draws an optional divider
 * inset inside them. The divider's bounds follow this drawable's bounds through onBoundsChange, so
 * the two stay aligned when the margin is resized.
 */
package com.android.mail.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The margin between pages of a pager: a background color with a divider drawn inside the
 * given insets.
 */
public class PageMarginDrawable extends Drawable {
    private final Drawable mDivider;
    private final Rect mInsets;
    private final Paint mPaint = new Paint();

    public PageMarginDrawable(Drawable divider, int left, int top, int right, int bottom, int fillColor) {
        mDivider = divider;
        mInsets = new Rect(left, top, right, bottom);
        mPaint.setColor(fillColor);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        if (mDivider != null) {
            // Example: bounds 0,0,16,100 with insets 4,8,4,8 give the divider 4,8,12,92.
            mDivider.setBounds(bounds.left + mInsets.left, bounds.top + mInsets.top,
                    bounds.right - mInsets.right, bounds.bottom - mInsets.bottom);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        // Width comes from the divider alone. A negative intrinsic width, which means no set size,
        // is reported as 0, and so is a missing divider.
        return mDivider == null ? 0 : Math.max(0, mDivider.getIntrinsicWidth());
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill goes first, so the divider is painted over it.
        canvas.drawRect(getBounds(), mPaint);
        if (mDivider != null) {
            mDivider.draw(canvas);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        if (mDivider != null) {
            mDivider.setAlpha(alpha);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // The color filter applies to the fill only, not to the divider.
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Always reported as translucent, whatever the fill color or alpha.
        return PixelFormat.TRANSLUCENT;
    }
}
