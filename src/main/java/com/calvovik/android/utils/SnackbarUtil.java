/*
 * Builds a Snackbar on the given view with a background resource, white text in a fixed typeface,
 * and an optional action and callback, then shows it. If the view is null or the Snackbar's text
 * view can't be found, a Toast with the same text is shown instead. The return value is the shown
 * Snackbar, or null when the Toast path ran.
 */
package com.calvovik.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.ui.TypefaceUtil;

public class SnackbarUtil {


    public static Snackbar makeAndShowSimpleSnackbar(final Context context, final View view, final CharSequence inText, final int color, final int duration) {
        // Passes 0 and null for the action, so no action is set; callback and drawable are also
        // absent.
        return makeAndShowSnackbar(context, view, inText, color, duration, 0, null, null, null);
    }

    public static Snackbar makeAndShowSnackbar(final Context context, final View view, final CharSequence inText, final int color,
                                               final int duration, final int actionTextId, final View.OnClickListener listener, final Snackbar.Callback theCallback, final Drawable drawable) {
        if (view != null) {
            final Snackbar theSnackbar = Snackbar.make(view, inText, duration);
            if (listener != null) {
                theSnackbar.setAction(actionTextId, listener);
                // -1 as an ARGB int is 0xFFFFFFFF, opaque white.
                theSnackbar.setActionTextColor(-1);
            }
            if (theCallback != null) {
                theSnackbar.addCallback(theCallback);
            }
            // `color` is applied as a background resource id, not as a color int.
            theSnackbar.getView().setBackgroundResource(color);
            TextView textView = (TextView) theSnackbar.getView().findViewById(R.id.snackbar_text);
            if (textView != null) {
                textView.setTextColor(-1);
                textView.setTypeface(TypefaceUtil.getInstance(context).getTypeface(context.getString(R.string.font_proxima_nova_regular)));
                textView.setMaxLines(40);
                if (drawable != null) {
                    // Sizes the drawable to a square one text line high.
                    drawable.setBounds(0, 0, textView.getLineHeight(), textView.getLineHeight());
                }
                theSnackbar.show();
                return theSnackbar;
            }
        }
        // Reached when view is null or the text view lookup failed. Any duration other than
        // Snackbar.LENGTH_LONG, including LENGTH_INDEFINITE, maps to a short Toast.
        final Toast toast = Toast.makeText(context, inText, duration == Snackbar.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
        return null;
    }

}
