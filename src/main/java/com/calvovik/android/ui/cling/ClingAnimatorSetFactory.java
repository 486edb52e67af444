package com.calvovik.android.ui.cling;

import android.animation.AnimatorSet;

/**
 * Factory used to create {@link android.animation.AnimatorSet} for transitioning of view properties.
 */
public interface ClingAnimatorSetFactory<T extends ClingDrawerData> {

	/**
	 * Create an animator set that contains the zoom in/out animators to be used to transitioning
	 * between cling targets
	 *
	 * @param startScaleX The x-scale value that the anim should start at.
	 * @param endScaleX   The x-scale value that the anim should end at.
	 * @param isZoomIn    Whether this is a zoom in or a zoom out animation
	 * @return The animator set of all zoom in/out animations
	 */
	AnimatorSet createZoomAnimatorSet(float startScaleX, float endScaleX, boolean isZoomIn);

	/**
	 * Create an animator set that contains the fade in/out animators to be used to transitioning
	 * between cling targets
	 *
	 * @param startAlpha The alpha value that the anim should start at.
	 * @param endAlpha   The alpha value that the anim should end at.
	 * @return The animator set of all fade in/out animations
	 */
	AnimatorSet createFadeAnimatorSet(float startAlpha, float endAlpha);

	/**
	 * Create an animator set that contains the transform animators to be used to transition
	 * between cling targets
	 *
	 * @param data The <T extends ClingDrawerData> that will be transformed to.
	 * @return The animator set of all transform animations
	 */
	AnimatorSet createTransformAnimatorSet(T data);
}
