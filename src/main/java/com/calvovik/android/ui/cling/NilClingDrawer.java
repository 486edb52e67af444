/*
 * Null-object cling drawer: it never draws, never reports a touch as inside, and hands back one
 * shared empty AnimatorSet for every animation request, so callers can treat it like a real drawer
 * without null checks.
 */
package com.calvovik.android.ui.cling;

import android.animation.AnimatorSet;
import android.graphics.Canvas;
import android.view.View;

/**
 * Null object drawer that draws nothing and ignores touches.
 */
public class NilClingDrawer extends ClingDrawer<ClingDrawerData> {

  private final AnimatorSet mEmptyAnimationSet = new AnimatorSet();

  public NilClingDrawer(View clingDrawerContainerView) {
    super(clingDrawerContainerView);
  }

  @Override
  public ClingDrawerData getData() {
    // Creates the data lazily on first call, so later calls return that same instance.
    if (mData == null) {
      mData = new ClingDrawerData();
    }

    return mData;
  }

  @Override
  public ClingDrawerData newDataFromTarget(ClingTarget target, float radius) {
    // Ignores the target and radius and returns the held data as it stands, rather than building a
    // new object.
    return mData;
  }

  @Override
  public AnimatorSet createZoomAnimatorSet(float start, float end, boolean updateClingPosition) {
    return mEmptyAnimationSet;
  }

  @Override
  public AnimatorSet createTransformAnimatorSet(ClingDrawerData clingDrawerData) {
    return mEmptyAnimationSet;
  }

  @Override
  public void draw(Canvas canvas) {
    // do nothing
  }

  @Override
  public boolean touchInside(int x, int y) {
    // always return false.
    return false;
  }
}
