/*
 * Base for shape drawers: holds the host view, the current shape data and the paints, and supplies
 * the shared fade animation and data copy that subclasses extend. Subclasses provide getData,
 * draw, hit-testing and the shape-specific animators, and the host view must carry the
 * ClingDrawerProperties marker.
 */
package com.calvovik.android.ui.cling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public abstract class ClingDrawer<T extends ClingDrawerData> implements ClingAnimatorSetFactory<T>, ClingDrawerAPI<T> {

	/**
	 * View has to implement this interface.
	 */
	public interface ClingDrawerProperties {
	}

	/**
	 * Static, so every drawer shares one eraser paint; each constructor re-applies the same
	 * settings.
	 */
	protected static final Paint mEraserPaint = new Paint();

	protected int mStrokeWidth;
	/**
	 * One per drawer; subclasses set its colour at draw time from the data.
	 */
	protected final Paint mStrokePaint;

	protected View mView;
	protected T mData;
	protected Interpolator mInterpolator;

	public ClingDrawer(View view) {
		mView = view;

		if (!(view instanceof ClingDrawerProperties)) {
			throw new RuntimeException("The view must implement the interface.");
		}

		mEraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
		mEraserPaint.setColor(0xFFFFFF);
		mEraserPaint.setAlpha(0x00);
		mEraserPaint.setAntiAlias(true);

		mStrokePaint = new Paint();
		mStrokePaint.setAntiAlias(true);
	}

	/**
	 * Stores the incoming Point objects rather than copying them, and keeps the current stroke
	 * colour when the incoming one is null.
	 */
	public void updateData(T data) {
		getData().mRelativeClingPosition = data.mRelativeClingPosition;
		getData().mAbsoluteClingPosition = data.mAbsoluteClingPosition;
		if (data.mStrokeColor != null) {
			getData().mStrokeColor = data.mStrokeColor;
		}
	}

	@Override
	public String toString() {
		return getData().toString();
	}

	/**
	 * Decelerating by default and created on first request; ClingLayout applies it to its show and
	 * hide animations.
	 */
	public Interpolator getInterpolator() {
		if (mInterpolator == null) {
			mInterpolator = new DecelerateInterpolator();
		}
		return mInterpolator;
	}

	public void setStrokeWidth(final int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}

	@Override
	public AnimatorSet createFadeAnimatorSet(float startAlpha, float endAlpha) {
		final AnimatorSet animatorSet = new AnimatorSet();
		// Animates the view's standard alpha, so the whole overlay fades, children included.
		final Animator alphaAnimator = ObjectAnimator.ofFloat(mView, "alpha", startAlpha, endAlpha);
		animatorSet.play(alphaAnimator);
		return animatorSet;
	}
}
