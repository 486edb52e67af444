/*
 * Records which tutorials have been shown, as one boolean per tutorial key in a private
 * preferences file; a key that was never written reads as not shown, and clearAll makes every
 * tutorial unseen again.
 */
package com.calvovik.android.ui.cling;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialStateStore {

    private final SharedPreferences mSharedPreferences;

    public static TutorialStateStore newInstance(Context context) {
        return new TutorialStateStore(context.getApplicationContext());
    }

    private TutorialStateStore(Context context) {
        mSharedPreferences = context.getSharedPreferences("TutorialStates",Context.MODE_PRIVATE);
    }

    public boolean wasTutorialShown(String tutorialKey) {
        return mSharedPreferences.getBoolean(tutorialKey,false);
    }

    public void markTutorialAsShown(String tutorialKey) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        // apply() writes to disk in the background, but later reads in this process see the new
        // value at once.
        editor.putBoolean(tutorialKey,true).apply();
    }

    public void clearAll() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.clear().apply();
    }
}
