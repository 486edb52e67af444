/*
 * Declares the activity methods that UI code can reach without the full activity: views, fragment
 * and loader managers, contexts, support action mode and finishing state.
 */
package com.android.mail.ui;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.view.View;

import androidx.appcompat.view.ActionMode;

public interface RestrictedActivity {

    <T extends View> T findViewById(int id);

    FragmentManager getFragmentManager();

    LoaderManager getLoaderManager();

    Context getActivityContext();

    ActionMode startSupportActionMode(ActionMode.Callback callback);

    Context getApplicationContext();

    boolean isFinishing();
}
