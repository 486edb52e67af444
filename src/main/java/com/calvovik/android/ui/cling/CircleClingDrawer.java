/*
 * Draws a circular highlight: a ring in the stroke colour around a transparent disc, sized to pass
 * through the corners of the target's bounding box. newDataFromTarget turns a ClingTarget into
 * CircleClingDrawerData, draw paints whatever getData holds, and touchInside tests raw screen
 * touches against the absolute centre. The animator factories drive the host view's clingRadius,
 * clingX, clingY and strokeColor properties, whose ClingLayout setters write back into this
 * drawer's data and invalidate, so each frame redraws through draw. A transform copies the target
 * data in with updateData only when its animator set ends.
 */
package com.calvovik.android.ui.cling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Canvas;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer for circle-shaped cling.
 */
public class CircleClingDrawer extends ClingDrawer<CircleClingDrawerData> {

	/**
	 * View has to implement this interface.
	 */
	public interface ClingDrawerProperties extends ClingDrawer.ClingDrawerProperties {
	}

	/**
	 * super already requires the base marker interface; this check also requires the
	 * circle-specific one, which createTransformAnimatorSet later casts mView to.
	 */
	public CircleClingDrawer(View view) {
		super(view);

		if (!(view instanceof ClingDrawerProperties)) {
			throw new RuntimeException("The view must implement the interface.");
		}
	}

	@Override
	public CircleClingDrawerData getData() {
		// Created on first use because ClingLayout.setStrokeColor writes into the data right after
		// the drawer is built.
		if (mData == null) {
			mData = new CircleClingDrawerData();
		}
		return mData;
	}

	@Override
	public void updateData(CircleClingDrawerData data) {
		// The base copies the positions and any non-null stroke colour, so only the
		// circle-specific radius is added here.
		super.updateData(data);
		getData().mClingRadius = data.mClingRadius;
	}

	@Override
	public CircleClingDrawerData newDataFromTarget(ClingTarget clingTarget, float centerYOffset) {
		CircleClingDrawerData data = new CircleClingDrawerData();

		data.mRelativeClingPosition = clingTarget.getRelativeCenter();
		data.mAbsoluteClingPosition = clingTarget.getAbsoluteCenter();

		if (clingTarget.getStrokeColor() != null) {
			data.mStrokeColor = clingTarget.getStrokeColor();
		}

		// Half the diagonal plus the margin makes the circle pass through the box corners: a 30x40
		// target with margin 5 gives sqrt(900+1600)=50, halved to 25, plus 5 is 30.
		data.mClingRadius = calculateRadiusByWidthAndHeight(clingTarget.getWidth(),
				clingTarget.getHeight()) + clingTarget.getMargin();

		return data;
	}

	public static float calculateRadiusByWidthAndHeight(int width, int height) {
		return calculateDistanceByWidthAndHeight(width, height) / 2;
	}

	/**
	 * touchInside passes signed offsets here, which squaring makes sign-free.
	 */
	public static float calculateDistanceByWidthAndHeight(int width, int height) {
		return (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
	}

	@Override
	public void draw(Canvas canvas) {
		// A null colour leaves the paint with whatever colour it last had.
		if (getData().mStrokeColor != null) {
			mStrokePaint.setColor(getData().mStrokeColor);
		}
		// Order matters: the outer disc of radius plus stroke width is painted first, then the
		// eraser disc of the bare radius clears its middle, leaving a ring as wide as the stroke;
		// multiply with zero source alpha yields zero alpha, so the dimmed pixels become
		// transparent.
		canvas.drawCircle(getData().mRelativeClingPosition.x, getData().mRelativeClingPosition.y,
				getData().mClingRadius + mStrokeWidth, mStrokePaint);
		canvas.drawCircle(getData().mRelativeClingPosition.x, getData().mRelativeClingPosition.y,
				getData().mClingRadius, mEraserPaint);
	}

	@Override
	public boolean touchInside(int touchX, int touchY) {
		// Uses the absolute centre because ClingLayout passes raw screen coordinates; centre
		// (100,100), radius 20, stroke 4 and touch (115,118) give sqrt(225+324)≈23.4, within 24,
		// so a touch on the ring counts.
		float distance = calculateDistanceByWidthAndHeight(touchX - getData().mAbsoluteClingPosition.x,
				touchY - getData().mAbsoluteClingPosition.y);

		return distance <= getData().mClingRadius + mStrokeWidth;
	}

	@Override
	public AnimatorSet createZoomAnimatorSet(float startScale, float endScale, boolean isZoomIn) {
		// Scales are applied to the diameter and passed as widths with zero heights, so the
		// half-diagonal comes back as half the scaled width: radius 20 and scale 10 give width 400
		// and start radius 200, scale 1 gives 40 and 20.
		float diameter = getData().mClingRadius * 2;
		return createZoomAnimatorSet(
				(int) (startScale * diameter), (int) (endScale * diameter), 0, 0, 0, 0, 0, 0, isZoomIn);
	}

	public AnimatorSet createZoomAnimatorSet(int circleWidthStart, int circleWidthEnd,
											 int circleHeightStart, int circleHeightEnd,
											 float xToRemainStart, float yToRemainStart,
											 float xToRemainEnd, float yToRemainEnd,
											 boolean isZoomIn) {
		AnimatorSet animatorSet = new AnimatorSet();
		// With zero height the half-diagonal is just width/2; the remain offsets and isZoomIn do
		// not affect the result.
		float startRadius = calculateRadiusByWidthAndHeight(circleWidthStart, circleHeightStart);
		float endRadius = calculateRadiusByWidthAndHeight(circleWidthEnd, circleHeightEnd);

		// Drives the host view's clingRadius setter, which writes into this drawer's data and
		// invalidates.
		Animator circleClingAnim = ObjectAnimator.ofFloat(mView, "clingRadius", startRadius, endRadius);
		animatorSet.play(circleClingAnim);
		return animatorSet;
	}

	@Override
	public AnimatorSet createTransformAnimatorSet(final CircleClingDrawerData toData) {
		AnimatorSet animatorSet = new AnimatorSet();
		List<Animator> animatorList = new ArrayList<Animator>();

		ClingDrawerProperties clingDrawer = (ClingDrawerProperties) mView;

		// Only properties that differ get an animator, so unchanged values are left alone during
		// the transform.
		if (getData().mClingRadius != toData.mClingRadius) {
			animatorList.add(ObjectAnimator.ofFloat(clingDrawer, "clingRadius",
					getData().mClingRadius, toData.mClingRadius));
		}

		// Positions animate as ints through the view's setClingX and setClingY, in coordinates
		// relative to the layout.
		if (getData().mRelativeClingPosition.x != toData.mRelativeClingPosition.x) {
			animatorList.add(ObjectAnimator.ofInt(clingDrawer, "clingX",
					getData().mRelativeClingPosition.x, toData.mRelativeClingPosition.x));
		}

		if (getData().mRelativeClingPosition.y != toData.mRelativeClingPosition.y) {
			animatorList.add(ObjectAnimator.ofInt(clingDrawer, "clingY",
					getData().mRelativeClingPosition.y, toData.mRelativeClingPosition.y));
		}

		// Colour is blended with ArgbEvaluator only when both colours are known and differ;
		// otherwise a non-null new colour is applied at the end by updateData.
		if (toData.mStrokeColor != null && getData().mStrokeColor != null &&
				toData.mStrokeColor.intValue() != getData().mStrokeColor.intValue()) {
			animatorList.add(ObjectAnimator.ofObject(clingDrawer, "strokeColor",
					new ArgbEvaluator(), getData().mStrokeColor, toData.mStrokeColor));
		}

		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Commits the target data afterwards, including the absolute centre used by
				// touchInside, which no animator changes.
				updateData(toData);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}
		});

		animatorSet.playTogether(animatorList);
		return animatorSet;
	}
}
