package com.calvovik.android.carousel;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calvovik.android.R;

/**
 * Custom view for a carousel
 */

public class CarouselView extends LinearLayout implements ViewPager.OnPageChangeListener {
    private int mPageSidePadding = 0;
    private float mPageYScale = 0.f;
    private int mStartPage = 0;
    private int mPageIndexToRemove;
    private boolean mRemovePreviousPage = false;
    private CarouselPagerAdapter mAdapter = null;
    private CarouselViewPager mCarouselViewPager;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Get the attributes from the view for the sidePadding
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.CarouselView, 0, 0);

        try {
            // index 1: side padding, index 0: height offset
            mPageSidePadding = a.getDimensionPixelOffset(1, 0);
            mPageYScale = a.getFloat(0, 0);
        } finally {
            // Recycled in finally so the typed array is returned even if reading an attribute
            // throws.
            a.recycle();
        }

        inflate(context, R.layout.carousel_view, this);
    }

    /**
     * Binds the adapter to the view
     * @param adapter The adapter for the pager
     * @param startPage the page to start at
     */
    public void bind(CarouselPagerAdapter adapter, int startPage) {
        mStartPage = startPage;
        bind(adapter);
    }

    /**
     * Binds the adapter to the view, starting at the last set start page
     * @param adapter The adapter for the pager
     */
    public void bind(CarouselPagerAdapter adapter) {
        // Every bind call adds another page change listener, so repeated binds make removal and
        // height reset callbacks run more than once.
        mCarouselViewPager = (CarouselViewPager) this.findViewById(R.id.carousel_view_pager);
        mCarouselViewPager.setAdapter(adapter);
        mAdapter = adapter;
        mCarouselViewPager.addOnPageChangeListener(this);
        mCarouselViewPager.setPageSidePadding(mPageSidePadding);
        mCarouselViewPager.setPageTransformer(false, new CarouselPageTransformer(mPageYScale));
        // Keeps two pages on each side alive, so neighbours are already measured when heights are
        // computed.
        mCarouselViewPager.setOffscreenPageLimit(2);
        // The start page must be set after the adapter, or the pager has no pages to move to.
        mCarouselViewPager.setCurrentItem(mStartPage);
        // Padding around the view will be negative of the size of that padding
        int pageMargin = (-(mPageSidePadding + mPageSidePadding / 2));
        mCarouselViewPager.setPageMargin(pageMargin);
        TabLayout tabLayout = (TabLayout) this.findViewById(R.id.carousel_tabs);
        tabLayout.setupWithViewPager(mCarouselViewPager, true);
    }

    /**
     * Handles the removal of the current item in the carousel
     */
    public void removeCurrentItem() {
        // Get current item
        if (mCarouselViewPager != null && mAdapter != null) {
            int currentItemIndex = mCarouselViewPager.getCurrentItem();
            // The current page is not removed at once: the pager first scrolls to a neighbour, and
            // removal happens in onPageScrollStateChanged when scrolling goes idle.
            if (mAdapter.getCount() == 0) {
                throw new UnsupportedOperationException("No more items to remove");
            } else if (mAdapter.getCount() == 1) {
                // If there is only 1 item, simply remove the one item
                mAdapter.removeItem(0);
            } else {
                // Set the current page to the one before or after the current page to fake the removal of the view
                // to be removed and then set mRemovePreviousPage to true so it can be removed when scroll state is idle
                int pageToSwitchTo = (currentItemIndex == mAdapter.getCount() - 1) ? currentItemIndex - 1 : currentItemIndex + 1;
                // When the last page is current, the pager moves back one page; otherwise it moves
                // forward one page.
                mRemovePreviousPage = true;
                mPageIndexToRemove = currentItemIndex;
                mCarouselViewPager.setCurrentItem(pageToSwitchTo);
            }

        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        // Since the height for each page is the same, reset the height of the viewpager so it can be recalculated to the height of the inflated view
        if (mCarouselViewPager != null) {
            mCarouselViewPager.resetHeight();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Runs only after the animated switch from removeCurrentItem settles, so the page is never
        // removed while it is still shown.
        if (state == ViewPager.SCROLL_STATE_IDLE && mRemovePreviousPage && mAdapter != null) {
            // Once the view has moved back to the current fragment, then we can remove the previous fragment
            int currentItem = mCarouselViewPager.getCurrentItem();
            mAdapter.removeItem(mPageIndexToRemove);
            mRemovePreviousPage = false;
            // Removing a page before the current one shifts the indexes down, so follow the shown page
            if (mPageIndexToRemove < currentItem) {
                mCarouselViewPager.setCurrentItem(currentItem - 1, false);
            }
        }
    }
}
