package com.calvovik.android.ui.cling;

import java.util.Locale;

/**
 * Data used to draw the rectangle cling.
 */
public class RectangleClingDrawerData extends ClingDrawerData {
  /**
   * Width of the cling (hole).
   */
  int mClingWidth;

  /**
   * Height of the cling (hole).
   */
  int mClingHeight;

  /**
   * Corner radius in X direction.
   */
  float mClingCornerRadiusX;

  /**
   * Corner radius in Y direction.
   */
  float mClingCornerRadiusY;

  @Override
  public String toString() {
    return super.toString()
        + String.format(Locale.getDefault(), " (W, H)=(%d, %d), corner_radius=(%.2f, %.2f)",
        mClingWidth, mClingHeight, mClingCornerRadiusX, mClingCornerRadiusY);
  }
}
