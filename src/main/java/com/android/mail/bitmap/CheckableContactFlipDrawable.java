/*
 * Draws either the wrapped ContactDrawable or a circle with a check mark, squeezed horizontally by
 * mProgress so that the change looks like a flip. reset jumps straight to a side, and flipTo
 * animates there. The animator's listener turns its 0-to-1 value into mProgress moving toward the
 * target side. Bounds, alpha and the color filter are passed on to the contact drawable, whose
 * invalidations are relayed through this drawable's own callback.
 */
package com.android.mail.bitmap;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A contact photo (front) that flips to a check mark (back) when its conversation is selected.
 */
public class CheckableContactFlipDrawable extends Drawable implements Drawable.Callback {
    private final ContactDrawable mContactDrawable;
    private final Paint mBackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCheckPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mAnimator;
    /** 1 shows the front, 0 the back. */
    private float mProgress = 1f;
    /**
     * The side last asked for; during a flip this is the target, not what is on screen.
     */
    private boolean mSideFront = true;

    public CheckableContactFlipDrawable(Context context, Resources res, int flipDurationMs) {
        mContactDrawable = new ContactDrawable(res);
        // Registering as the callback lets the photo's redraw and scheduling requests reach this
        // drawable's host through the three Callback methods at the end.
        mContactDrawable.setCallback(this);
        mBackPaint.setColor(0xFF757575);
        mCheckPaint.setColor(0xFFFFFFFF);
        mCheckPaint.setStyle(Paint.Style.STROKE);
        mCheckPaint.setStrokeCap(Paint.Cap.ROUND);
        // setDuration rejects negative values, so a negative duration is clamped to 0.
        mAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(0, flipDurationMs));
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (float) animation.getAnimatedValue();
                // Toward the front, progress rises with f; toward the back, it falls: flipping to
                // the back at f = 0.25 gives 0.75.
                mProgress = mSideFront ? f : 1f - f;
                invalidateSelf();
            }
        });
    }

    public ContactDrawable getContactDrawable() {
        return mContactDrawable;
    }

    /** Shows the side at once: the photo when front, else the check mark. */
    public void reset(boolean side) {
        mAnimator.cancel();
        mSideFront = side;
        mProgress = side ? 1f : 0f;
        invalidateSelf();
    }

    /** Flips (animated) to the photo when front, else to the check mark. */
    public void flipTo(boolean front) {
        // Returns early only when the side is already reached and no flip is running; otherwise
        // any running flip is cancelled and a new one starts from f = 0.
        if (mSideFront == front && !mAnimator.isRunning()) {
            return;
        }
        mSideFront = front;
        mAnimator.cancel();
        mAnimator.start();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Only the photo needs the bounds, because the check side reads getBounds() at draw time.
        mContactDrawable.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        // The flip squeezes the side shown to nothing and grows the other out of it.
        final float scale = Math.abs(mProgress * 2f - 1f);
        canvas.save();
        // Scaling about the centre keeps each side centred as it narrows; save and restore hand
        // the canvas back to the host unchanged.
        canvas.scale(scale, 1f, b.exactCenterX(), b.exactCenterY());
        // The side shown depends only on progress, so it switches at the midpoint, where scale is
        // 0 and nothing is visible.
        if (mProgress >= 0.5f) {
            mContactDrawable.draw(canvas);
        } else {
            // The check is sized from the circle's radius so it fits any bounds: for 96 by 80
            // bounds, r is 40 and the stroke is 40 / 6 ≈ 6.67.
            final float r = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, mBackPaint);
            mCheckPaint.setStrokeWidth(r / 6f);
            Path check = new Path();
            check.moveTo(b.exactCenterX() - r * 0.4f, b.exactCenterY());
            check.lineTo(b.exactCenterX() - r * 0.1f, b.exactCenterY() + r * 0.3f);
            check.lineTo(b.exactCenterX() + r * 0.45f, b.exactCenterY() - r * 0.3f);
            canvas.drawPath(check, mCheckPaint);
        }
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        mContactDrawable.setAlpha(alpha);
        mBackPaint.setAlpha(alpha);
        mCheckPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mContactDrawable.setColorFilter(cf);
        mBackPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent because the corners outside the circle, and the space left by the squeezed
        // sides, are transparent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        // Relays a redraw of the photo as a redraw of this drawable, since the host only knows
        // this one.
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}
