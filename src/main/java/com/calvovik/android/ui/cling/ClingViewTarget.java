package com.calvovik.android.ui.cling;

import android.annotation.TargetApi;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Basic concrete implementation using an Android View as the target.
 */
public class ClingViewTarget implements ClingTarget {

  public static class Builder {
    private int mDimenMode;
    private int mTargetViewId;
    private float mOffsetX;
    private float mOffsetY;
    private float mMargin;
    private Integer mStrokeColor = null;
    private final View mTargetView;
    private final ViewGroup mTutorialParentView;

    public Builder(ViewGroup tutorialParentView, View targetView) {
      mTargetView = targetView;
      // Ids the target view's own id, so a view without one gets a generated id here rather than
      // View.NO_ID.
      setTargetViewId(mTargetView.getId());
      mTutorialParentView = tutorialParentView;
    }

    @TargetApi(17)
    public Builder setTargetViewId(int targetViewId) {
      // View.generateViewId needs API 17; callers on older platforms must pass an explicit id
      // instead of View.NO_ID.
      if (targetViewId == View.NO_ID) {
        mTargetViewId = View.generateViewId();
      } else {
        mTargetViewId = targetViewId;
      }
      return this;
    }

    /**
     * Set the offset relative to the absolute_position of the target.
     */
    public Builder setOffset(float x, float y) {
      mOffsetX = x;
      mOffsetY = y;
      return this;
    }

    public Builder setMargin(float margin) {
      mMargin = margin;
      return this;
    }

    public Builder setStrokeColor(int color) {
      mStrokeColor = color;
      return this;
    }

    /**
     * No setter touches mDimenMode, so every target built here gets mode 0 and uses the view's
     * measured width and height unchanged.
     */
    public ClingViewTarget create() {
      return new ClingViewTarget(mTutorialParentView, mTargetView, mTargetViewId,
          mDimenMode,
          mOffsetX, mOffsetY, mMargin, mStrokeColor);
    }
  }

  private final View mTargetView;
  private final int mTargetViewId;
  /**
   * This is the view under which we locate the cling (tutorial) drawer.
   */
  private final ViewGroup mTutorialParentView;
  private final float mOffsetX;
  private final float mOffsetY;
  private final int mDimenMode;
  private final float mMargin;
  private final Integer mStrokeColor;

  ClingViewTarget(ViewGroup tutorialparentView, View targetView,
      int targetViewId, int dimenMode, float offsetX, float offsetY,
      float margin, Integer strokeColor) {
    mTargetView = targetView;
    mTargetViewId = targetViewId;
    mTutorialParentView = tutorialparentView;
    mOffsetX = offsetX;
    mOffsetY = offsetY;
    mMargin = margin;
    mDimenMode = dimenMode;
    mStrokeColor = strokeColor;
  }

  /**
   * Maps the target's drawing rect into the tutorial parent's coordinates; the target must be a
   * descendant of that parent.
   */
  private Rect getLocationInTutorialParentView() {
    Rect targetRect = new Rect();
    mTargetView.getDrawingRect(targetRect);

    mTutorialParentView.offsetDescendantRectToMyCoords(mTargetView, targetRect);
    return targetRect;
  }

  /**
   * The tutorial parent's top left on the screen, which turns its coordinates into absolute ones.
   */
  private Point getTutorialParentLocationOnScreen() {
    int[] location = new int[2];
    mTutorialParentView.getLocationOnScreen(location);
    return new Point(location[0], location[1]);
  }

  /**
   * Returns the max of width and height to set both dimensions the same responsively.
   */
  private int getMaxOfWidthAndHeight() {
    return Math.max(mTargetView.getMeasuredWidth(), mTargetView.getMeasuredHeight());
  }

  /**
   * Returns the min of width and height to set both dimensions the same responsively.
   */
  private int getMinOfWidthAndHeight() {
    return Math.min(mTargetView.getMeasuredWidth(), mTargetView.getMeasuredHeight());
  }

  /**
   * When the target is not a square and the dimension mode is min or max, the X offset needs
   * to be adjusted so that the target is still centered.
   */
  private int getXOffsetAdjustment() {
    // Only the square modes shift the corner. For a 100x60 view, diff is 40 and nothing changes;
    // for a 60x100 view, diff is -40 and x moves left by 20.
    if (mDimenMode == 1 || mDimenMode == 2) {
      int diff = mTargetView.getMeasuredWidth() - mTargetView.getMeasuredHeight();

      if (diff < 0) {
        return diff / 2;
      }
    }

    return 0;
  }

  /**
   * When the target is not a square and the dimension mode is min or max, the Y offset needs
   * to be adjusted so that the target is still centered.
   */
  private int getYOffsetAdjustment() {
    // Mirror of the X case. For a 100x60 view, diff is -40 and y moves up by 20, so the square
    // stays around the center.
    if (mDimenMode == 1 || mDimenMode == 2) {
      int diff = mTargetView.getMeasuredHeight() - mTargetView.getMeasuredWidth();

      if (diff < 0) {
        return diff / 2;
      }
    }

    return 0;
  }

  @Override
  public int getId() {
    return mTargetViewId;
  }

  @Override
  public Point getAbsoluteTopLeft() {
    // Uses the layout rect, not the squared size, so the offset adjustment supplies the shift for
    // modes 1 and 2.
    Rect targetRect = getLocationInTutorialParentView();
    Point parent = getTutorialParentLocationOnScreen();
    int finalL = parent.x + targetRect.left + getXOffsetAdjustment();
    int finalT = parent.y + targetRect.top + getYOffsetAdjustment();

    return new Point(finalL, finalT);
  }

  @Override
  public Point getRelativeTopLeft() {
    Point point = getAbsoluteTopLeft();
    Point parent = getTutorialParentLocationOnScreen();
    point.offset(-parent.x, -parent.y);
    // The float offsets are truncated to int when added to the Point's int fields.
    point.x += mOffsetX;
    point.y += mOffsetY;
    return point;
  }

  @Override
  public Point getAbsoluteCenter() {
    // The center ignores the dimension mode because squaring keeps the same center.
    Rect targetRect = getLocationInTutorialParentView();
    Point parent = getTutorialParentLocationOnScreen();

    int cx = parent.x + targetRect.centerX();
    int cy = parent.y + targetRect.centerY();

    return new Point(cx, cy);
  }

  @Override
  public Point getRelativeCenter() {
    Point point = getAbsoluteCenter();
    Point parent = getTutorialParentLocationOnScreen();
    point.offset(-parent.x, -parent.y);
    point.x += mOffsetX;
    point.y += mOffsetY;
    return point;
  }

  @Override
  public int getWidth() {
    int ret;

    // Dimension mode 1 uses the larger side, 2 the smaller side.
    switch (mDimenMode) {
      case 1:
        ret = getMaxOfWidthAndHeight();
        break;
      case 2:
        ret = getMinOfWidthAndHeight();
        break;
      default:
        ret = mTargetView.getMeasuredWidth();
    }

    return ret;
  }

  @Override
  public int getHeight() {
    int ret;

    switch (mDimenMode) {
      case 1:
        ret = getMaxOfWidthAndHeight();
        break;
      case 2:
        ret = getMinOfWidthAndHeight();
        break;
      default:
        ret = mTargetView.getMeasuredHeight();
    }

    return ret;
  }

  @Override
  public float getMargin() {
    return mMargin;
  }

  @Override
  public Integer getStrokeColor() {
    return mStrokeColor;
  }

  @Override
  public String toString() {
    // Calls each relative getter twice, so each coordinate pair is recomputed from the live view.
    return String.format(Locale.getDefault(),
        "Cling Target: id=%d, (W,H)=(%d, %d), topLeft=(%d, %d), center=(%d, %d), offset=(%.2f, " +
            "%.2f)", mTargetViewId, getWidth(), getHeight(), getRelativeTopLeft().x,
        getRelativeTopLeft().y, getRelativeCenter().x, getRelativeCenter().y,
        mOffsetX, mOffsetY);
  }
}
