/*
 * Background task that pages through one listing of Salesforce files for a parent document. Each
 * fetched page goes into the SalesforceFileMetadata singleton under the parent id. After every
 * request, observers of the parent's child-documents URI are notified so they can re-read the
 * cache.
 */
package com.calvovik.android.salesforce.providers;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.DocumentsContract;

import com.calvovik.android.data.model.SalesforceAbstractDTO;
import com.calvovik.android.data.model.SalesforceFile;
import com.calvovik.android.data.network.SalesforceNetworkUtil;

import java.util.HashMap;
import java.util.Map;

public class SalesforceFileTask extends AsyncTask<Void, Void, Void> {

    private String mAuthToken;

    /**
     * Selects which listing to fetch. Any value other than the five named ones is passed through
     * as the type of an external-documents request.
     */
    private String mType;

    /**
     * Only the synced and external-documents requests use this id.
     */
    private String mId;

    private Context mContext;

    private String mParentDocumentId;

    private String mUrl;

    public SalesforceFileTask(Context context, String parentDocumentId, String type, String authToken,
            String id, String url) {
        mAuthToken = authToken;
        mParentDocumentId = parentDocumentId;
        mType = type;
        mId = id;
        mUrl = url;
        mContext = context;

    }

    /**
     * Returns null because results reach readers only through the metadata cache and the change
     * notification, not through onPostExecute.
     */
    @Override
    protected Void doInBackground(Void... params) {
        SalesforceAbstractDTO abstractDTOResponse;
        int pageNumber = 0;
        boolean moreFilesAvailable;

        do {
            // The recent and external-connection requests take no page number, so pageNumber only
            // shapes the other requests.
            if ("recent".equals(mType)) {
                abstractDTOResponse = SalesforceNetworkUtil.getRecentDocuments(mUrl, mAuthToken);
            } else if ("shared".equals(mType)) {
                abstractDTOResponse =
                        SalesforceNetworkUtil.getSharedDocuments(mUrl, mAuthToken, pageNumber);
            } else if ("owned".equals(mType)) {
                abstractDTOResponse =
                        SalesforceNetworkUtil.getOwnedDocuments(mUrl, mAuthToken, pageNumber);
            } else if ("synced".equals(mType)) {
                abstractDTOResponse =
                        SalesforceNetworkUtil.getSyncedDocuments(mUrl ,mAuthToken, mId, pageNumber);
            } else if ("external".equals(mType)) {
                abstractDTOResponse =
                        SalesforceNetworkUtil.fetchExternalConnections(mUrl, mAuthToken);
            } else {
                abstractDTOResponse = SalesforceNetworkUtil.getExternalDocuments(mUrl, mAuthToken, mType,
                        mId, pageNumber);
            }

            if (abstractDTOResponse != null) {
                // A non-null next-page URL is the only signal that more pages exist. The next
                // request is still built from pageNumber, not from that URL.
                moreFilesAvailable = abstractDTOResponse.nextPageUrl != null;
                // Files are keyed by id, so a duplicate id within one page keeps the last
                // occurrence.
                Map<String, SalesforceFile> filesMap = new HashMap<>();

                if (abstractDTOResponse.getFiles() != null) {
                    for (SalesforceFile file : abstractDTOResponse.getFiles()) {
                        filesMap.put(file.getId(), file);
                    }
                }
                // Page 0 replaces whatever folder was cached and later pages merge into it. Each
                // page's message overwrites the previous one, so the cache holds the latest page's
                // error.
                SalesforceFileMetadata.getInstance()
                        .addFiles(mParentDocumentId, filesMap, pageNumber, moreFilesAvailable,
                                abstractDTOResponse.message);
                // Advances only after a successful response, so a page that comes back null is
                // never counted.
                pageNumber++;
            } else {
                // A null response ends the loop without touching the cache. Files from earlier
                // pages stay, and if the previous page reported more to come, the cache keeps
                // reporting loading as unfinished.
                moreFilesAvailable = false;
            }
            // Sent after every request, including a failed one, so observers re-query even when
            // nothing new was stored.
            mContext.getContentResolver().notifyChange(
                    DocumentsContract.buildChildDocumentsUri("com.calvovik.android.providers.documents",
                            mParentDocumentId), null);

        } while (moreFilesAvailable);
        return null;
    }
}
