/*
 * Runs an authenticated background task behind a non-cancelable, indeterminate progress dialog.
 * start shows the dialog on the calling thread, then launches the task either on mExecutor or on
 * AsyncTask's default executor. Each completion callback closes the dialog.
 */
package com.calvovik.android.auth;

import android.app.ProgressDialog;
import android.content.Context;

import java.util.concurrent.Executor;

/**
 * Base class for asynchronous tasks that should display progress dialog while running in the
 * background. Declare an Activity as a "parent context" for creating the dialog.
 */
public abstract class AuthenticatedProgressDialogTask<ResultT> extends AuthenticatedUserTask<ResultT> {

    protected ProgressDialog mProgress;

    /**
     * Left null, start uses execute(); a subclass may set it before start to pick its own
     * executor.
     */
    protected Executor mExecutor = null;
    private final CharSequence mMessage;

    protected AuthenticatedProgressDialogTask(Context context, int messageResId) {
        super(context);
        mMessage = getString(context, messageResId);
    }

    protected AuthenticatedProgressDialogTask(Context context, CharSequence message) {
        super(context);
        mMessage = message;
    }

    /**
     * The reference is cleared only when the dialog is showing. So calling this again after
     * onSuccess or onException, as onFinally does, changes nothing.
     */
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Any earlier dialog is closed first, so repeated calls leave only one on screen.
     */
    protected void showIndeterminate(Context context) {
        dismissProgress();
        final ProgressDialog progress = new ProgressDialog(context);
        mProgress = progress;
        progress.setMessage(mMessage);
        progress.setInverseBackgroundForced(true);
        progress.setIndeterminate(true);
        // The user cannot back out of the dialog; it closes only through dismissProgress.
        progress.setCancelable(false);
        progress.show();
    }

    public AuthenticatedProgressDialogTask<ResultT> start() {
        // The dialog uses the context given to the constructor, and AsyncTask requires execute to
        // be called on the main thread.
        showIndeterminate(mContext);
        if (mExecutor == null) {
            execute();
        } else {
            executeOnExecutor(mExecutor);
        }
        return this;
    }

    @Override
    protected void onSuccess(ResultT result) throws Exception {
        dismissProgress();
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        dismissProgress();
    }

    @Override
    protected void onFinally() throws RuntimeException {
        dismissProgress();
        // Dismisses before the superclass hook, so subclass cleanup runs with the dialog already
        // gone.
        super.onFinally();
    }

    protected String getString(Context context, int messageResId) {
        return context.getString(messageResId);
    }
}
