/*
 * Replaces the paint's typeface with a fixed one both when text is measured and when it is drawn,
 * so line breaks match what appears. Bold or italic styling already on the paint that the new
 * typeface lacks is simulated with fake bold and a skew.
 */
package com.calvovik.android.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws the spanned text in the given typeface (a TypefaceUtil font), keeping size and colour.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public CustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    private void apply(Paint paint) {
        if (mTypeface == null) {
            // The font could not be loaded: the text keeps the paint's own typeface.
            return;
        }
        Typeface old = paint.getTypeface();
        // With no typeface on the paint the style counts as normal (0), so nothing is faked.
        int oldStyle = old != null ? old.getStyle() : 0;
        // Styles the typeface lacks are faked, as TextView does for setTypeface(tf, style).
        int fake = oldStyle & ~mTypeface.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            // A negative skew slants the glyphs to the right, as an italic would.
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(mTypeface);
    }
}
