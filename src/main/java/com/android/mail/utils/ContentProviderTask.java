/*
 * Runs content provider updates on the AsyncTask thread pool so the caller's thread is not
 * blocked.
 */
package com.android.mail.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

/** Content provider writes done off the main thread. */
public class ContentProviderTask {
    /**
     * Private, so the class serves only as a holder for the nested task.
     */
    private ContentProviderTask() {
    }

    /** Updates the rows of a uri in the background. */
    public static class UpdateTask extends AsyncTask<Void, Void, Integer> {
        private ContentResolver mResolver;
        private Uri mUri;
        private ContentValues mValues;
        private String mSelection;
        private String[] mSelectionArgs;

        /**
         * The arguments are stored before execution starts so the background thread reads them. An
         * AsyncTask runs only once, so each update needs a new UpdateTask.
         */
        public void run(ContentResolver resolver, Uri uri, ContentValues values, String selection,
                String[] selectionArgs) {
            mResolver = resolver;
            mUri = uri;
            mValues = values;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            executeOnExecutor(THREAD_POOL_EXECUTOR);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The updated row count becomes the task's result; the task has no onPostExecute that
            // uses it.
            return mResolver.update(mUri, mValues, mSelection, mSelectionArgs);
        }
    }
}
