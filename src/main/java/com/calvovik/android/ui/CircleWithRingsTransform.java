/*
 * Turns a bitmap into a circular image with optional rings. transform crops the source to its
 * centred square and paints that square through a shader into a circle on a new bitmap. It then
 * calls drawRing for the outer ring and then the inner one. key encodes all four ring settings, so
 * Picasso caches each ring style separately.
 */
package com.calvovik.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: crops the image to a centred circle and draws up to two rings on its
 * edge, the outer ring first and the inner one just inside it. A ring of width 0 is not drawn.
 */
public class CircleWithRingsTransform implements Transformation {
    private final float mRingWidthOuter;
    private final int mRingColorOuter;
    private final float mRingWidthInner;
    private final int mRingColorInner;

    /**
     * Both widths are 0, so drawRing returns at once and only the circle is drawn.
     */
    public CircleWithRingsTransform() {
        this(0f, 0, 0f, 0);
    }

    public CircleWithRingsTransform(float ringWidthOuter, int ringColorOuter, float ringWidthInner,
                                    int ringColorInner) {
        mRingWidthOuter = ringWidthOuter;
        mRingColorOuter = ringColorOuter;
        mRingWidthInner = ringWidthInner;
        mRingColorInner = ringColorInner;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // The offsets centre the square: a 400x300 source gives size 300, x = 50 and y = 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the crop covers all of it, so the source
        // is recycled only when a new bitmap was made.
        if (squared != source) {
            source.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        squared.recycle();

        drawRing(canvas, radius, 0f, mRingWidthOuter, mRingColorOuter);
        // The inner ring is inset by the outer ring's width, so the two rings sit side by side
        // without overlapping.
        drawRing(canvas, radius, mRingWidthOuter, mRingWidthInner, mRingColorInner);
        return result;
    }

    private static void drawRing(Canvas canvas, float radius, float inset, float width, int color) {
        if (width <= 0) {
            return;
        }
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(width);
        ring.setColor(color);
        // A stroke is centred on its path, so the radius is pulled in by half the width to keep
        // the ring inside. Radius 50, inset 4 and width 6 give radius 43, with a stroke spanning
        // 40 to 46.
        canvas.drawCircle(radius, radius, radius - inset - width / 2f, ring);
    }

    @Override
    public String key() {
        return "circleWithRings(" + mRingWidthOuter + "," + mRingColorOuter + ","
                + mRingWidthInner + "," + mRingColorInner + ")";
    }
}
