// Stand-in for the support library's AppCompatResources, under the old name that
// AHBottomNavigation 2.2.0 calls: hands on to AndroidX's.
package android.support.v7.content.res;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class AppCompatResources {
    public static Drawable getDrawable(Context context, int resId) {
        return androidx.appcompat.content.res.AppCompatResources.getDrawable(context, resId);
    }
}
