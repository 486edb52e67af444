/*
 * Wraps work posted for later so that it runs only if the fragment is still added; otherwise an
 * info line with the operation name is logged.
 */
package com.android.mail.ui;

import androidx.fragment.app.Fragment;

import com.android.mail.utils.LogUtils;

/**
 * A runnable that does its work only while its fragment is still added, so a delayed post cannot
 * touch a fragment that has gone.
 */
public abstract class SupportFragmentRunnable implements Runnable {
    private final String mName;
    private final Fragment mFragment;

    public SupportFragmentRunnable(String name, Fragment fragment) {
        mName = name;
        mFragment = fragment;
    }

    public abstract void go();

    @Override
    public void run() {
        // This check runs each time the runnable runs, not when it is posted, so a fragment
        // detached in between is caught.
        if (!mFragment.isAdded()) {
            LogUtils.i("SupportFragmentRunnable", "Unable to run op='%s' b/c fragment is not added",
                    mName);
            return;
        }
        go();
    }
}
