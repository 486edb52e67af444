/*
 * Produces circular avatar bitmaps. A shared letter tile provider draws a tile for a name and
 * address, and frameBitmapInCircle centre-crops any bitmap to a square, masks it to a circle and
 * can draw an outer ring with an inner ring inside it. getLetterAvatarBitmap passes its tile
 * straight into that framing step.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import androidx.core.content.ContextCompat;

import com.android.mail.photomanager.LetterTileProvider;
import com.android.mail.ui.ImageCanvas$Dimensions;

/**
 * Image utilities
 */
public class ImageUtil {

    /**
     * Created lazily on first use and shared by all calls. Each call sets its font size before
     * drawing, so the size from the latest call is the one applied.
     */
    private static LetterTileProvider sLetterTileProvider;

    /**
     * Returns a letter avatar bitmap for the specified name and email address.
     */
    public static Bitmap getLetterAvatarBitmap(Context context, String displayName, String emailAddress, int viewWidth, int viewHeight, int textSize,
                                                  int strokeWidthResId, int strokeColorResId, int innerStrokeWidthResId, int innerStrokeColorResId) {
        // Non-positive dimensions return null before the provider is touched; frameBitmapInCircle
        // also returns null for a null tile.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return null;
        }

        if (sLetterTileProvider == null) {
            sLetterTileProvider = new LetterTileProvider(context);
        }

        // Set the tile letter font size
        sLetterTileProvider.setTileLetterFontSize(context, textSize);

        ImageCanvas$Dimensions dimensions = new ImageCanvas$Dimensions(viewWidth, viewHeight, 1f);

        // Create the letter tile bitmap, based on the font size
        Bitmap bitmap = sLetterTileProvider.getLetterTile(dimensions, displayName, emailAddress);

        return frameBitmapInCircle(context, bitmap, strokeWidthResId, strokeColorResId, innerStrokeWidthResId, innerStrokeColorResId);
    }

    /**
     * Frames the specified bitmap in a circle, with optional outer and inner strokes.
     */
    public static Bitmap frameBitmapInCircle(Context context, Bitmap bitmap, int strokeWidthResId, int strokeColorResId,
                                           int innerStrokeWidthResId, int innerStrokeColorResId) {
        if (bitmap == null) {
            return null;
        }

        int xOffset = 0;
        int yOffset = 0;
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Centre-crops to the shorter side. A 100x60 bitmap gives xOffset 50 - 30 = 20 and a
        // 60-pixel square, so drawing at -20 trims 20 pixels from each side. Equal sides take the
        // else branch with an offset of 0.
        if (bitmapWidth < bitmapHeight) {
            yOffset = bitmapHeight / 2 - bitmapWidth / 2;
            bitmapHeight = bitmapWidth;
        } else {
            xOffset = bitmapWidth / 2 - bitmapHeight / 2;
            bitmapWidth = bitmapHeight;
        }

        // The output is square, sized to the shorter side of the bitmap
        Bitmap output = Bitmap.createBitmap(bitmapWidth, bitmapWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(bitmapWidth / 2, bitmapWidth / 2, bitmapWidth / 2, paint);
        // SRC_IN keeps the bitmap's pixels only where the black circle was drawn, so the corners
        // stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, -xOffset, -yOffset, paint);

        if (strokeWidthResId != 0 && strokeColorResId != 0) {
            Paint strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);
            float strokeWidth = context.getResources().getDimensionPixelSize(strokeWidthResId);
            strokePaint.setColor(ContextCompat.getColor(context, strokeColorResId));
            strokePaint.setStrokeWidth(strokeWidth);

            // The radius shrinks by half the stroke width so the ring stays inside the square. A
            // size of 60 and a stroke of 4 give a radius of 30 - 2 = 28.
            canvas.drawCircle(bitmapWidth / 2, bitmapWidth / 2, bitmapWidth / 2 - (strokeWidth / 2), strokePaint);

            // The inner ring is drawn only when the outer ring is, and it sits just inside the
            // outer ring. An inner width of 2 with a stroke of 4 gives a radius of 30 - 1 - 4 =
            // 25.
            if (innerStrokeWidthResId != 0 && innerStrokeColorResId != 0) {
                float innerStrokeWidth = context.getResources().getDimensionPixelSize(innerStrokeWidthResId);
                strokePaint.setColor(ContextCompat.getColor(context, innerStrokeColorResId));
                strokePaint.setStrokeWidth(innerStrokeWidth);
                canvas.drawCircle(bitmapWidth / 2, bitmapWidth / 2, bitmapWidth / 2 - (innerStrokeWidth / 2) - strokeWidth, strokePaint);
            }
        }

        return output;
    }
}
