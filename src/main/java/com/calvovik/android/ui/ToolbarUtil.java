package com.calvovik.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * This class holds the Toolbar util method(s)
 */
public class ToolbarUtil {

    /**
     * Find the Toolbar's Home button
     *
     * @param toolbar {@link Toolbar} instance
     * @return The Home button instance (View)
     */
    public static View findHomeButton(Toolbar toolbar) {
        // The first ImageButton child is taken as home. This assumes the navigation button is the
        // first image button added to the toolbar, which holds only before menu or custom buttons
        // are inserted.
        if (toolbar == null) {
            return null;
        }

        for (int index = 0; index < toolbar.getChildCount(); index++) {
            View view = toolbar.getChildAt(index);
            if (view instanceof ImageButton) {
                return view;
            }
        }

        return null;
    }

    /**
     * Returns the action bar custom view
     *
     * @param activity The Activity
     * @return The custom view object if exist, otherwise null
     */
    public static View getActionBarCustomView(Activity activity) {
        if (activity == null) {
            return null;
        } else if (activity instanceof AppCompatActivity) { // AppCompatActivity
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            return appCompatActivity.getSupportActionBar() != null ? appCompatActivity.getSupportActionBar().getCustomView() : null;
        } else { // Plain Activity
            return activity.getActionBar() != null ? activity.getActionBar().getCustomView() : null;
        }
    }

    /**
     * Gets the status bar height in pixel.
     *
     * @param context The context instance.
     * @return           The height of status bar in pixel
     */
    public static int getStatusBarHeight(Context context) {
        // This reads a framework dimen by name at runtime. getIdentifier returns 0 when the name
        // is not found, so the result is 0 rather than an exception.
        int resourceId = context.getResources().getIdentifier(
                "status_bar_height", "dimen", "android");
        return (resourceId > 0) ?
                context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Apply the given typeface to the Toolbar Title
     *
     * @param context      The context instance.
     * @param toolbar      The toolbar instance
     * @param typefaceStringRes  The string resource ID of typeface
     * @return             true on success, false otherwise.
     */
    public static boolean applyTypeface(Context context, Toolbar toolbar, int typefaceStringRes) {
        int childCount = toolbar.getChildCount();
        for (int index = 0; index < childCount; index++) {
            View child = toolbar.getChildAt(index);
            if (child instanceof TextView) {
                TextView titleTextView = ((TextView) child);
                // The title view is found by matching its text to the toolbar title, so this fails
                // when there is no title or when another TextView shows the same text.
                if (TextUtils.equals(toolbar.getTitle(), titleTextView.getText())) {
                    // The string resource holds an asset path, which is resolved through the
                    // shared typeface cache; a null typeface resets the view to the default font.
                    Typeface typeface = TypefaceUtil.getInstance(context).getTypeface(context.getString(typefaceStringRes));
                    titleTextView.setTypeface(typeface);
                    // This also forces the title size to 18sp, overriding any styled size.
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    return true;
                }
            }
        }
        return false;
    }
}
