/*
 * Three-slot footer bar (indices 0 left, 1 center, 2 right) built by inflating a layout into
 * itself and caching each slot's container and label. Callers set labels, start icons, colors and
 * visibility per index, and each setter silently ignores an index outside 0 to 2. Taps land on the
 * containers, and onClick turns the tapped container's id back into its index for the listener set
 * through setListener.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class RIQFooterToolbar extends LinearLayout implements View.OnClickListener {

    /**
     * Both arrays share the same index order; the containers take clicks and backgrounds, the text
     * views hold label, icon and text color.
     */
    private RelativeLayout[] mButtonContainers;
    private TextView[] mButtons;

    private RIQFooterToolbarListener mListener;

    public RIQFooterToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // The inflated children become children of this view, so the findViewById calls below
        // depend on running after this line.
        LinearLayout.inflate(context, R.layout.riq_footer_toolbar, this);

        LinearLayout parentContainer =
                (LinearLayout) findViewById(R.id.riq_footer_toolbar_parent_container);

        mButtonContainers = new RelativeLayout[3];
        mButtonContainers[0] =
                (RelativeLayout) findViewById(R.id.riq_footer_toolbar_left_button_container);
        mButtonContainers[1] =
                (RelativeLayout) findViewById(R.id.riq_footer_toolbar_center_button_container);
        mButtonContainers[2] =
                (RelativeLayout) findViewById(R.id.riq_footer_toolbar_right_button_container);

        mButtons = new TextView[3];
        mButtons[0] = (TextView) findViewById(R.id.riq_footer_toolbar_left_button);
        mButtons[1] = (TextView) findViewById(R.id.riq_footer_toolbar_center_button);
        mButtons[2] = (TextView) findViewById(R.id.riq_footer_toolbar_right_button);

        // Only containers get the listener, which is why onClick compares container ids.
        for (int i = 0; i < 3; i++) {
            mButtonContainers[i].setOnClickListener(this);
        }
    }

    public void setListener(RIQFooterToolbarListener listener) {
        mListener = listener;
    }

    /**
     * The icon goes on the start side at its intrinsic size with no other sides, so passing 0 as
     * drawableId leaves the slot without an icon.
     */
    public void setButton(int index, int stringId, int drawableId) {
        if (index >= 0 && index < 3) {
            TextView button = mButtons[index];
            button.setText(stringId);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0);
        }
    }

    public void setButton(int index, String rawStr, int drawableId) {
        if (index >= 0 && index < 3) {
            TextView button = mButtons[index];
            button.setText(rawStr);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableId, 0, 0, 0);
        }
    }

    /**
     * Only the background and text color change; the container keeps its click listener, so a
     * disabled slot still reaches onClick.
     */
    public void setButtonEnabled(int index, boolean enabled) {
        if (index >= 0 && index < 3) {
            RelativeLayout container = mButtonContainers[index];
            TextView button = mButtons[index];
            if (enabled) {
                container.setBackgroundResource(R.drawable.selectable_white_background_square);
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.biscay));
            } else {
                container.setBackgroundColor(ContextCompat.getColor(getContext(),
                        R.color.link_water));
                button.setTextColor(ContextCompat.getColor(getContext(), R.color.cadet_blue));
            }
        }
    }

    public void setButtonVisibility(boolean show, int index) {
        if (index >= 0 && index < 3) {
            RelativeLayout container = mButtonContainers[index];
            container.setVisibility(show ? VISIBLE : GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before setListener, or after it is given null, are dropped.
        if (mListener == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.riq_footer_toolbar_left_button_container) {
            mListener.onFooterToolbarClicked(0);
        } else if (viewId == R.id.riq_footer_toolbar_center_button_container) {
            mListener.onFooterToolbarClicked(1);
        } else if (viewId == R.id.riq_footer_toolbar_right_button_container) {
            mListener.onFooterToolbarClicked(2);
        }
    }

    public interface RIQFooterToolbarListener {
        void onFooterToolbarClicked(int index);
    }
}
