/*
 * Subclasses only supply a page name. onResume logs it through TrackingClient after the
 * framework's own resume, so every screen that extends this class is tracked without code of its
 * own.
 */
package com.calvovik.android.core;

import androidx.fragment.app.Fragment;

import com.calvovik.tracking.TrackingClient;

/**
 * Base of the app's screens: each names its page, and a page view is logged under that name
 * every time the screen comes back to the front.
 */
public abstract class RIQFragment extends Fragment {

    /**
     * The name the screen is tracked under.
     */
    public abstract String getPageName();

    @Override
    public void onResume() {
        super.onResume();
        TrackingClient.logPageView(getPageName());
    }
}
