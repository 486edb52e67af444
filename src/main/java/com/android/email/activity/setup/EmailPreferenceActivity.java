/*
 * Forwards the mail settings request to the app's own settings screen and closes itself.
 */
package com.android.email.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The mail settings entry of the app: the app keeps its mail settings in its own settings
 * screen, so this hands the request on to it.
 */
public class EmailPreferenceActivity extends Activity {
    /** The app's settings screen. */
    static final String SETTINGS_ACTIVITY = "com.calvovik.android.crm.prefs.RIQPreferenceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The forwarded intent is a copy of the incoming one, so its action, data and extras carry
        // over and only the target class changes.
        Intent intent = new Intent(getIntent());
        intent.setClassName(this, SETTINGS_ACTIVITY);
        startActivity(intent);
        // Finishing right away keeps this screen out of the back stack.
        finish();
    }
}
