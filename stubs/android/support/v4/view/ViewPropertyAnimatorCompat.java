// Stand-in for the support library's ViewPropertyAnimatorCompat, under the old name that
// AHBottomNavigation 2.2.0 calls: hands on to AndroidX's animator of the same view.
package android.support.v4.view;

import android.view.animation.Interpolator;

/**
 * Offers only these six calls; the support library's class also has alpha, scale, rotation and
 * other properties.
 */
public final class ViewPropertyAnimatorCompat {
    private final androidx.core.view.ViewPropertyAnimatorCompat mAnimator;

    ViewPropertyAnimatorCompat(androidx.core.view.ViewPropertyAnimatorCompat animator) {
        mAnimator = animator;
    }

    public ViewPropertyAnimatorCompat setDuration(long duration) {
        mAnimator.setDuration(duration);
        return this;
    }

    public ViewPropertyAnimatorCompat setInterpolator(Interpolator interpolator) {
        mAnimator.setInterpolator(interpolator);
        return this;
    }

    public ViewPropertyAnimatorCompat translationY(float value) {
        mAnimator.translationY(value);
        return this;
    }

    public ViewPropertyAnimatorCompat setUpdateListener(final ViewPropertyAnimatorUpdateListener listener) {
        mAnimator.setUpdateListener(listener == null ? null : listener::onAnimationUpdate);
        return this;
    }

    public void cancel() {
        mAnimator.cancel();
    }

    public void start() {
        mAnimator.start();
    }
}
