/*
 * Inflates an image view and a text view into this LinearLayout, then applies XML attributes
 * through them. The attributes are label text, image resource, text color and text size, with
 * fallbacks for a missing image and a missing size. The setters forward to the two child views.
 * Both setText overloads hide the label entirely when given no text, so it takes no room in the
 * layout.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LabeledImageLayout extends LinearLayout {
    private ImageView mImageView;
    private TextView mTextView;

    public LabeledImageLayout(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private void init(final Context context, final AttributeSet attributeSet) {
        // inflate attaches the views to this layout, so the two lookups below must come after it.
        inflate(context, R.layout.labeled_image_layout, this);
        mImageView = (ImageView) findViewById(R.id.labeled_image_view);
        mTextView = (TextView) findViewById(R.id.labeled_image_text);

        // With no attributes, neither text nor image is set and the child views keep their
        // inflated defaults.
        if (attributeSet != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.LabeledImageLayout, 0, 0);
            try {
                // A missing or empty string hides the label through setText.
                setText(a.getString(R.styleable.LabeledImageLayout_android_text));

                // This drawable is used when image_src is not given.
                final int imageSrc = a.getResourceId(
                    R.styleable.LabeledImageLayout_image_src,
                    R.drawable.abc_btn_check_material);
                mImageView.setImageResource(imageSrc);

                final ColorStateList textColor = a.getColorStateList(R.styleable.LabeledImageLayout_android_textColor);
                mTextView.setTextColor(textColor);

                // The -1 default marks a missing attribute and triggers the dimension fallback.
                float textSize = (float) a.getDimensionPixelSize(
                    R.styleable.LabeledImageLayout_android_textSize, -1);
                if (textSize == -1) {
                    textSize = getResources().getDimensionPixelSize(R.dimen.list_item_primary_font_size);
                }
                // The size is already in pixels, so the PX unit keeps it from being scaled again.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            } finally {
                a.recycle();
            }
        }
    }

    public void setText(final CharSequence text) {
        // isEmpty is true for null and for zero length.
        if (TextUtils.isEmpty(text)) {
            mTextView.setText(null);
            mTextView.setVisibility(GONE);
        } else {
            mTextView.setText(text);
            mTextView.setVisibility(VISIBLE);
        }
    }

    public void setText(final int textRes) {
        // 0 is never a valid resource ID, so it means no text.
        if (textRes == 0) {
            mTextView.setText(null);
            mTextView.setVisibility(GONE);
        } else {
            mTextView.setText(textRes);
            mTextView.setVisibility(VISIBLE);
        }
    }

    public void setTitleTextColor(final ColorStateList color) {
        // null keeps the current color.
        if (color == null) {
            return;
        }

        mTextView.setTextColor(color);
    }

    public void setTitleTextColor(final int color) {
        mTextView.setTextColor(color);
    }

    public void setTextSize(final int unit, final float size) {
        mTextView.setTextSize(unit, size);
    }

    public void setImageSrc(final int res) {
        // Asks this layout to redraw and re-measure after the drawable changes.
        mImageView.setImageResource(res);
        invalidate();
        requestLayout();
    }

    public void setEllipsize(final TextUtils.TruncateAt truncateAt) {
        mTextView.setEllipsize(truncateAt);
    }

    public void setNumLines(final int lines) {
        // setLines makes the text view exactly this many lines tall.
        mTextView.setLines(lines);
    }
}
