package com.calvovik.android;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.crm.RIQToolbarController;

/**
 * An interface for those who host a FragmentController.
 */
public interface RIQFragmentHost {
    /**
     * Returns the controller that manages the host's fragments.
     */
    RIQFragmentController getFragmentController();
    /**
     * Returns the controller for the host's toolbar.
     */
    RIQToolbarController getToolbarController();
}
