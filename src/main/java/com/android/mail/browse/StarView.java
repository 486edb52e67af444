package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.calvovik.android.R;

/**
 * The star of a conversation: filled when starred.
 */
public class StarView extends AppCompatImageView {
    public StarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStarred(false);
    }

    public void setStarred(boolean starred) {
        setImageResource(starred ? android.R.drawable.btn_star_big_on
                : android.R.drawable.btn_star_big_off);
        setContentDescription(getResources().getString(
                starred ? R.string.remove_star : R.string.add_star));
    }
}
