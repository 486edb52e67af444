/*
 * Adds action bar setup to the page-view tracking of its base class. Each time the screen resumes,
 * the title and home indicator from the abstract getters are written into the host's support
 * action bar. The getters are read again on every resume. Nothing changes when the host is not an
 * AppCompatActivity or has no support action bar.
 */
package com.calvovik.android.core;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

/**
 * A screen that puts its own title and navigation icon in the hosting activity's action bar
 * while it is in front.
 */
public abstract class RIQActionBarFragment extends RIQFragment {

    public abstract String getActionBarTitle();

    /**
     * The drawable of the navigation (home) button.
     */
    public abstract int getActionBarIcon();

    /**
     * How the host shows its toolbar for this screen; 0 is the plain toolbar.
     */
    public abstract int getToolbarMode();

    @Override
    public void onResume() {
        // super runs first, so the page view is logged before the bar is updated.
        super.onResume();
        FragmentActivity activity = getActivity();
        ActionBar actionBar = activity instanceof AppCompatActivity
                ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        if (actionBar != null) {
            actionBar.setTitle(getActionBarTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(getActionBarIcon());
        }
    }
}
