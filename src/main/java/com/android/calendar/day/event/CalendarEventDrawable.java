/*
 * Draws a rounded-rectangle event background whose colors follow the view's pressed state. Each
 * color pair is stored with the pressed color at index 0 and the normal color at index 1, and
 * onStateChange picks the index that draw uses. Mode 0 paints a fill and an inset outline, while
 * any other mode paints a fill only. The set methods only store values, so they must run before
 * the first draw.
 */
package com.android.calendar.day.event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.calvovik.android.R;

/**
 * Special background for the DayView, with an outine and a fill color using the
 * passed in colors.
 */
public class CalendarEventDrawable extends Drawable {
    private Paint mPaint;
    private RectF mRectF;
    /**
     * Alpha already shifted into the top byte; draw adds it to each stored color value.
     */
    private int mAlpha;
    private boolean mLastPressed;
    private int mRadius;
    private int[] mBackgroundColors;
    private int[] mFillColors;
    /**
     * 0 draws fill plus outline; any other value draws fill only.
     */
    private int mMode;
    private int mStroke;

    /**
     * Corner radius and stroke width come from dimension resources; alpha starts fully opaque.
     */
    public CalendarEventDrawable(Context context) {
        super();
        mAlpha = 0xff << 24;
        mPaint = new Paint();
        mRectF = new RectF();
        mLastPressed = false;
        mRadius = context.getResources().getDimensionPixelSize(R.dimen.event_rounded_rect_corner_radius);
        mStroke = context.getResources().getDimensionPixelSize(R.dimen.padding_extra_small);
    }

    public void setBackgroundColors(int normalColor, int pressedColor) {
        mBackgroundColors = new int[2];
        mBackgroundColors[0] = pressedColor;
        mBackgroundColors[1] = normalColor;
    }

    public void setColors(int normalColor, int pressedColor) {
        mFillColors = new int[2];
        mFillColors[0] = pressedColor;
        mFillColors[1] = normalColor;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    @Override
    public void draw(Canvas canvas) {
        // Index 0 holds the pressed color and index 1 the normal one in both arrays.
        int ndx = mLastPressed ? 0 : 1;
        // The rectangle is reset from the bounds on every draw, so the inset below never builds up
        // across frames.
        mRectF.set(getBounds());
        // Mode 0 reads both arrays, so setBackgroundColors and setColors must both have been
        // called; other modes read only mFillColors.
        if (mMode == 0) {
            int mFillColor = mAlpha + mBackgroundColors[ndx];
            int mStrokeColor = mAlpha + mFillColors[ndx];
            // Fill
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mFillColor);
            canvas.drawRoundRect(mRectF, mRadius,
                    mRadius, mPaint);
            // Stroke
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mStroke);
            mPaint.setColor(mStrokeColor);
            // The stroke is centered on the path, so insetting by half its width keeps the whole
            // outline inside the bounds, e.g. a 4px stroke insets 2px per side.
            mRectF.inset(mStroke / 2f, mStroke / 2f);
            canvas.drawRoundRect(mRectF, mRadius,
                    mRadius, mPaint);
        } else {
            int mFillColor = mAlpha + mFillColors[ndx];
            // Fill
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mFillColor);
            canvas.drawRoundRect(mRectF, mRadius,
                    mRadius, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha << 24;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass state changes to onStateChange.
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean pressed = false;
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        // True is returned only when the pressed flag flips, which asks for a redraw; repeated
        // identical states return false.
        if (mLastPressed != pressed) {
            mLastPressed = pressed;
            return true;
        }
        return false;
    }
}
