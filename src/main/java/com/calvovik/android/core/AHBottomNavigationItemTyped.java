/*
 * Extends a bottom navigation item with an integer type code, fixed at construction and read back
 * through getType.
 */
package com.calvovik.android.core;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;

public class AHBottomNavigationItemTyped extends AHBottomNavigationItem {
    private int mType = 0;

    public AHBottomNavigationItemTyped(int titleID, int drawableID, int colorID,int type) {
        super(titleID, drawableID, colorID);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
