/*
 * A CoordinatorLayout behavior that takes only Snackbar layouts as dependencies. It offsets the
 * child vertically whenever the Snackbar moves and returns the child to offset zero once the
 * Snackbar is removed.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Moves the view up so that it stays above a showing Snackbar.
 */
public class SalesforceSharingSettingsBehavior extends CoordinatorLayout.Behavior<ViewGroup> {
    public SalesforceSharingSettingsBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, ViewGroup child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // The offset follows the Snackbar's top edge. With height 48, a translation of 48 (fully
        // hidden) gives 0, and a translation of 0 (fully shown) gives -48, which lifts the child
        // 48 pixels; min keeps it from ever moving down.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true reports that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, ViewGroup child, View dependency) {
        // Once the Snackbar is gone, the child returns to its laid-out position.
        child.setTranslationY(0);
    }
}
