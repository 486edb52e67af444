/*
 * Declares what a host offers its fragments: showing a content fragment with direction, drawer id
 * and an optional tag, launching activities, updating navigation and the drawer, and menu
 * visibility.
 */
package com.android.mail.ui;

import android.net.Uri;

import androidx.fragment.app.Fragment;

public interface RIQFragmentController {
    void showContentFragment(Fragment fragment, boolean isForward, int drawerId);

    void showContentFragment(Fragment fragment, boolean isForward, int drawerId, String tag);

    void launchContactIQActivity(String email, String name);

    void launchSalesforceActivity(Uri uri);

    void updateNavigation();

    void unlockDrawer(boolean isManual);

    boolean shouldHideMenuItems();
}
