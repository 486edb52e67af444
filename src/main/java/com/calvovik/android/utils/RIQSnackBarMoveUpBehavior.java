/*
 * Lifts the attached view above a visible Snackbar inside a CoordinatorLayout. The behavior
 * depends on any SnackbarLayout, shifts the child up by the snackbar's visible height whenever it
 * moves, and puts the child back when the snackbar is removed.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.snackbar.Snackbar;

public class RIQSnackBarMoveUpBehavior extends CoordinatorLayout.Behavior<View> {
  public RIQSnackBarMoveUpBehavior() {
  }

  /**
   * Needed when the behavior is named in a layout file; the attributes are ignored.
   */
  public RIQSnackBarMoveUpBehavior(Context context, AttributeSet attrs) {
  }

  @Override
  public boolean layoutDependsOn(CoordinatorLayout parent, View child,
      View dependency) {
    return dependency instanceof Snackbar.SnackbarLayout;
  }

  @Override
  public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
    // A settled snackbar 150 pixels tall gives -150. While it slides in at translation 150, the
    // result is 0, and min() keeps the child from ever moving down.
    float translationY = Math.min(0, ViewCompat.getTranslationY(dependency) - dependency.getHeight());
    ViewCompat.setTranslationY(child, translationY);
    return true;
  }

  @Override
  public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
    ViewCompat.setTranslationY(child, 0);
  }
}
