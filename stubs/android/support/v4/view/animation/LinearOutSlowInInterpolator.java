// Stand-in for the support library's LinearOutSlowInInterpolator, under the old name that
// AHBottomNavigation 2.2.0 uses: AndroidX's curve.
package android.support.v4.view.animation;

public class LinearOutSlowInInterpolator
        extends androidx.interpolator.view.animation.LinearOutSlowInInterpolator {
}
