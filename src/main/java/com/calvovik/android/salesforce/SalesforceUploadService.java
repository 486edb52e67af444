/*
 * Background job that uploads a batch of attachments to Salesforce, one request at a time. Callers
 * put an ArrayList of SalesforceUploadRequest under the "requests" extra and call enqueueWork;
 * onHandleWork opens each attachment through the ContentResolver, buffers it and passes it to
 * SalesforceNetworkUtil. A failure on one request is logged and reported, and the loop goes on to
 * the next.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.JobIntentService;

import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.android.data.util.JobIdConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SalesforceUploadService extends JobIntentService {
    private static final String TAG = "SalesforceUploadService";

    @Override
    protected void onHandleWork(final Intent intent) {
        final ArrayList<SalesforceUploadRequest> requestList =
                intent.getParcelableArrayListExtra("requests");
        // A missing extra means there is nothing to upload.
        if (requestList == null) {
            return;
        }
        for (final SalesforceUploadRequest request : requestList) {
            InputStream inputStream = null;
            try {
                final Uri uri = Uri.parse(request.mAttachmentUri);
                // openInputStream can throw for a missing file or a denied permission; both are
                // caught per request.
                inputStream = this.getApplicationContext().getContentResolver().openInputStream(uri);
                if (inputStream != null) {
                    inputStream = new BufferedInputStream(inputStream);
                    SalesforceNetworkUtil.uploadFileToSalesCloud(
                            request.mBaseUri, request.mSalesforceToken,
                            inputStream, request.mFilename,
                            request.mSalesforceObjectId);
                } else {
                    Log.e(TAG, "Error opening attachment, ContentResolver returned null");
                }
            } catch (final IOException | SecurityException e) {
                Log.e(TAG, "Error opening attachment: " + request.mAttachmentUri, e);
                CrashLogger.reportException(e);
            } finally {
                // The stream is closed even after a failed upload, and close errors are ignored.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException ignored) {
                    }
                }
            }
        }
    }

    public static void enqueueWork(Context context, Intent intent) {
        // Uses the fixed job ID that JobIntentService needs for this service class.
        JobIntentService
                .enqueueWork(context, SalesforceUploadService.class, JobIdConstants.SALESFORCE_UPLOAD_SERVICE_JOB_ID, intent);
    }
}
