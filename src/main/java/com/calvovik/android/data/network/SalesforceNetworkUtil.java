/*
 * Wraps the Salesforce calls the app makes. CRM query, search and favorite saving go through the
 * API service from NetworkApi; query results are folded into a SalesforceCrmResponse and wrapped
 * in a Resource. Document listing and file download use the core service after the instance URL
 * and token are set on NetworkApi, and downloads are streamed to a temp file in the cache
 * directory that is renamed only once complete. Attachment upload bypasses Retrofit and streams a
 * hand-built JSON body over an HttpURLConnection.
 */
package com.calvovik.android.data.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceAbstractDTO;
import com.calvovik.android.data.model.SalesforceBatchDTO;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceExternalFileDTO;
import com.calvovik.android.data.model.SalesforceOwnedDTO;
import com.calvovik.android.data.model.SalesforceRecentDTO;
import com.calvovik.android.data.model.SalesforceSyncedDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceCoreApiService;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryResultDTO;
import com.calvovik.crmprovider.dto.client.CrmSearchDTO;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

public class SalesforceNetworkUtil {

    /**
     * Runs the CRM query synchronously and converts the list of per-type results with the list
     * overload of toSalesforceCrmResponse. An IQHttpException is logged and returned as
     * Resource.error instead of being thrown.
     */
    public static Resource<SalesforceCrmResponse> queryCrmData(String actorId, CrmQueryDTO query) {
        SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        try {
            // execute() blocks until the response arrives. A null body still gives a success
            // holding an empty SalesforceCrmResponse, because the converter returns a fresh object
            // for null.
            return Resource.success(toSalesforceCrmResponse(salesforceApiService.queryCrmData(actorId, query).execute().body()));
        } catch (IQHttpException exception) {
            Log.e("SalesforceNetworkUtil", "Error getting crm data", exception);
            return Resource.error(exception);
        }
    }

    /**
     * Merges several query results, one per object type, into a single response. Each result's
     * records go into the list for its type string and its totalSize is added to mSize. Results
     * with a null type string are skipped entirely.
     */
    public static SalesforceCrmResponse toSalesforceCrmResponse(List<CrmQueryResultDTO> responses) {
        SalesforceCrmResponse salesforceCrmResponse = new SalesforceCrmResponse();
        if (responses == null) {
            return salesforceCrmResponse;
        }

        for (CrmQueryResultDTO response : responses) {
            if (response.getTypeString() == null) {
                continue;
            }
            response.isAllEmailsInternal();
            String responseType = response.getTypeString();
            // For example, a Contact result with totalSize 3 followed by a Lead result with
            // totalSize 2 leaves three contacts, two leads and mSize 5.
            switch (responseType) {
                case "Contact":
                    salesforceCrmResponse.mContacts.addAll(response.getContacts());
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
                case "Lead":
                    salesforceCrmResponse.mLeads.addAll(response.getLeads());
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
                case "Case":
                    if (response.getCases() != null) {
                        salesforceCrmResponse.mCases.addAll(response.getCases());
                    }
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
                case "Account":
                    if (response.getAccounts() != null) {
                        salesforceCrmResponse.mAccounts.addAll(response.getAccounts());
                        salesforceCrmResponse.mSize += response.getTotalSize();
                    }
                    break;
                case "Opportunity":
                    salesforceCrmResponse.mOpportunities.addAll(response.getOpportunities());
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
                case "Task":
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    if (response.getTasks() != null) {
                        salesforceCrmResponse.mTasks.addAll(response.getTasks());
                    }
                    break;
                case "User":
                    salesforceCrmResponse.mUsers.addAll(response.getUsers());
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
                case "EmailTemplate":
                    if (response.getEmailTemplates() != null) {
                        salesforceCrmResponse.mSize += response.getTotalSize();
                        salesforceCrmResponse.mEmailTemplates.addAll(response.getEmailTemplates());
                    }
                    if (response.getFolders() != null) {
                        salesforceCrmResponse.mSize += response.getTotalSize();
                        salesforceCrmResponse.mFolders.addAll(response.getFolders());
                    }
                    break;
                case "Folder":
                    if (response.getFolders() != null) {
                        salesforceCrmResponse.mSize += response.getTotalSize();
                        salesforceCrmResponse.mFolders.addAll(response.getFolders());
                    }
                    break;
                // Any type string not listed above is treated as a custom object type, and its
                // records come keyed by type name from getCustomObjectsByType.
                default:
                    // Custom objects
                    if (response.getCustomObjectsByType() != null && !response.getCustomObjectsByType().isEmpty()) {
                        Map<String, List<CrmDataDTO>> exitingCustomObjects = salesforceCrmResponse.mCustomObjects;
                        if (exitingCustomObjects == null) {
                            // The first custom-object map is adopted as it stands rather than
                            // copied, so later merges write into that same map.
                            salesforceCrmResponse.mCustomObjects = response.getCustomObjectsByType();
                        } else {
                            // putAll replaces entries with equal keys. If two results both carry
                            // key X__c, the later result's list replaces the earlier one rather
                            // than being appended to it.
                            exitingCustomObjects.putAll(response.getCustomObjectsByType());
                        }
                    }
                    // The totalSize is added even when the result carries no custom objects.
                    salesforceCrmResponse.mSize += response.getTotalSize();
                    break;
            }
        }

        return salesforceCrmResponse;
    }

    /**
     * Converts one combined result, as returned by search, by copying each typed list reference
     * straight from the DTO, including types the list overload never fills, such as assets or
     * orders. mSize becomes the DTO's totalSize. A null result yields an empty response.
     */
    private static SalesforceCrmResponse toSalesforceCrmResponse(CrmQueryResultDTO crmQueryResultDTO) {
        SalesforceCrmResponse salesforceCrmResponse = new SalesforceCrmResponse();
        if (crmQueryResultDTO == null) {
            return salesforceCrmResponse;
        }

        crmQueryResultDTO.isAllEmailsInternal();
        salesforceCrmResponse.mOpportunities = crmQueryResultDTO.getOpportunities();
        salesforceCrmResponse.mLeads = crmQueryResultDTO.getLeads();
        salesforceCrmResponse.mContacts = crmQueryResultDTO.getContacts();
        salesforceCrmResponse.mCases = crmQueryResultDTO.getCases();
        salesforceCrmResponse.mAccounts = crmQueryResultDTO.getAccounts();
        salesforceCrmResponse.mTasks = crmQueryResultDTO.getTasks();
        salesforceCrmResponse.mEmailTemplates = crmQueryResultDTO.getEmailTemplates();
        salesforceCrmResponse.mFolders = crmQueryResultDTO.getFolders();
        salesforceCrmResponse.mUsers = crmQueryResultDTO.getUsers();
        salesforceCrmResponse.mAssets = crmQueryResultDTO.getAssets();
        salesforceCrmResponse.mCampaigns = crmQueryResultDTO.getCampaigns();
        salesforceCrmResponse.mContracts = crmQueryResultDTO.getContracts();
        salesforceCrmResponse.mOrders = crmQueryResultDTO.getOrders();
        salesforceCrmResponse.mOrganizations = crmQueryResultDTO.getOrganizations();
        salesforceCrmResponse.mProducts = crmQueryResultDTO.getProducts();
        salesforceCrmResponse.mSites = crmQueryResultDTO.getSites();
        salesforceCrmResponse.mSolutions = crmQueryResultDTO.getSolutions();
        salesforceCrmResponse.mUserLicenses = crmQueryResultDTO.getUserlicenses();
        salesforceCrmResponse.mCustomObjects = crmQueryResultDTO.getCustomObjectsByType();

        salesforceCrmResponse.mCompanies = crmQueryResultDTO.getCompanies();
        salesforceCrmResponse.mSize = crmQueryResultDTO.getTotalSize();
        return salesforceCrmResponse;
    }

    /**
     * search passes a CrmQueryResultDTO, so Java picks this private single-result overload over
     * the public list one.
     */
    public static Resource<SalesforceCrmResponse> search(String actorId, CrmSearchDTO searchDto) {
        SalesforceApiService api = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        CrmQueryResultDTO crmQueryResultDTO = null;
        try {
            crmQueryResultDTO = api.search(actorId, searchDto).execute().body();
            return Resource.success(toSalesforceCrmResponse(crmQueryResultDTO));
        } catch (IQHttpException e) {
            Log.e("SalesforceNetworkUtil", "Failed to search in Salesforce", e);
            return Resource.error(e);
        }
    }

    public static Resource<Boolean> saveFavoriteObjects(String salesforceOrgId, List<SalesforceCrmObject> objectsToSave) {
        // The server takes only record ids, so each object is reduced to its mId and the list is
        // presized to the input count.
        ArrayList<String> salesforceIds = new ArrayList<>(objectsToSave.size());
        for(SalesforceCrmObject object: objectsToSave) {
            salesforceIds.add(object.mId);
        }

        SalesforceApiService salesforceApiService = NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
        try {
            // The response body is not read. Success means only that no IQHttpException was
            // thrown, and the result is then always Boolean.TRUE.
            salesforceApiService.saveFavoriteObjects(salesforceOrgId, salesforceIds).execute();
        } catch (IQHttpException e) {
            return Resource.error(e);
        }
        return Resource.success(Boolean.TRUE);
    }

    /**
     * Posts a file as an Attachment record under parentId through the REST endpoint at API version
     * 35.0. The file is read from inputStream in 4096-byte chunks and Base64-encoded straight into
     * the request, so the whole file is never held in memory.
     */
    public static boolean uploadFileToSalesCloud(String instanceUrl, String authToken, InputStream inputStream, String fileName, String parentId) {
        String apiVersion = "35.0";
        String attachmentsApiEndPoint = "sobjects/Attachment/";
        // responseCode stays at -1 when an IOException is thrown before the response code is read.
        int responseCode = -1;

        URL connectURL;
        HttpURLConnection connection = null;

        try {
            // Any {version} placeholder in instanceUrl becomes 35.0, and sobjects/Attachment/ is
            // appended directly, so the instance URL needs its trailing slash for the path to join
            // correctly.
            String salesforceURL = instanceUrl.replace("{version}", apiVersion);
            connectURL = new URL(salesforceURL + attachmentsApiEndPoint);
            connection = (HttpURLConnection) connectURL.openConnection();
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("Authorization", "Bearer " + authToken);
            connection.setDoOutput(true);
            // Chunked streaming with 0 selects the default chunk size, so the connection sends
            // data as it is written instead of buffering the body to compute a Content-Length.
            connection.setChunkedStreamingMode(0);
            OutputStream os = connection.getOutputStream();
            // The JSON object is written piece by piece as ParentId, Name and body. Because the
            // opening and closing quotes are written separately from the values, every value must
            // already be escaped.
            os.write(("{\"ParentId\":\"").getBytes());
            // parentId is written as given, unescaped, using the platform default charset.
            os.write(parentId.getBytes());
            os.write(("\",").getBytes());
            os.write(("\"Name\":\"").getBytes());
            // Escape the file name so it cannot break the JSON body
            String quotedFileName = JSONObject.quote(fileName);
            // JSONObject.quote escapes the name and wraps it in quotes; the substring drops those
            // outer quotes, because they are already written around it. For example, a"b becomes
            // "a\"b" and is written as a\"b.
            os.write(quotedFileName.substring(1, quotedFileName.length() - 1).getBytes());
            os.write(("\",").getBytes());
            os.write(("\"body\":\"").getBytes());
            // NO_WRAP keeps the Base64 text on one line, since a newline inside a JSON string
            // would be invalid. NO_CLOSE lets closing the encoder leave os open for the closing
            // characters.
            Base64OutputStream base64OS = new Base64OutputStream(os, Base64.NO_CLOSE | Base64.NO_WRAP);
            byte[] buffer = new byte[4096];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                base64OS.write(buffer, 0, len);
            }
            base64OS.flush();
            // Closing the encoder writes the final padding bytes, so it must happen before the
            // closing quote and brace are written to os.
            base64OS.close();
            os.write(("\"}").getBytes());
            os.flush();
            os.close();
            // Reading the response code is what completes the request and waits for the server's
            // reply.
            responseCode = connection.getResponseCode();
        } catch (IOException e1) {
            Log.e("SalesforceNetworkUtil", "Error uploading file to Salesforce", e1);
        } finally {
            // The connection is released in finally, whether the upload succeeded or threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responseCode != 201;
    }

    /**
     * Lists documents shared with the user, starting at offset skip. When the server returns an
     * error body, a SalesforceOwnedDTO carrying only that error's message is returned instead of
     * null. Other HTTP failures are logged and give null; a successful response with an empty body
     * also gives null.
     */
    public static SalesforceAbstractDTO getSharedDocuments(String instanceUrl, String authToken, int skip) {
        // The instance URL and token are set on the shared NetworkApi before the core service is
        // requested from it, and every method below keeps that same order.
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            return salesforceCoreApiService.getSharedDocuments(skip).execute().body();
        } catch (IQHttpException e) {
            // The new DTO is filled only with the server's message, so callers can tell a reported
            // error from data by checking message.
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceOwnedDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting shared documents: ", e);

        }
        return null;
    }

    /**
     * Lists documents the user owns from offset skip. Error handling follows getSharedDocuments,
     * returning a SalesforceOwnedDTO with the error message.
     */
    public static SalesforceAbstractDTO getOwnedDocuments(String instanceUrl, String authToken, int skip) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            return salesforceCoreApiService.getOwnedDocuments(skip).execute().body();
        } catch (IQHttpException e) {
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceOwnedDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting owned documents: ", e);
        }
        return null;
    }

    /**
     * Lists synced documents in one folder from offset skip. A server error with a body comes back
     * as a SalesforceSyncedDTO holding its message.
     */
    public static SalesforceAbstractDTO getSyncedDocuments(String instanceUrl, String authToken, String folderId, int skip) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        // A null folderId lists the top level by requesting the folder named root.
        if (folderId == null) {
            folderId = "root";
        }
        try {
            return salesforceCoreApiService.getSyncedDocuments(folderId, skip).execute().body();
        } catch (IQHttpException e) {
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceSyncedDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting synced documents: ", e);
        }
        return null;
    }

    /**
     * Makes two calls: the first fetches the ids of recent files, and the second fetches details
     * for all of them in one batch request.
     */
    public static SalesforceAbstractDTO getRecentDocuments(String instanceUrl, String authToken) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            SalesforceRecentDTO body = salesforceCoreApiService.getRecentDocuments().execute().body();
            // With no body or no id list there is nothing to look up, so null is returned before
            // the second call.
            if (body == null || body.getFileIds() == null) {
                return null;
            }
            // The ids are joined with commas, so the ids a and b are sent as a,b.
            String fileIds = TextUtils.join(",", body.getFileIds());
            return salesforceCoreApiService.getFilesInfo(fileIds).execute().body();
        } catch (IQHttpException e) {
            // Either call's error body becomes a SalesforceBatchDTO that holds only the message.
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceBatchDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting recent documents: ", e);
        }
        return null;
    }

    /**
     * Lists external connections. A server error with a body is returned as a
     * SalesforceExternalFileDTO holding the message; other HTTP failures are logged and give null.
     */
    public static SalesforceAbstractDTO fetchExternalConnections(String instanceUrl, String authToken) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            return salesforceCoreApiService.fetchExternalConnections().execute().body();
        } catch (IQHttpException e) {
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceExternalFileDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting external connections: ", e);
        }
        return null;
    }

    /**
     * Lists one folder of an external connection from offset skip, and a null folderId again means
     * root. An error body is returned as a SalesforceSyncedDTO, as in getSyncedDocuments.
     */
    public static SalesforceAbstractDTO getExternalDocuments(String instanceUrl, String authToken, String externalConnectionId, String folderId, int skip) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        if (folderId == null) {
            folderId = "root";
        }
        try {
            return salesforceCoreApiService.getExternalDocuments(externalConnectionId, folderId, skip).execute().body();
        } catch (IQHttpException e) {
            if (e.getError() != null) {
                SalesforceAbstractDTO salesforceOwnedDTO = new SalesforceSyncedDTO();
                String errorCode = e.getError().errorCode;
                salesforceOwnedDTO.message = e.getError().message;
                return salesforceOwnedDTO;
            }
            Log.e("SalesforceNetworkUtil", "Error getting external documents: ", e);
        }
        return null;
    }

    /**
     * Downloads an external file into the cache under the caller's fileName. Returns null after
     * logging if the call fails, or whatever writeResponseToDisk returns.
     */
    public static File fetchExternalFileContent(Context context, String instanceUrl, String authToken, String externalConnectionId, String externalFileId, String fileName) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            return writeResponseToDisk(context, salesforceCoreApiService.fetchExternalFileContent(externalConnectionId, externalFileId).execute().body(), fileName);
        } catch (IQHttpException e) {
            Log.e("SalesforceNetworkUtil", "Error downloading file", e);
        }
        return null;
    }

    public static File fetchSalesforceFileContent(Context context, String instanceUrl, String authToken, String fileId) {
        NetworkApi.getInstance().setSalesforceCoreHostUrl(instanceUrl, authToken);
        SalesforceCoreApiService salesforceCoreApiService = NetworkApi.getInstance().getSalesforceCoreApiService(SalesforceCoreApiService.class);
        try {
            // A core file is cached under its fileId, so a repeated download of the same id
            // targets the same cache file.
            return writeResponseToDisk(context, salesforceCoreApiService.fetchFileContent(fileId).execute().body(), fileId);
        } catch (IQHttpException e) {
            Log.e("SalesforceNetworkUtil", "Error downloading file", e);
        }
        return null;
    }

    /**
     * Streams body into cacheDir/cacheFiles under filename and returns the finished file. It
     * returns null when the directory cannot be made, when the name would resolve outside it, on
     * any read or write error, or when the rename fails.
     */
    private static File writeResponseToDisk(Context context, ResponseBody body, String filename) {
        try {
            File cacheDir = new File(context.getCacheDir(), "cacheFiles");
            // mkdirs returns false when the directory already exists, so success is judged by
            // isDirectory afterwards instead.
            cacheDir.mkdirs();
            if (!cacheDir.isDirectory()) {
                Log.e("SalesforceNetworkUtil", "Cannot find cache dir: " + cacheDir.getAbsolutePath());
                return null;
            }
            final String outputFileExtension = ".riqdownload";
            //  We want to ensure we only return valid cache files so we do not return half files. We first write to a temp file and rename.
            File tempFile = new File(cacheDir.getPath(), filename + outputFileExtension);
            // Both the temp name and the final name are checked, so a filename such as ../x that
            // would resolve outside the cache directory is rejected before anything is written.
            if (!isInsideDir(cacheDir, tempFile) || !isInsideDir(cacheDir, new File(cacheDir.getPath(), filename))) {
                Log.e("SalesforceNetworkUtil", "File name resolves outside cache dir: " + filename);
                return null;
            }
            InputStream is = null;
            OutputStream os = null;
            try {
                byte[] ioBuffer = new byte[4096];
                // contentLength can be -1 when the server gives no length, and it is used only in
                // the progress log.
                long contentLength = body.contentLength();
                long downloadedContentLength = 0;

                is = body.byteStream();
                os = new FileOutputStream(tempFile);

                while (true) {
                    int read = is.read(ioBuffer);
                    if (read == -1) {
                        break;
                    }
                    os.write(ioBuffer, 0, read);
                    downloadedContentLength += read;
                    Log.d("SalesforceNetworkUtil", "file download: " + downloadedContentLength + " of " + contentLength);
                }
                // Only a fully written temp file reaches the rename, so a reader looking up the
                // final name never sees a partial download.
                os.flush();
                //  Rename the temp file to the actual filename so that other code referring to the cache can find it
                //  (rather than having to know it is in temp mode).
                File outputFile = new File(cacheDir.getPath(), filename);
                // renameTo replaces the slow copy with a single step; if it fails, the temp file
                // is left behind and null is returned.
                if (!tempFile.renameTo(outputFile)) {
                    Log.e("SalesforceNetworkUtil", "Cannot rename cache file!");
                    //  If we don't rename, we should return null because we don't want to return a temp file
                    return null;
                }

                return outputFile;
            } catch (IOException e) {
                // A copy error gives null without a log entry; the finally block below still
                // closes both streams.
                return null;
            } finally {
                //  Close the streams
                if (is != null) is.close();
                if (os != null) os.close();
            }
        } catch (IOException e) {
            Log.e("SalesforceNetworkUtil", "Error downloading file", e);
            return null;
        }
    }

    /**
     * Compares canonical paths, so links and .. segments are resolved before the prefix test. The
     * separator appended to the directory keeps a sibling such as cacheFiles2 from matching the
     * prefix cacheFiles.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(dirPath);
    }
}
