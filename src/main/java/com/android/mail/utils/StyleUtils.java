/*
 * Restyles the links in a TextView so they appear without underlines and no longer open anything
 * when tapped.
 */
package com.android.mail.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

/** Text styling helpers. */
public class StyleUtils {
    /** Replaces the links of the text view by plain underline-free spans that open nothing. */
    public static void stripUnderlinesAndUrl(Context context, TextView textView) {
        CharSequence text = textView.getText();
        if (!(text instanceof Spannable)) {
            // A plain String or SpannedString cannot be changed in place, so it is copied into a
            // SpannableString.
            text = new SpannableString(text);
        }
        Spannable spannable = (Spannable) text;
        for (URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            // Removing the URLSpan takes away the click behaviour, and the replacement covers the
            // same start and end.
            spannable.removeSpan(span);
            spannable.setSpan(new NoUnderlineSpan(), start, end, 0);
        }
        textView.setText(spannable);
    }

    private static class NoUnderlineSpan extends android.text.style.CharacterStyle {
        @Override
        public void updateDrawState(TextPaint ds) {
            // Changes only the underline and leaves the colour and other paint settings as they
            // were.
            ds.setUnderlineText(false);
        }
    }
}
