/*
 * Text view that applies a font named in its XML attributes, looked up through the shared
 * TypefaceUtil instance, and falls back to the default font resource when that lookup yields null.
 * The setters after construction change the font only when the lookup succeeds.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class RIQTextView extends AppCompatTextView {
    public static final int DEFAULT_CUSTOM_FONT_RES_ID = R.string.font_primary_regular;

    public RIQTextView(Context context) {
        super(context);
        init(context, null);
    }

    public RIQTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray arr = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RIQTextView,
                0, 0
        );

        // The finally block recycles the TypedArray even if the font lookup throws.
        try {
            String fontName = arr.getString(R.styleable.RIQTextView_custom_font);
            Typeface typeface = TypefaceUtil.getInstance(getContext()).getTypeface(fontName);

            if (typeface != null) {
                setTypeface(typeface);
            } else {
                setTypeface(TypefaceUtil.getInstance(context).getTypeface(context.getString(DEFAULT_CUSTOM_FONT_RES_ID)));
            }
        } finally {
            arr.recycle();
        }
    }

    /**
     * A null lookup leaves the current typeface in place, whereas init falls back to the default
     * font.
     */
    public void setTypeface(String fontName) {
        Typeface typeface = TypefaceUtil.getInstance(getContext()).getTypeface(fontName);
        if (typeface != null) {
            setTypeface(typeface);
        }
    }

    public void setTypeface(int resId) {
        setTypeface(getContext().getString(resId));
    }
}
