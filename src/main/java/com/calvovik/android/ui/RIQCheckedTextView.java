/*
 * A row built from an image, a title, a subtitle and a SwitchCompat, all inflated into this
 * LinearLayout and set up from XML attributes through the public setters.
 * mClickViewToToggleSwitchEnabled picks one of two modes. In toggle mode a row click toggles the
 * switch, and every check change goes to the caller's OnClickListener. Otherwise row clicks go to
 * that listener and check changes go to OnSwitchCheckedChangeListener. setChecked, onClick and
 * onCheckedChanged keep the text views' selected state in step with the switch as described at
 * each one.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class RIQCheckedTextView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    /**
     * The caller's listener; the row itself is what gets registered as the view's click listener.
     */
    private View.OnClickListener mOnClickListener;
    private OnSwitchCheckedChangeListener mOnSwitchCheckedChangeListener;
    private ImageView mImageView;
    private SwitchCompat mSwitchView;
    private TextView mTitleTextView;
    private TextView mSubtitleTextView;
    /**
     * true starts the row in toggle mode.
     */
    private boolean mClickViewToToggleSwitchEnabled = true;

    public RIQCheckedTextView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
        init(context, attributeSet);
    }

    private void init(final Context context, final AttributeSet attributeSet) {
        inflate(context, R.layout.riq_checked_text_view, this);

        mImageView = (ImageView) findViewById(R.id.riq_checked_text_view_image);
        mTitleTextView = (TextView) findViewById(R.id.riq_checked_text_view_title);
        mSubtitleTextView = (TextView) findViewById(R.id.riq_checked_text_view_subtitle);

        mSwitchView = (SwitchCompat) findViewById(R.id.riq_switch_view);
        // Registered before the XML checked value is applied, so a checked="true" attribute
        // already passes through onCheckedChanged, before any listener is set.
        mSwitchView.setOnCheckedChangeListener(this);

        if (attributeSet != null) {
            final TypedArray a = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.RIQCheckedTextView, 0, 0);
            try {
                final int imageSrc = a.getResourceId(
                    R.styleable.RIQCheckedTextView_image_src,
                    0);
                // The default 0 hides the image.
                setImageResource(imageSrc);
                setChecked(a.getBoolean(R.styleable.RIQCheckedTextView_android_checked, false));
                setTitleText(a.getString(R.styleable.RIQCheckedTextView_android_text));
                setTitleTextColor(a.getColorStateList(R.styleable.RIQCheckedTextView_android_textColor));
                // -1 marks a missing size and selects the primary font size.
                float textSize = (float) a.getDimensionPixelSize(
                    R.styleable.RIQCheckedTextView_android_textSize, -1);
                if (textSize == -1) {
                    textSize = getResources().getDimensionPixelSize(R.dimen.list_item_primary_font_size);
                }
                setTitleTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                // -1.0f marks a missing attribute, which keeps the default line spacing.
                final float lineSpacingMultiplier = a.getFloat(R.styleable.RIQCheckedTextView_subtitle_lineSpacingMultiplier, -1.0f);
                if (lineSpacingMultiplier != -1.0f) {
                    setSubtitleLineSpacingMultiplier(lineSpacingMultiplier);
                }
                // A missing or empty string hides the subtitle.
                setSubtitleText(a.getString(R.styleable.RIQCheckedTextView_subtitle_text));
                setSubtitleTextColor(a.getColorStateList(R.styleable.RIQCheckedTextView_subtitle_textColor));
                // The subtitle falls back to the secondary font size.
                textSize = (float) a.getDimensionPixelSize(
                    R.styleable.RIQCheckedTextView_subtitle_textSize, -1);
                if (textSize == -1) {
                    textSize = getResources().getDimensionPixelSize(R.dimen.list_item_secondary_font_size);
                }
                setSubtitleTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                // The typeface is applied only when the helper returns one for this name, which
                // may be null.
                final String titleFont = a.getString(R.styleable.RIQCheckedTextView_title_font);
                final Typeface titleTypeface = TypefaceUtil.getInstance(getContext()).getTypeface(titleFont);
                if (titleTypeface != null) {
                    setTitleTypeface(titleTypeface, Typeface.NORMAL);
                }

                final String subtitleFont = a.getString(R.styleable.RIQCheckedTextView_subtitle_font);
                final Typeface subtitleTypeface = TypefaceUtil.getInstance(getContext()).getTypeface(subtitleFont);
                if (subtitleTypeface != null) {
                    setSubtitleTypeface(subtitleTypeface, Typeface.NORMAL);
                }
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener onClickListener) {
        // The row is registered even when null is passed, and View makes itself clickable when
        // given a listener, so the row stays clickable. The caller's listener is called later from
        // onClick or onCheckedChanged.
        super.setOnClickListener(this);
        mOnClickListener = onClickListener;
    }

    /**
     * Takes effect on the next click or check change.
     */
    public void setClickViewToToggleSwitchEnabled(final boolean enabled) {
        mClickViewToToggleSwitchEnabled = enabled;
    }

    public void setOnSwitchCheckedChangeListener(final OnSwitchCheckedChangeListener listener) {
        mOnSwitchCheckedChangeListener = listener;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void setImageBitmap(final Bitmap bm) {
        mImageView.setImageBitmap(bm);
        // A null bitmap hides the image view.
        mImageView.setVisibility(bm != null ? VISIBLE : GONE);
    }

    public void setImageResource(final int res) {
        // 0 clears and hides the image.
        if (res == 0) {
            mImageView.setImageBitmap(null);
            mImageView.setVisibility(GONE);
        } else {
            mImageView.setImageResource(res);
            mImageView.setVisibility(VISIBLE);
        }
    }

    public void setImageDrawable(final Drawable drawable) {
        mImageView.setImageDrawable(drawable);
        mImageView.setVisibility(drawable == null ? GONE : VISIBLE);
    }

    public void setImageWidthAndHeight(final int width, final int height) {
        // The cast requires LinearLayout.LayoutParams on the image view, otherwise it throws.
        // Setting the params again triggers relayout.
        final LinearLayout.LayoutParams layoutParams = (LayoutParams) mImageView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        mImageView.setLayoutParams(layoutParams);
    }

    public boolean isChecked() {
        return mSwitchView.isChecked();
    }

    public void setChecked(final boolean value) {
        // When the value changes the switch calls onCheckedChanged, so in toggle mode setting it
        // from code also reaches the caller's OnClickListener.
        mSwitchView.setChecked(value);
        // In the other mode onCheckedChanged has already mirrored the value, and this call repeats
        // it; in toggle mode this is where it gets mirrored.
        setViewsSelected(value);
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        // The image view's enabled state is left as it is.
        mSwitchView.setEnabled(enabled);
        mTitleTextView.setEnabled(enabled);
        mSubtitleTextView.setEnabled(enabled);
    }

    public void setTitleText(final CharSequence text) {
        mTitleTextView.setText(text);
    }

    public void setTitleText(final int textRes) {
        mTitleTextView.setText(textRes);
    }

    public void setTitleTextColor(final ColorStateList color) {
        if (color == null) {
            return;
        }

        mTitleTextView.setTextColor(color);
    }

    public void setTitleTextColor(final int color) {
        mTitleTextView.setTextColor(color);
    }

    public void setTitleTypeface(final Typeface typeface, final int style) {
        mTitleTextView.setTypeface(typeface, style);
    }

    public void setTitleTextSize(final int unit, final float size) {
        mTitleTextView.setTextSize(unit, size);
    }

    public void setTitleTextViewPadding(final int left, final int top, final int right, final int bottom) {
        mTitleTextView.setPadding(left, top, right, bottom);
    }

    public void setSubtitleText(final CharSequence text) {
        // null or empty hides the subtitle.
        if (TextUtils.isEmpty(text)) {
            mSubtitleTextView.setText(null);
            mSubtitleTextView.setVisibility(GONE);
        } else {
            mSubtitleTextView.setText(text);
            mSubtitleTextView.setVisibility(VISIBLE);
        }

        mSubtitleTextView.setText(text);
    }

    public void setSubtitleText(final int textRes) {
        // 0 is treated as no text and hides the subtitle.
        if (textRes == 0) {
            mSubtitleTextView.setText(null);
            mSubtitleTextView.setVisibility(GONE);
        } else {
            mSubtitleTextView.setText(textRes);
            mSubtitleTextView.setVisibility(VISIBLE);
        }
    }

    public void setSubtitleTextColor(final ColorStateList color) {
        // null keeps the current color, so a missing XML attribute changes nothing.
        if (color == null) {
            return;
        }

        mSubtitleTextView.setTextColor(color);
    }

    public void setSubtitleTextColor(final int color) {
        mSubtitleTextView.setTextColor(color);
    }

    public void setSubtitleTypeface(final Typeface typeface, final int style) {
        mSubtitleTextView.setTypeface(typeface, style);
    }

    public void setSubtitleTextSize(final int unit, final float size) {
        mSubtitleTextView.setTextSize(unit, size);
    }

    private void setViewsSelected(final boolean isSelected) {
        // Mirror the given state on the text views' selected state.
        mTitleTextView.setSelected(isSelected);
        mSubtitleTextView.setSelected(isSelected);
    }

    private void setSubtitleLineSpacingMultiplier(final float lineSpacingMultiplier) {
        // Extra spacing is 0; only the multiplier applies.
        mSubtitleTextView.setLineSpacing(0, lineSpacingMultiplier);
    }

    @Override
    public void onClick(final View view) {
        // Example: the switch is unchecked, so the text views become selected, toggle() checks the
        // switch, and onCheckedChanged calls the caller's listener with this row.
        if (mClickViewToToggleSwitchEnabled) {
            // Mirrors the state the toggle below will set. onCheckedChanged does not re-mirror it in this
            // mode.
            setViewsSelected(!mSwitchView.isChecked());
            // Toggle switch section. OnCheckedListener will handle result change.
            mSwitchView.toggle();
        } else {
            // The switch is left unchanged here; it still toggles when touched directly.
            if (mOnClickListener != null) {
                mOnClickListener.onClick(view);
            }
        }
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Every check change in this mode goes to OnClickListener with this row as the view,
        // whether it comes from a row click, a touch on the switch or setChecked.
        // OnSwitchCheckedChangeListener is not called.
        if (mClickViewToToggleSwitchEnabled) {
            if (mOnClickListener != null) {
                // Call onClick
                mOnClickListener.onClick(this);
            }
        } else {
            // Reads the switch's current state, which matches isChecked.
            setViewsSelected(mSwitchView.isChecked());
            // Any change in state should trigger onCheckedChangedListener.
            if (mOnSwitchCheckedChangeListener != null) {
                mOnSwitchCheckedChangeListener.onCheckedChanged(this, isChecked);
            }
        }
    }

    /**
     * The view passed in is this row, not the switch.
     */
    public interface OnSwitchCheckedChangeListener {
        public void onCheckedChanged(View view, boolean checked);
    }
}
