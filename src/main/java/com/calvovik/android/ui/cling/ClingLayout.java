/*
 * A frame layout that dims itself with a background colour and cuts a highlighted shape, the
 * cling, out of that layer around a ClingTarget. Each draw erases a shared off-screen bitmap to
 * the background colour and lets the shape drawer punch its ring and hole into it. It then copies
 * the bitmap to the canvas and draws the children on top. setClingTarget moves the cling after a
 * short delay, animating through the drawer's factories, whose ObjectAnimators call this view's
 * clingRadius, clingX, clingY and strokeColor setters. Touch-downs are hit-tested and reported to
 * an optional listener, and click listeners are refused.
 */
package com.calvovik.android.ui.cling;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.calvovik.android.ui.R;

public class ClingLayout
		extends FrameLayout
		implements
		View.OnTouchListener,
		ClingDrawer.ClingDrawerProperties,
		CircleClingDrawer.ClingDrawerProperties,
		RectangleClingDrawer.ClingDrawerProperties {

	/**
	 * Static, so all instances share one buffer; it is recreated whenever this view's measured
	 * size differs from the buffer's.
	 */
	private static Bitmap sBitmapBuffer;

	public interface OnClingLayoutTouchListener {

		/**
		 * Touch down event on the ClingLayout.
		 *
		 * @param clingTarget The current cling target
		 * @param hitZone     Whether the touch is inside the cling
		 * @return If consumed the ClingLayout will not process it
		 */
		boolean onClingLayoutTouchDown(ClingTarget clingTarget, boolean hitZone);
	}

	private int mStrokeWidth;
	/**
	 * Fallback colour for targets and drawer data that carry none.
	 */
	private int mCommonStrokeColor;
	private int mBackgroundColor;
	/**
	 * 1 selects a circle, 2 a rectangle, any other value the Nil drawer.
	 */
	private int mClingShape;
	/**
	 * Null while no target is shown; dispatchDraw then skips the shape and onTouch skips the
	 * listener.
	 */
	private ClingTarget mClingTarget;
	private ClingDrawer mClingDrawer;
	private OnClingLayoutTouchListener mListener;

	public ClingLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init(context, attributeSet);
	}

	private void init(Context context, AttributeSet attributeSet) {
		if (attributeSet != null) {
			TypedArray ta = context.getTheme().obtainStyledAttributes(
					attributeSet,
					R.styleable.ClingLayout,
					0,
					0
			);

			// Colour and stroke width are set before setClingShape because updateClingDrawer
			// copies both into the drawer it builds.
			try {
				setBackgroundColor(
						ta.getColor(
								R.styleable.ClingLayout_cling_backgroundColor,
								ContextCompat.getColor(context, R.color.black_barely_transparent)
						)
				);
				setCommonStrokeColor(
						ta.getColor(
								R.styleable.ClingLayout_cling_strokeColor,
								ContextCompat.getColor(context, R.color.white)
						)
				);
				setStrokeWidth((int) ta.getDimension(
						R.styleable.ClingLayout_cling_strokeWidth,
						getResources().getDimension(R.dimen.cling_layout_stroke_width)));
				setClingShape(ta.getInt(R.styleable.ClingLayout_cling_shape, 0));
			} finally {
				ta.recycle();
			}
		}

		setOnTouchListener(this);
		// Starts hidden; an animated setClingTarget makes it visible when its animation starts.
		setVisibility(View.GONE);
	}

	/**
	 * Setup the drawer logics depending on the shape.
	 * Add support for new shapes in here.
	 */
	private void updateClingDrawer() {
		switch (mClingShape) {
			case 1:
				mClingDrawer = new CircleClingDrawer(this);
				break;
			case 2:
				mClingDrawer = new RectangleClingDrawer(this);
				break;
			default:
				mClingDrawer = new NilClingDrawer(this);
				break;
		}
		// A new drawer starts with fresh data, so only stroke width and the common colour carry
		// over from the previous shape.
		mClingDrawer.setStrokeWidth(mStrokeWidth);
		setStrokeColor(mCommonStrokeColor);
	}

	/**
	 * Create the bitmap buffer that the view will be drawn into. Then this bitmap will be
	 * drawn into the Canvas in dispatchDraw(), after a portion of it has been erased.
	 */
	private void updateBitmap() {
		// The short-circuit keeps haveBoundsChanged from reading a null buffer.
		if (sBitmapBuffer == null || haveBoundsChanged()) {
			recycleBitmap();
			sBitmapBuffer = createBitmap(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	protected Bitmap createBitmap(int w, int h) {
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	protected void recycleBitmap() {
		if (sBitmapBuffer != null &&
				!sBitmapBuffer.isRecycled()) {
			sBitmapBuffer.recycle();
		}
	}

	private boolean haveBoundsChanged() {
		return getMeasuredWidth() != sBitmapBuffer.getWidth() ||
				getMeasuredHeight() != sBitmapBuffer.getHeight();
	}

	/**
	 * Writes into whichever Point the data holds; updateData shares those objects rather than
	 * copying them.
	 */
	protected void setClingPosition(int x, int y) {
		mClingDrawer.getData().mRelativeClingPosition.x = x;
		mClingDrawer.getData().mRelativeClingPosition.y = y;
		invalidate();
	}

	// Override because we don't want any onClick listeners. Use OnClingLayoutTouchListener
	// interface if you need to handle click.
	@Override
	public final void setOnClickListener(OnClickListener l) {
		throw new RuntimeException("Do NOT implement and set OnClickListener for ClingLayout, " +
				"use the OnClingLayoutTouchListener interface instead.");
	}

	/**
	 * Returns the current drawer, so a factory taken before a shape change keeps animating the old
	 * drawer.
	 */
	public ClingAnimatorSetFactory getAnimatorSetFactory() {
		return (ClingAnimatorSetFactory) mClingDrawer;
	}

	public void setOnClingLayoutTouchListener(OnClingLayoutTouchListener listener) {
		mListener = listener;
	}

	@Override
	public void setBackgroundColor(int backgroundColor) {
		// Kept only for dispatchDraw, which erases the bitmap to it on every draw.
		mBackgroundColor = backgroundColor;
	}

	public void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
		if (mClingDrawer != null) {
			mClingDrawer.setStrokeWidth(mStrokeWidth);
		}
	}

	public void setCommonStrokeColor(int commonStrokeColor) {
		mCommonStrokeColor = commonStrokeColor;
	}

	public void setClingShape(int shape) {
		// Rebuilds the drawer only when there is none yet or the shape really changes.
		if (mClingDrawer == null || shape != mClingShape) {
			mClingShape = shape;
			updateClingDrawer();
		}
	}

	public int getClingShape() {
		return mClingShape;
	}

	/**
	 * Move the cling to the given target, optionally animating the transition.
	 */
	public void setClingTarget(final ClingTarget toTarget, final float centerYOffset, final boolean animate,
							   final Animator.AnimatorListener listener) {
		// No need to animate if transitioning to null.
		if (toTarget == null) {
			// Clears the target without animating or hiding; the shape is omitted from the next
			// draw.
			mClingTarget = null;
			return;
		}

		final AnimatorSet animSet = new AnimatorSet();
		final ClingTarget fromTarget = mClingTarget;
		animSet.setInterpolator(mClingDrawer.getInterpolator());
		animSet.setDuration(500);
		// Start the transition after a short delay.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 100 ms later on the UI thread, so the target's geometry is read after that
				// delay.
				ClingDrawerData data = mClingDrawer.newDataFromTarget(toTarget, centerYOffset);

				// Filling the colour here gives both the transform and updateData a concrete
				// colour.
				if (data.mStrokeColor == null) {
					data.mStrokeColor = mCommonStrokeColor;
				}

				if (animate) {

					// Between two different targets the existing cling morphs; a first target or
					// the same id snaps the data in and then zooms from ten times the size while
					// fading from half to full opacity, e.g. radius 20 starts at 200.
					if (fromTarget != null && fromTarget.getId() != toTarget.getId()) {
						animSet.play(getAnimatorSetFactory().createTransformAnimatorSet(data));
					} else {
						mClingTarget = toTarget;
						mClingDrawer.updateData(data);
						animSet.playTogether(
								getAnimatorSetFactory().createZoomAnimatorSet(10f, 1f, true),
								getAnimatorSetFactory().createFadeAnimatorSet(0.5f, 1f));
					}

					// The target reference is committed on end; during a morph the old one stays
					// non-null, so drawing continues.
					animSet.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							mClingTarget = toTarget;
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					});

					if (listener != null) {
						animSet.addListener(listener);
					}

					animSet.start();
				} else {
					mClingTarget = toTarget;
					invalidate();
				}
			}

		}, 100);

	}

	public void setRectClingWidthAndHeight(int clingWidth, int clingHeight) {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			RectangleClingDrawer rectDrawer = (RectangleClingDrawer) mClingDrawer;
			rectDrawer.getData().mClingWidth = clingWidth;
			rectDrawer.getData().mClingHeight = clingHeight;
			invalidate();
		}
	}

	public void setClingPosition(Point point) {
		setClingPosition(point.x, point.y);
	}

	public Point getClingPosition() {
		return mClingDrawer.getData().mRelativeClingPosition;
	}

	public void cleanup() {
		mClingTarget = null;
	}

	public AnimatorSet createHideAnimatorSet(boolean animate, boolean zoom) {
		AnimatorSet animatorSet = new AnimatorSet();
		// Without animation the view hides at once and the returned set is empty.
		if (!animate) {
			setVisibility(View.GONE);
			return animatorSet;
		}

		AnimatorSet visibilityAnimatorSet =
				getAnimatorSetFactory().createFadeAnimatorSet(1f, 0f);

		if (zoom) {
			// Zooms from 1x to 10x, the reverse of the show zoom, while fading out.
			animatorSet.playTogether(visibilityAnimatorSet,
					getAnimatorSetFactory().createZoomAnimatorSet(1f, 10f, true));
		} else {
			animatorSet.play(visibilityAnimatorSet);
		}

		animatorSet.setInterpolator(mClingDrawer.getInterpolator());
		animatorSet.setDuration(500);
		animatorSet.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(View.GONE);
				// Alpha is restored after hiding so a later show does not start fully transparent.
				setAlpha(1f);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}
		});
		return animatorSet;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Skipped until measured, because a bitmap cannot be created with a zero dimension.
		if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
			updateBitmap();

			// Erased on every draw so the previous frame's hole does not linger.
			sBitmapBuffer.eraseColor(mBackgroundColor);

			if (mClingTarget != null) {
				final Canvas c = new Canvas(sBitmapBuffer);
				mClingDrawer.draw(c);
			}
			canvas.drawBitmap(sBitmapBuffer, 0.0f, 0.0f, new Paint());

			// Children draw after the bitmap, so they sit above the dimmed layer.
			super.dispatchDraw(canvas);
		}
	}

	/**
	 * Target of the clingRadius animator; ignored unless the drawer is a circle.
	 */
	public void setClingRadius(float clingRadius) {
		if (mClingDrawer instanceof CircleClingDrawer) {
			((CircleClingDrawer) mClingDrawer).getData().mClingRadius = clingRadius;
			invalidate();
		}
	}

	public float getClingRadius() {
		if (mClingDrawer instanceof CircleClingDrawer) {
			return ((CircleClingDrawer) mClingDrawer).getData().mClingRadius;
		}
		return 0;
	}

	public void setClingWidth(int clingWidth) {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			int clingHeight = ((RectangleClingDrawer) mClingDrawer).getData().mClingHeight;
			setRectClingWidthAndHeight(clingWidth, clingHeight);
		}
	}

	public int getClingWidth() {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			return ((RectangleClingDrawer) mClingDrawer).getData().mClingWidth;
		}
		return 0;
	}

	public void setClingHeight(int clingHeight) {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			int clingWidth = ((RectangleClingDrawer) mClingDrawer).getData().mClingWidth;
			setRectClingWidthAndHeight(clingWidth, clingHeight);
		}
	}

	public int getClingHeight() {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			return ((RectangleClingDrawer) mClingDrawer).getData().mClingHeight;
		}
		return 0;
	}

	public void setClingCornerRadiusX(float clingCornerRadiusX) {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			((RectangleClingDrawer) mClingDrawer).getData().mClingCornerRadiusX = clingCornerRadiusX;
		}
	}

	public float getClingCornerRadiusX() {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			return ((RectangleClingDrawer) mClingDrawer).getData().mClingCornerRadiusX;
		}
		return 0;
	}

	public void setClingCornerRadiusY(float clingCornerRadiusY) {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			((RectangleClingDrawer) mClingDrawer).getData().mClingCornerRadiusY = clingCornerRadiusY;
		}
	}

	public float getClingCornerRadiusY() {
		if (mClingDrawer instanceof RectangleClingDrawer) {
			return ((RectangleClingDrawer) mClingDrawer).getData().mClingCornerRadiusY;
		}
		return 0;
	}

	/**
	 * setClingX and setClingY are the clingX and clingY animator targets, and each keeps the other
	 * coordinate.
	 */
	public void setClingX(int clingX) {
		setClingPosition(clingX, mClingDrawer.getData().mRelativeClingPosition.y);
	}

	public int getClingX() {
		return mClingDrawer.getData().mRelativeClingPosition.x;
	}

	public void setClingY(int clingY) {
		setClingPosition(mClingDrawer.getData().mRelativeClingPosition.x, clingY);
	}

	public int getClingY() {
		return mClingDrawer.getData().mRelativeClingPosition.y;
	}

	/**
	 * Overrides the stroke color of the current cling drawer.
	 */
	public void setStrokeColor(int strokeColor) {
		// Writes only into the drawer data; mCommonStrokeColor is left as it was.
		mClingDrawer.getData().mStrokeColor = strokeColor;
	}

	public int getStrokeColor() {
		Integer strokeColor = mClingDrawer.getData().mStrokeColor;
		return strokeColor != null ? strokeColor : mCommonStrokeColor;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Raw coordinates match the absolute centre that the drawers test against.
				boolean hitZone = mClingDrawer.touchInside((int) event.getRawX(), (int) event.getRawY());
				// Without both a listener and a target, the event falls through to return false
				// and is not consumed.
				if (mListener != null && mClingTarget != null) {
					return mListener.onClingLayoutTouchDown(mClingTarget, hitZone);
				}
				break;

			default:
				break;
		}

		return false;
	}
}
