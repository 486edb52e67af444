/*
 * Draws a placeholder tile into a new bitmap on each call. The background color is picked from a
 * hash of the address. The first character of the display name, or of the address when there is no
 * name, is drawn centered in white. The paint and bounds rect are reused across calls, so a size
 * set by setTileLetterFontSize applies to every later tile.
 */
package com.android.mail.photomanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.android.mail.ui.ImageCanvas$Dimensions;

/**
 * Letter tiles: a square in a color chosen by the e-mail address (the same address always gets
 * the same color) with the first letter of the name, or of the address, in the middle.
 */
public class LetterTileProvider {
    /**
     * The address hash indexes this palette in getLetterTile, so adding or removing entries
     * changes the color that every existing address maps to.
     */
    private static final int[] TILE_COLORS = {0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF3F51B5, 0xFF4285F4, 0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38,
            0xFFEF6C00, 0xFFFF5722, 0xFF757575};
    /**
     * Background used when the address is null or empty.
     */
    private static final int DEFAULT_COLOR = 0xFF9E9E9E;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBounds = new Rect();
    private float mTileLetterFontSize;

    public LetterTileProvider(Context context) {
        mPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mTileLetterFontSize = 0;
    }

    /** The letter size in pixels of the dimension resource; 0 sizes letters to the tile. */
    public void setTileLetterFontSize(Context context, int dimenResId) {
        mTileLetterFontSize = dimenResId == 0 ? 0 : context.getResources().getDimensionPixelSize(dimenResId);
    }

    public Bitmap getLetterTile(ImageCanvas$Dimensions dimensions, String displayName, String address) {
        final Bitmap bitmap = Bitmap.createBitmap(dimensions.width, dimensions.height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // With 14 colors the remainder of hashCode lies in -13..13, so abs always gives a valid
        // index; e.g. a hash of -30 gives -30 % 14 = -2, which is index 2.
        canvas.drawColor(TextUtils.isEmpty(address) ? DEFAULT_COLOR
                : TILE_COLORS[Math.abs(address.hashCode() % TILE_COLORS.length)]);
        final String source = !TextUtils.isEmpty(displayName) ? displayName : address;
        // A tile with neither name nor address, or whose first character is not a letter or digit,
        // gets only the background.
        if (!TextUtils.isEmpty(source) && Character.isLetterOrDigit(source.charAt(0))) {
            final String letter = source.substring(0, 1).toUpperCase();
            // A fixed size wins when one is set; otherwise the size is 60% of the shorter side,
            // e.g. a 100x80 tile at scale 1 gets 80 * 0.6 = 48px.
            mPaint.setTextSize(mTileLetterFontSize > 0 ? mTileLetterFontSize * dimensions.scale
                    : Math.min(dimensions.width, dimensions.height) * 0.6f * dimensions.scale);
            mPaint.getTextBounds(letter, 0, 1, mBounds);
            // Center alignment handles x; for y, half the measured glyph height is added to the
            // middle so the letter sits vertically centered.
            canvas.drawText(letter, dimensions.width / 2f, dimensions.height / 2f + mBounds.height() / 2f, mPaint);
        }
        return bitmap;
    }
}
