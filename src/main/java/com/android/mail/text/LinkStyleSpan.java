/*
 * A clickable span drawn in the paint's link color with no underline. It hands taps to the given
 * listener, and a null listener makes taps do nothing.
 */
package com.android.mail.text;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/** Text styled as a link that calls the listener when tapped. */
public class LinkStyleSpan extends ClickableSpan {
    private final View.OnClickListener mListener;

    public LinkStyleSpan(View.OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (mListener != null) {
            mListener.onClick(widget);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Reads linkColor from the paint itself, so the color follows whatever link color the
        // drawing text view supplies.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }
}
