/*
 * Draws the whole source through a shader into a rounded rectangle of the same size on a new
 * bitmap, then recycles the source. Picasso expects that when a transformation returns a different
 * bitmap. The key is fixed because the radius depends only on the image's own size.
 */
package com.calvovik.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the corners of the image by a tenth of its shorter side.
 */
public class RoundedTransform implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 300x200 image gets corners of radius 20.
        float radius = Math.min(source.getWidth(), source.getHeight()) / 10f;
        canvas.drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        return "rounded";
    }
}
