package com.calvovik.android.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.calvovik.android.data.CrashLogger;

/**
 * Runs a call with the account's auth token off the main thread and hands its outcome to one of
 * two callbacks on the main thread. An exception from run is stored in mException, so
 * onPostExecute calls exactly one of onSuccess or onException, then onFinally.
 */
public abstract class AuthenticatedUserTask<ResultT> extends AsyncTask<Void, Void, ResultT> {

    protected final Context mContext;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute; non-null means run
     * failed.
     */
    protected Exception mException;

    protected AuthenticatedUserTask(Context context) {
        mContext = context;
    }

    @Override
    protected ResultT doInBackground(Void... voids) {
        // The token is fetched outside the try, so only exceptions thrown by run are captured into
        // mException.
        final String authToken = RIQAccount.getAuthToken(mContext);

        ResultT result = null;

        try {
            result = run(authToken);
        } catch (Exception e) {
            mException = e;
        }

        // Null when run threw, so subclasses must look at mException rather than treat a null
        // result as failure.
        return result;
    }

    @Override
    protected void onPostExecute(ResultT result) {
        if (mException == null) {
            try {
                onSuccess(result);
            } catch (Exception e) {
                // Only failures inside onSuccess are reported to CrashLogger here; failures from
                // run go to onException without being reported.
                CrashLogger.reportException(e);
                onException(e);
            }
        } else {
            onException(mException);
        }

        // Runs after either callback, including when onSuccess threw and onException handled it.
        onFinally();
    }

    // The main thing to override! Runs on worker thread.
    protected abstract ResultT run(String accessToken) throws Exception;

    protected abstract void onSuccess(ResultT result) throws Exception;

    protected abstract void onException(Exception e);

    protected void onFinally() {}
}
