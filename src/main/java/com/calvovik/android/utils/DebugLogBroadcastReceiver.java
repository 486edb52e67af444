package com.calvovik.android.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvovik.android.R;

/**
 * BroadcastReceiver which receives log file request complete result, and informs the user of the result
 */
public class DebugLogBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the activity whose view hierarchy contains the snackbar anchor view.
     */
    Activity mActivity;
    int mViewContainer;

    /**
     * The viewContainerId must name a view inside parentActivity, because the snackbar is attached
     * to it.
     */
    public DebugLogBroadcastReceiver(Activity parentActivity, int viewContainerId) {
        mActivity = parentActivity;
        mViewContainer = viewContainerId;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            // Should not happen, but just in case, do nothing
            return;
        }

        // A missing "result" extra counts as success, so only an explicit false shows the error
        // message.
        boolean success = intent.getBooleanExtra("result", true);

        int messageRes = success ? R.string.pref_send_log_for_diagnosis_finish_logging_success :
                R.string.pref_send_log_for_diagnosis_finish_logging_error;

        int colorRes = success ? R.color.color_primary : R.color.coral_minus1;

        // The activity must still be alive when the broadcast arrives, since the anchor view is
        // looked up on it.
        SnackbarUtil.makeAndShowSimpleSnackbar(context, mActivity.findViewById(mViewContainer), context.getString(messageRes), colorRes, 0);
    }
}
