/*
 * Builds view animations that resize, rotate, scale and fade views, all started through the
 * private start helper, which sets the duration, picks a default interpolator and wires an
 * optional end callback. Expand and collapse change the layout height on every frame and call
 * requestLayout, so the surrounding layout reflows while they run. Rotate, bounce and switchView
 * only change how the view is drawn. Each method starts its animation at once and returns it.
 */
package com.calvovik.android.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * View animations shared by the screens: vertical expand and collapse by layout height, rotation
 * of a visual clue, a bounce, and a cross fade from one view to another.
 */
public class AnimUtil {

    /**
     * Grows the view from height 0 to the height it wants, then leaves it at wrap_content.
     */
    public static Animation verticalExpand(final View view, long duration, Runnable endAction) {
        // Measures against the parent's width with no height limit, so getMeasuredHeight gives the
        // full height the content wants, whatever height the view has now.
        view.measure(View.MeasureSpec.makeMeasureSpec(getParentWidth(view), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // wrapAtEnd is true, so the last frame sets WRAP_CONTENT instead of the measured pixel
        // value, and later content changes still resize the view.
        return verticalExpand(view, duration, 0, view.getMeasuredHeight(), endAction, true);
    }

    /**
     * Grows the view from minHeight to maxHeight and keeps that height.
     */
    public static Animation verticalExpand(final View view, long duration, int minHeight, int maxHeight,
                                           Runnable endAction) {
        return verticalExpand(view, duration, minHeight, maxHeight, endAction, false);
    }

    private static Animation verticalExpand(final View view, long duration, final int minHeight,
                                            final int maxHeight, Runnable endAction, final boolean wrapAtEnd) {
        // The view is set to minHeight before it is made visible, so it appears at that height and
        // not at its old one.
        view.getLayoutParams().height = minHeight;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The height is interpolated linearly. For min 0, max 200 and time 0.5 it is
                // (int)(200 * 0.5) = 100. The cast rounds intermediate heights down, and only at
                // exactly 1 with wrapAtEnd does the height become WRAP_CONTENT.
                view.getLayoutParams().height = interpolatedTime == 1 && wrapAtEnd
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : minHeight + (int) ((maxHeight - minHeight) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        return start(view, animation, duration, null, endAction);
    }

    /**
     * Shrinks the view from its height to 0 and then makes it GONE.
     */
    public static Animation verticalCollapse(final View view, long duration, Runnable endAction) {
        return verticalCollapse(view, duration, null, 0, endAction);
    }

    /**
     * Shrinks the view from its height to minHeight; at 0 the view ends GONE.
     */
    public static Animation verticalCollapse(final View view, long duration, Interpolator interpolator,
                                             final int minHeight, final Runnable endAction) {
        // The start height is read once, from the last measure pass, so the collapse starts from
        // the height last laid out even when the layout params say WRAP_CONTENT.
        final int startHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1 && minHeight == 0) {
                    view.setVisibility(View.GONE);
                }
                // Example: startHeight 300 and minHeight 60 at time 0.5 give 300 - (int)(240 *
                // 0.5) = 180. At time 1 the height is exactly minHeight, and only a minHeight of 0
                // also sets GONE.
                view.getLayoutParams().height = startHeight - (int) ((startHeight - minHeight) * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        return start(view, animation, duration, interpolator, endAction);
    }

    /**
     * Turns the view around its centre from fromDegrees to toDegrees; the end angle is kept.
     */
    public static Animation rotate(View view, float fromDegrees, float toDegrees, long duration) {
        RotateAnimation animation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Fill-after keeps the end angle drawn once the animation stops; the view's own rotation
        // property is left unchanged.
        animation.setFillAfter(true);
        return start(view, animation, duration, null, null);
    }

    /**
     * Scales the view up and lets it spring back, as feedback for a tap.
     */
    public static Animation bounceView(View view) {
        // Scales from 1x to 1.3x around the centre. REVERSE with one repeat plays it back down, so
        // the bounce is two runs of 150 ms.
        ScaleAnimation animation = new ScaleAnimation(1f, 1.3f, 1f, 1.3f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        return start(view, animation, 150, new OvershootInterpolator(), null);
    }

    /**
     * Fades fromView out and toView in; fromView is GONE at the end. The returned animation is the
     * one on toView.
     */
    public static Animation switchView(final View fromView, final View toView, long duration, Runnable endAction) {
        AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
        // The fade-out takes the first half of the duration, and its end callback hides fromView
        // so it stops taking layout space.
        start(fromView, fadeOut, duration / 2, null, new Runnable() {
            @Override
            public void run() {
                fromView.setVisibility(View.GONE);
            }
        });
        toView.setVisibility(View.VISIBLE);
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
        // Offset and fade-in length together cover the total. For 301 ms the fade-out runs 150 ms,
        // and the fade-in waits 150 ms and then runs 301 - 150 = 151 ms, so integer division loses
        // no time.
        fadeIn.setStartOffset(duration / 2);
        return start(toView, fadeIn, duration - duration / 2, null, endAction);
    }

    private static Animation start(View view, Animation animation, long duration, Interpolator interpolator,
                                   final Runnable endAction) {
        animation.setDuration(duration);
        // A null interpolator means AccelerateDecelerateInterpolator, so callers pass null to get
        // the default.
        animation.setInterpolator(interpolator != null ? interpolator : new AccelerateDecelerateInterpolator());
        if (endAction != null) {
            // A listener set by the caller on the returned animation replaces this one.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    endAction.run();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        }
        // startAnimation replaces any view animation already running on the same view.
        view.startAnimation(animation);
        return animation;
    }

    private static int getParentWidth(View view) {
        // Before the view is attached it has no parent, so the screen width is the bound.
        View parent = (View) view.getParent();
        return parent != null ? parent.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
    }
}
