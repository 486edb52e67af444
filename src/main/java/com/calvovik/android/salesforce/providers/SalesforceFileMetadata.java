/*
 * Process-wide cache of one folder's file listing at a time, filled page by page by the background
 * fetch task and read by folder id. Every method synchronizes on the single instance. The
 * folder-keyed getters return null or false unless the given id matches the folder written last.
 */
package com.calvovik.android.salesforce.providers;

import com.calvovik.android.data.model.SalesforceFile;

import java.util.LinkedHashMap;
import java.util.Map;

public class SalesforceFileMetadata {

    private Map<String, SalesforceFile> mSalesforceFiles;

    private boolean mFinishedLoading;

    private String mFolderId;

    private String mErrorMessage;

    private static SalesforceFileMetadata mInstance;

    public static synchronized SalesforceFileMetadata getInstance() {
        if (mInstance == null) {
            mInstance = new SalesforceFileMetadata();
        }
        return mInstance;
    }

    public synchronized void addFiles(String folderId,
            Map<String, SalesforceFile> salesforceFiles, int pageNumber, boolean moreFilesAvailable,
            String errorMessage) {
        // Clear all cached files if this is a new folder being loaded.
        if (pageNumber == 0) {
            // Page 0 stores the caller's map itself and drops the previous folder's files. Later
            // pages merge into it, so a repeated id keeps the newer file.
            mSalesforceFiles = salesforceFiles;
        } else {
            mSalesforceFiles.putAll(salesforceFiles);
        }
        mFinishedLoading = !moreFilesAvailable;
        mFolderId = folderId;
        mErrorMessage = errorMessage;
    }

    public synchronized String getErrorMessage(String folderId) {
        return folderId.equals(mFolderId) ? mErrorMessage : null;
    }

    public synchronized Map<String, SalesforceFile> getFiles(String folderId) {
        if (!folderId.equals(mFolderId) || mSalesforceFiles == null) {
            return null;
        }
        // Returns a copy so callers can iterate it while later pages are still being merged in.
        return new LinkedHashMap<>(mSalesforceFiles);
    }

    public synchronized boolean isFinishedLoading(String folderId) {
        return folderId.equals(mFolderId) && mFinishedLoading;
    }

    /**
     * Looks the id up in whatever folder is cached, without checking the folder id.
     */
    public synchronized SalesforceFile getFile(String documentId) {
        return mSalesforceFiles != null ? mSalesforceFiles.get(documentId) : null;
    }
}
