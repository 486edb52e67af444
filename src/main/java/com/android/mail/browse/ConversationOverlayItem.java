package com.android.mail.browse;

import com.android.mail.utils.LogUtils;

/**
 * An item laid over a conversation view whose height is tracked.
 */
public abstract class ConversationOverlayItem {

    private int mHeight;
    private boolean mNeedsMeasure;

    /**
     * Set just the height, and not move or translate view.
     *
     * @param h new height for this view
     * @return true if the height was changed
     */
    public boolean setHeight(int h) {
        LogUtils.i("ConvLayout", "IN setHeight=%dpx of overlay item: %s", h, this);
        // Only a real change marks the item for measuring; the same height returns false and
        // leaves the flag as it was.
        if (mHeight != h) {
            mHeight = h;
            mNeedsMeasure = true;
            return true;
        }
        return false;
    }

}
