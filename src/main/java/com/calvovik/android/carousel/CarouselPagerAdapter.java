package com.calvovik.android.carousel;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * Abstract class that each view for the carousel should extend from
 */

public abstract class CarouselPagerAdapter extends FragmentStatePagerAdapter {
    public CarouselPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Every page is rebuilt on notifyDataSetChanged, so removeItem can shift indexes without stale
     * fragments staying at old positions.
     */
    @Override
    public int getItemPosition(Object object) {
        // Return position None so that the view is recreated
        return POSITION_NONE;
    }

    /**
     * Removes current item by recreating the view with the premise there is only one less
     * @param position index of the view to be removed
     */
    public abstract void removeItem(int position);
}
