// Stand-in for the support library's ViewPropertyAnimatorUpdateListener, under the old name that
// AHBottomNavigation 2.2.0 implements.
package android.support.v4.view;

import android.view.View;

public interface ViewPropertyAnimatorUpdateListener {
    void onAnimationUpdate(View view);
}
