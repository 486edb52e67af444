package com.calvovik.android.carousel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvovik.android.R;
import com.calvovik.android.core.RIQFragment;

import java.util.List;

/**
 * Abstract class that each carousel page should extend from
 */

public abstract class CarouselFragment extends RIQFragment {

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Use a linear layout to extend the height of the view pager to wrap it's contents
        ViewGroup carouselPageContainer = (ViewGroup) inflater.inflate(R.layout.carousel_page_container, container, false);
        // Will add any views implementing classes return
        List<View> viewsToBeAdded = getViewsToBeAdded(inflater, carouselPageContainer);

        // A null or empty list leaves the page container empty; the views are added in list order.
        if (carouselPageContainer != null && viewsToBeAdded != null && !viewsToBeAdded.isEmpty()) {
            for (View view : viewsToBeAdded) {
                carouselPageContainer.addView(view);
            }
        }

        // Final, so every page gets the container; subclasses only supply children through
        // getViewsToBeAdded.
        return carouselPageContainer;
    }

    /**
     * Returns the views to be added to carousel page
     * @param inflater the inflater
     * @param container the page container
     * @return the list of views
     */
    public abstract List<View> getViewsToBeAdded(LayoutInflater inflater, ViewGroup container);
}
