package com.calvovik.android.core;

/**
 * A fragment that wants the first chance at Back; the activity asks it before its own handling.
 */
public interface OnBackPressedListener {
    /** @return true if the press was handled and the activity should do nothing more. */
    boolean onBackPressed();
}
