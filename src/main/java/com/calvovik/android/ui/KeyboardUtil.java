/*
 * Static helpers that get the InputMethodManager from a context to show or hide the soft keyboard,
 * and read the configuration to tell whether a hardware keyboard is present. All of them except
 * hasHardwareKeyboard return quietly on a null context, activity or view.
 */
package com.calvovik.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard.
 */
public class KeyboardUtil {

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // The view is focused first, because showSoftInput acts on the view that holds input
        // focus.
        view.requestFocus();
        getInputMethodManager(context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Opens the keyboard even where the system would not show it on its own (no focused text view
     * yet, or landscape full-screen editing).
     */
    public static void forceShowKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        getInputMethodManager(activity).toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    public static void dismissKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        // Hiding works through the window token, so any view attached to the window will do.
        getInputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the activity's focused view, whichever that is.
     */
    public static void hideSoftKeyBoard(Activity activity) {
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // With nothing focused, the decor view stands in because it shares the window's token.
        dismissKeyboard(activity, focused != null ? focused : activity.getWindow().getDecorView());
    }

    public static boolean hasHardwareKeyboard(Context context) {
        // Only KEYBOARD_NOKEYS means no keys, so any other value, including undefined, counts as a
        // keyboard.
        return context.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
