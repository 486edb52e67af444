/*
 * Draws a rounded rectangle highlight around a ClingTarget. newDataFromTarget turns the target's
 * top-left, size and margin into a RectangleClingDrawerData. draw paints that rectangle in
 * relative coordinates, while touchInside hit-tests it in absolute coordinates. The animator
 * methods drive named properties on the container view, which must implement
 * ClingDrawerProperties. The transform animation copies its target data into the held data when it
 * ends, so later animations start from the new shape.
 */
package com.calvovik.android.ui.cling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a fixed size rectangle on the specified view with a transparent background region.
 */
public class RectangleClingDrawer extends ClingDrawer<RectangleClingDrawerData> {

  /**
   * The constructor requires the container view to implement this interface, so the casts of mView
   * in the animator methods cannot fail.
   */
  public interface ClingDrawerProperties extends ClingDrawer.ClingDrawerProperties {
  }

  public RectangleClingDrawer(View clingDrawerContainerView) {
    super(clingDrawerContainerView);

    // Further validation to ensure that the view implements all the required properties.
    boolean valid = true;
    // This check runs after the base constructor, so a view without the interface still fails with
    // a RuntimeException before the drawer can be used.
    if (!(clingDrawerContainerView instanceof ClingDrawerProperties)) {
      valid = false;
    }

    if (!valid) {
      throw new RuntimeException("The view must implement the interface.");
    }
  }

  @Override
  public RectangleClingDrawerData getData() {
    // Creates the data lazily, so draw, touchInside and the animators can call getData() without a
    // null check once it has been called.
    if (mData == null) {
      mData = new RectangleClingDrawerData();
    }

    return mData;
  }

  @Override
  public void updateData(RectangleClingDrawerData clingDrawerData) {
    // After the base update, copies the size and corner radii into the held data object in place
    // rather than replacing it.
    super.updateData(clingDrawerData);

    getData().mClingWidth = clingDrawerData.mClingWidth;
    getData().mClingHeight = clingDrawerData.mClingHeight;

    getData().mClingCornerRadiusX = clingDrawerData.mClingCornerRadiusX;
    getData().mClingCornerRadiusY = clingDrawerData.mClingCornerRadiusY;
  }

  /**
   * The margin is truncated to int and applied on every side. For example, top-left (100, 50),
   * size 40x20 and margin 8 give position (92, 42) and size 56x36, in both relative and absolute
   * coordinates. The stroke color is copied only when the target supplies one. The same radius is
   * used for both corners.
   */
  @Override
  public RectangleClingDrawerData newDataFromTarget(ClingTarget target, float radius) {
    // The margin added on each side of the target
    final int margin = (int) target.getMargin();

    RectangleClingDrawerData ret = new RectangleClingDrawerData();
    ret.mRelativeClingPosition = target.getRelativeTopLeft();
    ret.mRelativeClingPosition.x -= margin;
    ret.mRelativeClingPosition.y -= margin;

    ret.mAbsoluteClingPosition = target.getAbsoluteTopLeft();
    ret.mAbsoluteClingPosition.x -= margin;
    ret.mAbsoluteClingPosition.y -= margin;

    if (target.getStrokeColor() != null) {
      ret.mStrokeColor = target.getStrokeColor();
    }
    ret.mClingWidth = target.getWidth() + 2 * margin;
    ret.mClingHeight = target.getHeight() + 2 * margin;

    ret.mClingCornerRadiusX = radius;
    ret.mClingCornerRadiusY = radius;

    return ret;
  }

  @Override
  public void draw(Canvas canvas) {
    // A null stroke color leaves the paint's current color unchanged.
    if (getData().mStrokeColor != null) {
      mStrokePaint.setColor(getData().mStrokeColor);
    }

    float rx = getData().mClingCornerRadiusX;
    float ry = getData().mClingCornerRadiusY;

    // The outline rectangle is mStrokeWidth larger on each side, so a nonzero radius grows by the
    // same amount and stays concentric. For example, radius 10 with stroke width 4 gives 14. A
    // zero radius stays square.
    rx = rx + ((rx > 0) ? mStrokeWidth : 0);
    ry = ry + ((ry > 0) ? mStrokeWidth : 0);

    RectF strokeRect = new RectF(
        getData().mRelativeClingPosition.x - mStrokeWidth,
        getData().mRelativeClingPosition.y - mStrokeWidth,
        getData().mRelativeClingPosition.x + getData().mClingWidth + mStrokeWidth,
        getData().mRelativeClingPosition.y + getData().mClingHeight + mStrokeWidth);
    // The outline is drawn first; the inner rectangle drawn next with mEraserPaint covers its
    // middle, leaving a band mStrokeWidth wide.
    canvas.drawRoundRect(strokeRect, rx, ry, mStrokePaint);

    // The rectangle punched out uses the unadjusted corner radii.
    rx = getData().mClingCornerRadiusX;
    ry = getData().mClingCornerRadiusY;

    RectF revealRect = new RectF(
        getData().mRelativeClingPosition.x,
        getData().mRelativeClingPosition.y,
        getData().mRelativeClingPosition.x + getData().mClingWidth,
        getData().mRelativeClingPosition.y + getData().mClingHeight);
    canvas.drawRoundRect(revealRect, rx, ry, mEraserPaint);
  }

  /**
   * The bounds are inclusive and include the stroke band. For example, position (92, 42), size
   * 56x36 and stroke width 4 accept x in 88..152 and y in 38..82.
   */
  @Override
  public boolean touchInside(int x, int y) {
    // Use mAbsoluteClingPosition because touch use absolute coordinate.
    return (x >= (getData().mAbsoluteClingPosition.x - mStrokeWidth)
        && x <= (getData().mAbsoluteClingPosition.x + getData().mClingWidth + mStrokeWidth)
        && y >= (getData().mAbsoluteClingPosition.y - mStrokeWidth)
        && y <= (getData().mAbsoluteClingPosition.y + getData().mClingHeight + mStrokeWidth));
  }

  @Override
  public AnimatorSet createZoomAnimatorSet(float start, float end,
      boolean updateClingPosition) {
    // Scales the current size and radii by the start and end factors, truncating to int. For
    // example, factors 0.5 to 1 on width 56 animate 28 to 56. The radii are also cast to int, so
    // their fractions are lost.
    return createZoomAnimatorSet(
        (int) (start * getData().mClingWidth), (int) (end * getData().mClingWidth),
        (int) (start * getData().mClingHeight), (int) (end * getData().mClingHeight),
        (int) (start * getData().mClingCornerRadiusX), (int) (end * getData().mClingCornerRadiusX),
        (int) (start * getData().mClingCornerRadiusY), (int) (end * getData().mClingCornerRadiusY),
        updateClingPosition);
  }

  /**
   * Each ObjectAnimator looks up a setter on the view by property name, such as clingWidth. All
   * animators play together.
   */
  public AnimatorSet createZoomAnimatorSet(int w0, int w1, int h0, int h1, float r00, float r01,
      float r10,
      float r11, boolean updateClingPosition) {
    AnimatorSet set = new AnimatorSet();

    ClingDrawerProperties view = (ClingDrawerProperties) mView;

    // set clingWidth and clingHeight according to zoomFactor
    ObjectAnimator objectAnimatorWidth = ObjectAnimator.ofInt(view, "clingWidth", w0, w1);
    ObjectAnimator objectAnimatorHeight = ObjectAnimator.ofInt(view, "clingHeight", h0, h1);

    // set clingCornerRadiusX and clingCornerRadiusY accordingly
    ObjectAnimator objectAnimatorCornerRadiusX = ObjectAnimator.ofFloat(view, "clingCornerRadiusX", r00, r01);
    ObjectAnimator objectAnimatorCornerRadiusY = ObjectAnimator.ofFloat(view, "clingCornerRadiusY", r10, r11);

    // Shifts the position by half the size difference so the rectangle stays centred. For example,
    // x 92, width 56 and w0 28 start at 106 and end at 92 for w1 56. Integer division rounds odd
    // differences toward zero.
    if (updateClingPosition) {
      // update the mClingPosition according to newly set clingWidth and clingHeight
      ObjectAnimator objectAnimatorClingPositionX = ObjectAnimator
          .ofInt(view, "clingX", getData().mRelativeClingPosition.x + (getData().mClingWidth - w0) / 2,
              getData().mRelativeClingPosition.x + (getData().mClingWidth - w1) / 2);
      ObjectAnimator objectAnimatorClingPositionY = ObjectAnimator
          .ofInt(view, "clingY", getData().mRelativeClingPosition.y + (getData().mClingHeight - h0) / 2,
              getData().mRelativeClingPosition.y + (getData().mClingHeight - h1) / 2);

      set.playTogether(objectAnimatorClingPositionX, objectAnimatorClingPositionY,
          objectAnimatorWidth, objectAnimatorHeight, objectAnimatorCornerRadiusX,
          objectAnimatorCornerRadiusY);
    } else {
      set.playTogether(objectAnimatorWidth, objectAnimatorHeight, objectAnimatorCornerRadiusX,
          objectAnimatorCornerRadiusY);
    }

    return set;
  }

  @Override
  public AnimatorSet createTransformAnimatorSet(final RectangleClingDrawerData toData) {
    AnimatorSet set = new AnimatorSet();
    List<Animator> items = new ArrayList<>();

    ClingDrawerProperties view = (ClingDrawerProperties) mView;

    // Adds an animator only for a property that differs from toData, so an identical toData yields
    // an empty set.
    if (getData().mClingWidth != toData.mClingWidth) {
      items.add(ObjectAnimator.ofInt(view, "clingWidth", getData().mClingWidth, toData.mClingWidth));
    }

    if (getData().mClingHeight != toData.mClingHeight) {
      items.add(ObjectAnimator.ofInt(view, "clingHeight", getData().mClingHeight, toData.mClingHeight));
    }

    if (getData().mClingCornerRadiusX != toData.mClingCornerRadiusX) {
      items.add(ObjectAnimator.ofFloat(view, "clingCornerRadiusX", getData().mClingCornerRadiusX, toData.mClingCornerRadiusX));
    }

    if (getData().mClingCornerRadiusY != toData.mClingCornerRadiusY) {
      items.add(ObjectAnimator.ofFloat(view, "clingCornerRadiusY", getData().mClingCornerRadiusY, toData.mClingCornerRadiusY));
    }

    if (getData().mRelativeClingPosition.x != toData.mRelativeClingPosition.x) {
      items.add(ObjectAnimator.ofInt(view, "clingX", getData().mRelativeClingPosition.x, toData.mRelativeClingPosition.x));
    }

    if (getData().mRelativeClingPosition.y != toData.mRelativeClingPosition.y) {
      items.add(ObjectAnimator.ofInt(view, "clingY", getData().mRelativeClingPosition.y, toData.mRelativeClingPosition.y));
    }

    // The color is animated with ArgbEvaluator only when both colors are non-null and differ.
    if (toData.mStrokeColor != null && getData().mStrokeColor != null &&
            (getData().mStrokeColor.intValue() != toData.mStrokeColor.intValue())) {
      items.add(ObjectAnimator.ofObject(view, "strokeColor", new ArgbEvaluator(), getData().mStrokeColor, toData.mStrokeColor));
    }

    set.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animator) {
      }

      @Override
      public void onAnimationEnd(Animator animator) {
        // Commits toData into the held data so later zoom and transform animations start from the
        // final values.
        updateData(toData);
      }

      @Override
      public void onAnimationCancel(Animator animator) {

      }

      @Override
      public void onAnimationRepeat(Animator animator) {

      }
    });

    set.playTogether(items);

    return set;
  }
}
