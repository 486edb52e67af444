/*
 * Holds a single tab type; MainActivity.setUpBottomNavigation matches each stored entry against
 * its tabs and skips unknown types.
 */
package com.calvovik.android.core;

/**
 * One entry of the user's order of the bottom navigation tabs, stored as JSON in the
 * preferences. The type is that of the tab's {@link AHBottomNavigationItemTyped}.
 */
public class NavigationItem {
    private int type;

    public int getType() {
        return type;
    }
}
