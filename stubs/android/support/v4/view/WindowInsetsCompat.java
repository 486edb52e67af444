// Stand-in for the support library's WindowInsetsCompat, the type AHBottomNavigation 2.2.0's
// CoordinatorLayout behaviour passes on; it carries nothing, since no support CoordinatorLayout
// exists here to hand insets to it.
package android.support.v4.view;

public class WindowInsetsCompat {
}
