/*
 * Paints a bitmap through a shader clamped at its edges, so the image fills whatever shape is
 * drawn, here a rounded rectangle. updateShaderMatrix runs on every change of bounds or scale
 * type. It computes both the shader matrix that places the bitmap and mDrawRect, the area the
 * rectangle covers. draw only paints mDrawRect with the stored radius, and the setters return the
 * drawable for chaining.
 */
package com.calvovik.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap clipped to a rounded rectangle, placed in its bounds by the scale type
 * (CENTER_CROP unless set; FIT_CENTER and FIT_XY are the others handled).
 */
public class RoundedCornerDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final BitmapShader mShader;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mDrawRect = new RectF();
    private final Matrix mMatrix = new Matrix();
    private float mCornerRadius;
    private ImageView.ScaleType mScaleType = ImageView.ScaleType.CENTER_CROP;

    public RoundedCornerDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        mPaint.setShader(mShader);
    }

    public static RoundedCornerDrawable fromBitmap(Bitmap bitmap) {
        // A null bitmap gives null, since the constructor needs a bitmap for its shader.
        return bitmap != null ? new RoundedCornerDrawable(bitmap) : null;
    }

    public RoundedCornerDrawable setCornerRadius(float radius) {
        mCornerRadius = radius;
        invalidateSelf();
        return this;
    }

    public RoundedCornerDrawable setScaleType(ImageView.ScaleType scaleType) {
        mScaleType = scaleType != null ? scaleType : ImageView.ScaleType.CENTER_CROP;
        updateShaderMatrix(getBounds());
        invalidateSelf();
        return this;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateShaderMatrix(bounds);
    }

    private void updateShaderMatrix(Rect bounds) {
        RectF src = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        RectF dst = new RectF(bounds);
        mMatrix.reset();
        if (mScaleType == ImageView.ScaleType.FIT_XY) {
            // FILL scales each axis separately, so the image covers the bounds but may be
            // stretched.
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
            mDrawRect.set(dst);
        } else if (mScaleType == ImageView.ScaleType.FIT_CENTER) {
            mMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
            // The drawn area is the bitmap's mapped rectangle, not the bounds, so the corners sit
            // on the image and the space around it stays empty. A 200x100 bitmap in 100x100 bounds
            // maps to 100x50, starting 25 down.
            mMatrix.mapRect(mDrawRect, src);
        } else {
            // The larger scale makes both sides cover the bounds, and the overflow is centred and
            // cut off. For a 200x100 bitmap in 100x100 bounds, the scale is max(0.5, 1) = 1 and
            // the x shift is -50, so the middle 100 pixels show.
            float scale = Math.max(dst.width() / src.width(), dst.height() / src.height());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(dst.left + (dst.width() - src.width() * scale) / 2f,
                    dst.top + (dst.height() - src.height() * scale) / 2f);
            mDrawRect.set(dst);
        }
        mShader.setLocalMatrix(mMatrix);
    }

    @Override
    public void draw(Canvas canvas) {
        // The radius applies to mDrawRect, so under FIT_CENTER the corners follow the image's own
        // edges.
        canvas.drawRoundRect(mDrawRect, mCornerRadius, mCornerRadius, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners and any area left uncovered let the content
        // below show through.
        return PixelFormat.TRANSLUCENT;
    }
}
