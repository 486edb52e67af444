package com.calvovik.android.ui.cling;

/**
 * Holds the information about a tutorial.
 */
public class TutorialDisplayData {

  /**
   * Builder to construct the data for a tutorial
   */
  public static class Builder {
    /**
     * 0 means no content resource has been set.
     */
    private int mTutorialContentResId = 0;
    private int mTutorialContentPosition = 0;
    private float mCornerRadius = 0f;
    /**
     * No setter changes this, so every tutorial built here is animated.
     */
    private boolean mWithAnimation = true;

    private final String mTutorialKey;
    private final ClingTarget mClingTarget;

    /**
     * The key and target are stored without a null check, so a null surfaces only where they are
     * later used.
     */
    public Builder(String tutorialKey, ClingTarget clingTarget) {
      mTutorialKey = tutorialKey;
      mClingTarget = clingTarget;
    }

    /**
     * Sets the resId of the tutorial text.
     */
    public Builder setTutorialContentResId(int resId) {
      mTutorialContentResId = resId;
      return this;
    }

    /**
     * Sets the position of the tutorial text relative to the cling.
     */
    public Builder setTutorialContentPosition(int position) {
      mTutorialContentPosition = position;
      return this;
    }

    /**
     * The corner radius of the rectangle around the cling.
     */
    public Builder setCornerRadius(float cornerRadius) {
      mCornerRadius = cornerRadius;
      return this;
    }

    public TutorialDisplayData create() {
      return new TutorialDisplayData(mTutorialKey, mTutorialContentResId, mTutorialContentPosition,
          mClingTarget, mCornerRadius, mWithAnimation);
    }
  }

  public final String mTutorialKey;
  public final int mTutorialContentResId;
  public final int mTutorialContentPosition;
  public final ClingTarget mClingTarget;
  public final float mCornerRadius;
  public final boolean mWithAnimation;

  /**
   * The fields are public and final, so this object cannot be changed once the builder creates it.
   */
  private TutorialDisplayData(String key, int contentResId, int contentPosition,
      ClingTarget target, float cornerRadius, boolean withAnimation) {
    mTutorialKey = key;
    mTutorialContentResId = contentResId;
    mTutorialContentPosition = contentPosition;
    mClingTarget = target;
    mCornerRadius = cornerRadius;
    mWithAnimation = withAnimation;
  }

}
