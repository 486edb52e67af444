package com.salesforce.chatter.reactnative;

import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Allows react hooks to trigger a dev menu and allows easy opening of the dev refresh menu using double R input on emulator
 */
public class DoubleTapDevMenuRecognizer {
    /**
     * Armed by the first matching key press and cleared either by the second press or by the
     * delayed reset, so only two presses within the window count.
     */
    private boolean mDoRefresh = false;
    private static final long DOUBLE_TAP_DELAY = 200;

    /**
     * Test if the double tap event occurred
     *
     * @param keyCode the key code
     * @param view the view which is the origin of the event
     * @param expectedCode the expected double tap code
     * @return true if the double tap was triggered once first R press
     */
    private boolean didDoubleTap(int keyCode, View view, int expectedCode) {
        if (keyCode == expectedCode) {
            // Typing the same letter twice in a text field must not open the menu, so EditText
            // sources never arm or fire.
            if (view instanceof EditText) {
                // Tapping on a normal edittext shouldn't trigger a hook.
                return false;
            }
            if (mDoRefresh) {
                mDoRefresh = false;
                return true;
            } else {
                mDoRefresh = true;
                // Handler() binds to the calling thread's looper, so this must run on a thread
                // that has one; the reset fires DOUBLE_TAP_DELAY (200 ms) later. Earlier posted
                // resets are never cancelled and may clear a newer arm early.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDoRefresh = false;
                    }
                }, DOUBLE_TAP_DELAY);
            }
        }
        return false;
    }

    /**
     * Test if the double tap event occurred
     *
     *
     * @param keyCode the key code
     * @param view the view which is the origin of the event
     * @return true if the double tap was triggered when the R key is entered twice
     */
    public boolean didDoubleTapR(int keyCode, View view) {
        return didDoubleTap(keyCode, view, KeyEvent.KEYCODE_R);
    }

    /**
     * Test if the double tap event occurred
     *
     *
     * @param keyCode the key code
     * @param view the view which is the origin of the event
     * @return true if the double tap was triggered when the M key is entered twice
     */
    public boolean didDoubleTapM(int keyCode, View view) {
        return didDoubleTap(keyCode, view, KeyEvent.KEYCODE_M);
    }

    /**
     * Test if the double tap event occurred.
     *
     * @param keyCode the key code
     * @param view the view which is the origin of the event
     * @return true if the double tap event happened
     */
    public boolean didDoubleTapVolumeDown(int keyCode, View view) {
        return didDoubleTap(keyCode, view, KeyEvent.KEYCODE_VOLUME_DOWN);
    }
}
