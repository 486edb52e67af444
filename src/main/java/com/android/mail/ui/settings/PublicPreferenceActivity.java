/*
 * Relays an external settings intent to the settings activity class the application stores in a
 * static field, then closes itself.
 */
package com.android.mail.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The settings entry others may start; it opens the settings screen the application registered
 * in {@link #sPreferenceActivityClass}.
 */
public class PublicPreferenceActivity extends Activity {
    /** The settings screen, set by the application at start. */
    public static Class<? extends Activity> sPreferenceActivityClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sPreferenceActivityClass != null) {
            // The new intent is built from the incoming one, so its action, data and extras reach
            // the settings screen.
            final Intent intent = new Intent(getIntent());
            intent.setClass(this, sPreferenceActivityClass);
            startActivity(intent);
        }
        // Runs whether or not a class was set, so with no class nothing opens and this screen
        // still closes.
        finish();
    }
}
