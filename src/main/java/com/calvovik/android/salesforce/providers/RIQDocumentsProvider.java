/*
 * Exposes email attachments and Salesforce files to the system document picker as a tree addressed
 * by colon-separated document ids. The single root "riq_root" lists one folder per non-virtual
 * mail account ("riq_root:<email>"). For a Salesforce organization it also lists one folder
 * "riq_root:sf/<username>". Wherever ids are parsed, a second segment containing exactly one slash
 * selects the Salesforce branch. Attachments are looked up in the email content provider and
 * opened through AttachmentDownloadObserver. Salesforce listings are read from
 * SalesforceFileMetadata, which a SalesforceFileTask fills while the listing is re-queried.
 * Salesforce files are downloaded into a cache directory, and a static map of futures lets one
 * download serve concurrent opens of the same file.
 */
package com.calvovik.android.salesforce.providers;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MatrixCursor.RowBuilder;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.text.TextUtils;
import android.util.Log;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.mail.providers.Account;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.AccountUtils;
import com.android.mail.utils.MatrixCursorWithExtra;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.RIQFuture;
import com.calvovik.android.data.model.DataSource;
import com.calvovik.android.data.model.SalesforceFile;
import com.calvovik.android.data.network.SalesforceNetworkUtil;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.DataSourceDTO;
import com.calvovik.tracking.TrackingClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RIQDocumentsProvider extends DocumentsProvider {
    /**
     * Columns used when the caller passes a null projection to queryRoots.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = new String[] { Root.COLUMN_ROOT_ID,
            Root.COLUMN_MIME_TYPES, Root.COLUMN_FLAGS, Root.COLUMN_ICON, Root.COLUMN_TITLE,
            Root.COLUMN_SUMMARY, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES, };

    /**
     * Columns used when a document or child query passes a null projection.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SUMMARY, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_ICON };

    /**
     * Built-in Salesforce listing types; any other third segment is handled as an external folder.
     * For these types, file ids are used directly as cache names instead of being hashed.
     */
    public static final Set<String> DEFAULT_TYPES =
            new HashSet<String>(Arrays.asList("owned", "shared", "recent", "synced"));
    /**
     * Downloads in progress, keyed by cache name. The map is static, so every provider instance
     * sees the same futures. An entry exists only while its download runs.
     */
    private static final Map<String, RIQFuture<File>> sSalesforceFileMap =
            new HashMap<String, RIQFuture<File>>();

    /**
     * Parent id whose load was last started; a repeated child query for the same parent reuses
     * that load instead of starting a new one.
     */
    private String mLastLoaded;
    /**
     * Load started for mLastLoaded; it is cancelled when a different parent is queried.
     */
    private SalesforceFileTask mSalesforceFileTask;

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Maps a default listing type to its localized label; any other key, such as an external
     * folder segment, yields an empty string.
     */
    private String getReadableString(String key) {
        int resId = 0;
        switch (key) {
            case "owned":
                resId = R.string.sf_owned;
                break;
            case "shared":
                resId = R.string.sf_shared;
                break;
            case "synced":
                resId = R.string.sf_synced;
                break;
            case "recent":
                resId = R.string.sf_recent;
                break;
        }
        if (resId == 0) {
            return "";
        }
        return getContext().getString(resId);
    }

    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        // One root whose document id equals the root id, so the picker's first child query arrives
        // as "riq_root" and is answered by buildRootItems.
        MatrixCursor cursor = new MatrixCursor(verifyRootProjection(projection));
        final RowBuilder row = cursor.newRow();
        row.add(Root.COLUMN_ROOT_ID, "riq_root");
        row.add(Root.COLUMN_FLAGS, 0);
        row.add(Root.COLUMN_TITLE, getContext().getString(R.string.salesforce_iq));
        row.add(Root.COLUMN_DOCUMENT_ID, "riq_root");
        row.add(Root.COLUMN_MIME_TYPES, Document.MIME_TYPE_DIR);
        row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);

        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(verifyDocumentProjection(projection));
        String parts[] = documentId.split(":");
        String secondParts[] = null;
        boolean salesforce = false;
        if (parts.length >= 2) {
            secondParts = parts[1].split("/");
            if (secondParts.length == 2) {
                salesforce = true;
            }
        }

        if (salesforce) {
            salesforceDocument(cursor, documentId, secondParts[1], parts);
        } else {
            localDocument(cursor, documentId, parts);
        }
        return cursor;
    }

    private void salesforceDocument(MatrixCursor cursor, String documentId, String dataSourceName,
            String[] parts) {
        final RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        // Two parts is the organization folder, three is a listing type or external folder, and
        // more is a file whose id is the last segment.
        if (parts.length <= 3) {
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
            if (parts.length == 2) {
                row.add(Document.COLUMN_DISPLAY_NAME, dataSourceName);
            } else {
                row.add(Document.COLUMN_DISPLAY_NAME, getReadableString(parts[2]));
            }

        } else {
            // Only files already placed in the metadata by a child listing can be described;
            // otherwise the row keeps just its id.
            SalesforceFile file =
                    SalesforceFileMetadata.getInstance().getFile(parts[parts.length - 1]);
            if (file == null) {
                Log.e("RIQDocumentsProvider", "queryDocument failed for salesforce file "
                        + documentId);
                return;
            }

            String fileName = file.getName();
            if (file.getFileExtension() != null) {
                fileName += "." + file.getFileExtension();
            }

            // A negative content size marks a file served as PDF, so the size is omitted and the
            // name and type are forced to PDF. For example, name "Plan" with extension "docx"
            // becomes "Plan.docx.pdf".
            if (file.getContentSize() >= 0) {
                row.add(Document.COLUMN_SIZE, file.getContentSize());
                row.add(Document.COLUMN_MIME_TYPE, file.getMimeType());
            } else {
                // No content size, served as PDF
                fileName += ".pdf";
                row.add(Document.COLUMN_MIME_TYPE, "application/pdf");
            }
            row.add(Document.COLUMN_DISPLAY_NAME, fileName);
            row.add(Document.COLUMN_LAST_MODIFIED, file.getModifiedDate());
            row.add(Document.COLUMN_FLAGS, 0);
            if (!Document.MIME_TYPE_DIR.equals(file.getMimeType())) {
                // Logged each time a non-directory file is described.
                TrackingClient.logClick("selected_salesforce_file", "DocumentsProvider");
            }
        }
    }

    private void localDocument(MatrixCursor cursor, String documentId, String[] parts) {
        final RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        // One part is the root itself, two is an account folder, and three is an attachment whose
        // record id is parts[2].
        if (parts.length <= 2) {
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
            if (parts.length == 1) {
                row.add(Document.COLUMN_DISPLAY_NAME,
                        getContext().getString(R.string.salesforce_iq));
            } else {
                row.add(Document.COLUMN_DISPLAY_NAME, parts[1]);
            }
        } else {
            // If no attachment row matches, the row holds only the document id.
            Cursor dbCursor = getContext().getContentResolver().query(
                    Attachment.CONTENT_URI,
                    Attachment.CONTENT_PROJECTION,
                    Attachment.RECORD_ID + "=?", new String[] { parts[2] }, null);
            if (dbCursor != null) {
                if (dbCursor.moveToFirst()) {
                    String attachmentName =
                            dbCursor.getString(dbCursor.getColumnIndex(Attachment.FILENAME));
                    long attachmentSize =
                            dbCursor.getLong(dbCursor.getColumnIndex(Attachment.SIZE));
                    String attachmentMimeType =
                            dbCursor.getString(dbCursor.getColumnIndex(Attachment.MIME_TYPE));
                    row.add(Document.COLUMN_DOCUMENT_ID, documentId);
                    row.add(Document.COLUMN_DISPLAY_NAME, attachmentName);
                    row.add(Document.COLUMN_SIZE, attachmentSize);
                    row.add(Document.COLUMN_MIME_TYPE, attachmentMimeType);
                    row.add(Document.COLUMN_FLAGS, 0);
                    if (!Document.MIME_TYPE_DIR.equals(attachmentMimeType)) {
                        TrackingClient.logClick("selected_attachment_file", "DocumentsProvider");
                    }
                }
                dbCursor.close();
            }
        }
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        MatrixCursorWithExtra cursor =
                new MatrixCursorWithExtra(verifyDocumentProjection(projection));
        // Apart from the root, a parent with fewer than two parts yields an empty listing.
        if (TextUtils.equals(parentDocumentId, "riq_root")) {
            buildRootItems(cursor);
        } else {
            // Load child documents
            String[] parts = parentDocumentId.split(":");
            if (parts.length >= 2) {
                String dataSourceName = parts[1];
                // A Salesforce parent has "sf/<username>" as its second segment; the username
                // picks the data source.
                String[] secondParts = dataSourceName.split("/");
                if (secondParts.length == 2) {
                    salesforceChildDocuments(cursor, parentDocumentId, secondParts[1], parts);
                } else {
                    localChildDocuments(cursor, parentDocumentId, dataSourceName);
                }
            }
        }
        return cursor;
    }

    /**
     * Adds the four default category folders under an organization folder. Their ids append the
     * type, which queryDocument and openDocument read back as parts[2].
     */
    private void buildSalesforceRootItems(MatrixCursor cursor, String parentDocumentId) {
        TrackingClient.logClick("selected_salesforce_org", "DocumentsProvider");
        RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        row.add(Document.COLUMN_DISPLAY_NAME, getReadableString("recent"));
        row.add(Document.COLUMN_DOCUMENT_ID, parentDocumentId + ":recent");

        row = cursor.newRow();
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        row.add(Document.COLUMN_DISPLAY_NAME, getReadableString("owned"));
        row.add(Document.COLUMN_DOCUMENT_ID, parentDocumentId + ":owned");

        row = cursor.newRow();
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        row.add(Document.COLUMN_DISPLAY_NAME, getReadableString("shared"));
        row.add(Document.COLUMN_DOCUMENT_ID, parentDocumentId + ":shared");

        row = cursor.newRow();
        row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
        row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_PREFERS_LAST_MODIFIED);
        row.add(Document.COLUMN_DISPLAY_NAME, getReadableString("synced"));
        row.add(Document.COLUMN_DOCUMENT_ID, parentDocumentId + ":synced");
    }

    private void salesforceChildDocuments(MatrixCursorWithExtra cursor, String parentDocumentId,
            String dataSourceName, String[] parts) {
        // The data source lookup runs with this provider's identity instead of the caller's, and
        // the caller's identity is restored right after.
        long identity = Binder.clearCallingIdentity();
        Cursor c = getContext().getContentResolver().query(DataSources.CONTENT_URI, null,
                "uri = ? AND username = ?", new String[] { "com.calvovik.data.salesforce",
                        dataSourceName }, null);
        Binder.restoreCallingIdentity(identity);
        List<DataSource> dataSources = DataSources.loadAll(c);
        if (c != null) {
            c.close();
        }
        // With no matching data source the listing is left empty.
        if (dataSources.isEmpty()) {
            return;
        }
        // Only the first matching data source supplies the token and host.
        String accessToken = dataSources.get(0).getAccessToken();
        String hostname = dataSources.get(0).getHostRecv();

        // Load metadata
        String varType;
        // At the organization level the category folders are listed, and the loaded files are of
        // type "external"; deeper in the tree, the third segment names the type.
        if (parts.length == 2) {
            buildSalesforceRootItems(cursor, parentDocumentId);
            varType = "external";
        } else {
            varType = parts[2];
        }
        // A new load starts only when the parent differs from the last one. Re-queries of the same
        // parent, such as those caused by change notifications, only read the metadata gathered so
        // far.
        if (mLastLoaded == null || !mLastLoaded.equals(parentDocumentId)) {
            if (mSalesforceFileTask != null) {
                mSalesforceFileTask.cancel(true);
            }
            mLastLoaded = parentDocumentId;

            if (parts.length == 3) {
                if (DEFAULT_TYPES.contains(parts[2])) {
                    TrackingClient.logClick("selected_salesforce_item_" + parts[2],
                            "DocumentsProvider");
                } else {
                    TrackingClient.logClick("selected_salesforce_item_external",
                            "DocumentsProvider");
                }
            }

            // Load data
            String id = null;
            // For ids with four or more parts, the last segment is the folder whose contents are
            // loaded; for example, "riq_root:sf/user:X:Y" loads Y.
            if (parts.length >= 4) {
                id = parts[parts.length - 1];
            }
            mSalesforceFileTask =
                    new SalesforceFileTask(getContext(), parentDocumentId, varType, accessToken,
                            id, hostname);
            mSalesforceFileTask.execute();
        }

        SalesforceFileMetadata metadata = SalesforceFileMetadata.getInstance();
        boolean finishedLoading = metadata.isFinishedLoading(parentDocumentId);
        String errorMessage = metadata.getErrorMessage(parentDocumentId);
        // While loading, the cursor is flagged so the picker can show progress.
        if (!finishedLoading) {
            Bundle bundle = new Bundle(1);
            bundle.putBoolean(DocumentsContract.EXTRA_LOADING, true);
            cursor.setExtras(bundle);
        }

        // setExtras replaces the earlier bundle, so when there is an error only the error extra is
        // kept.
        if (errorMessage != null) {
            Bundle bundle = new Bundle(1);
            bundle.putString(DocumentsContract.EXTRA_ERROR, errorMessage);
            cursor.setExtras(bundle);
        }
        // A notification on this child-documents URI makes clients re-query, which runs this
        // method again against the updated metadata.
        cursor.setNotificationUri(getContext().getContentResolver(),
                DocumentsContract.buildChildDocumentsUri(
                        "com.calvovik.android.providers.documents", parentDocumentId));

        Map<String, SalesforceFile> files = metadata.getFiles(parentDocumentId);
        String displayId;
        // Since varType is "external" when there are two parts, the choice depends on the part
        // count alone. Child ids use the first three segments, or the first two at the
        // organization level. Example: parent "riq_root:sf/user:X:Y" yields children
        // "riq_root:sf/user:X:<fileId>".
        if (DEFAULT_TYPES.contains(varType) || parts.length >= 3) {
            displayId = parts[0] + ":" + parts[1] + ":" + parts[2];
        } else {
            displayId = parts[0] + ":" + parts[1];
        }
        addSalesforceFilesToCursor(cursor, displayId, files);

    }

    private void addSalesforceFilesToCursor(MatrixCursor cursor, String displayId,
            Map<String, SalesforceFile> files) {
        // When the parent has no metadata yet, the listing stays empty.
        if (files == null) {
            return;
        }

        for (SalesforceFile file : files.values()) {
            final RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, displayId + ":" + file.getId());

            String fileName = file.getName();
            if (file.getFileExtension() != null) {
                fileName += "." + file.getFileExtension();
            }
            row.add(Document.COLUMN_DISPLAY_NAME, fileName);
            row.add(Document.COLUMN_SIZE, file.getContentSize());
            row.add(Document.COLUMN_MIME_TYPE, file.getMimeType());
            row.add(Document.COLUMN_FLAGS, 0);
            // Non-positive dates are left out, so the column stays unset.
            if (file.getModifiedDate() > 0) {
                row.add(Document.COLUMN_LAST_MODIFIED, file.getModifiedDate());
            }
        }
    }

    /**
     * Lists the attachments of one account. Child ids append the attachment record id, which gives
     * the three-part form that openDocument and localDocument expect.
     */
    private void localChildDocuments(MatrixCursor cursor, String documentId, String emailAddress) {
        long identity = Binder.clearCallingIdentity();
        Uri uri =
                Uri.parse(EmailContent.CONTENT_URI + "/accountAttachments/"
                        + Uri.encode(emailAddress));

        Cursor c = getContext().getContentResolver().query(uri, null, null, null, null);
        Binder.restoreCallingIdentity(identity);
        // The attachment URI is built from the account's email address, encoded so that characters
        // such as "@" form a single path segment.
        TrackingClient.logClick("selected_attachment_list", "DocumentsProvider");
        if (c != null) {
            while (c.moveToNext()) {
                long attachmentId = c.getLong(c.getColumnIndex(Attachment.RECORD_ID));
                String attachmentName = c.getString(c.getColumnIndex(Attachment.FILENAME));
                long attachmentSize = c.getLong(c.getColumnIndex(Attachment.SIZE));
                String attachmentMimeType = c.getString(c.getColumnIndex(Attachment.MIME_TYPE));
                long attachmentDate = c.getLong(c.getColumnIndex("timeStamp"));
                // Rows without a file name are skipped.
                if (TextUtils.isEmpty(attachmentName)) {
                    continue;
                }
                final RowBuilder row = cursor.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, documentId + ":" + attachmentId);
                row.add(Document.COLUMN_DISPLAY_NAME, attachmentName);
                row.add(Document.COLUMN_SIZE, attachmentSize);
                row.add(Document.COLUMN_MIME_TYPE, attachmentMimeType);
                row.add(Document.COLUMN_LAST_MODIFIED, attachmentDate);
                row.add(Document.COLUMN_FLAGS, 0);
            }
            c.close();
        }
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        if (documentId == null) {
            throw new FileNotFoundException("File id cannot be null");
        }

        String[] parts = documentId.split(":");
        boolean salesforce = false;
        String[] secondParts = null;
        if (parts.length >= 2) {
            secondParts = parts[1].split("/");
            if (secondParts.length == 2) {
                salesforce = true;
            }
        }

        // Local ids must have exactly three parts, the third being the attachment record id.
        if (!salesforce) {
            if (parts.length != 3) {
                throw new FileNotFoundException("Invalid file id");
            }
            return getOrDownloadRecentAttachment(parts[2]);
        }

        // Query data sources as this process rather than the caller
        long identity = Binder.clearCallingIdentity();
        Cursor c = getContext().getContentResolver().query(DataSources.CONTENT_URI, null,
                "uri = ? AND username = ?", new String[] { "com.calvovik.data.salesforce",
                        secondParts[1] }, null);
        Binder.restoreCallingIdentity(identity);
        List<DataSource> dataSources = DataSources.loadAll(c);
        if (c != null) {
            c.close();
        }

        DataSource dataSource = dataSources.isEmpty() ? null : dataSources.get(0);
        if (dataSource == null) {
            throw new FileNotFoundException("Could not find datasource");
        }
        String accessToken = dataSource.getAccessToken();
        String hostname = dataSource.getHostRecv();
        // parts[2] is the listing type or external folder, and the last part is the file id. For
        // example, "riq_root:sf/user:owned:ABC" opens ABC as an owned file.
        return getOrDownloadSalesforceFile(parts[2], parts[parts.length - 1], accessToken, hostname);
    }

    private ParcelFileDescriptor getOrDownloadRecentAttachment(String attachmentId)
            throws FileNotFoundException {
        AttachmentDownloadObserver attachmentObserver =
                new AttachmentDownloadObserver(getContext(), attachmentId);
        return attachmentObserver.getFileDescriptor();
    }

    private ParcelFileDescriptor getOrDownloadSalesforceFile(String varType, String fileId,
            String accessToken, String hostname) throws FileNotFoundException {
        // Default-type file ids are used as cache names unchanged; other ids are hashed into a
        // 40-character hex name.
        String cacheId = fileId;
        if (!DEFAULT_TYPES.contains(varType)) {
            cacheId = sha1(fileId);
        }

        File file;
        boolean downloadInProgress;
        RIQFuture<File> future;
        File cacheFilesDir = new File(getContext().getCacheDir() + "/" + "cacheFiles");
        // The presence check and the future lookup happen under one lock, so they describe the
        // same state of the map.
        synchronized (this) {
            file = new File(cacheFilesDir, cacheId);
            downloadInProgress = sSalesforceFileMap.containsKey(cacheId);
            future = sSalesforceFileMap.get(cacheId);
        }
        // Rejects ids that resolve outside cacheFiles, such as ones containing ".." segments.
        if (!isInsideDirectory(cacheFilesDir, file)) {
            throw new FileNotFoundException("Invalid file id");
        }

        // A cached file is opened directly, and its modification time is set to now.
        if (file.exists()) {
            // Update last modified date
            file.setLastModified(System.currentTimeMillis());
            return openFile(file);
        } else if (downloadInProgress) {
            try {
                return openFile(future.get());
            } catch (InterruptedException e) {
                throw new FileNotFoundException("Latch interrupted");
            }
        } else {
            // The future is registered before the download starts, so concurrent opens of the same
            // name wait instead of downloading again.
            synchronized (this) {
                future = new RIQFuture<File>();
                sSalesforceFileMap.put(cacheId, future);
            }
            File downloadedFile;
            if (DEFAULT_TYPES.contains(varType)) {
                downloadedFile =
                        SalesforceNetworkUtil.fetchSalesforceFileContent(getContext(), hostname,
                                accessToken, cacheId);
            } else {
                downloadedFile =
                        SalesforceNetworkUtil.fetchExternalFileContent(getContext(), hostname,
                                accessToken, varType, fileId, cacheId);
            }
            // Setting the future releases waiting callers. Once the entry is removed, later opens
            // find the file on disk, or start over if the download returned null.
            synchronized (this) {
                future.set(downloadedFile);
                sSalesforceFileMap.remove(cacheId);
            }
            return openFile(downloadedFile);
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links, against the directory path
     * plus a separator, so a sibling such as "cacheFilesX" does not match. An IOException counts
     * as outside.
     */
    private boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A null file, such as a failed download, becomes FileNotFoundException; otherwise the file is
     * opened read-only whatever mode openDocument received.
     */
    private ParcelFileDescriptor openFile(File file) throws FileNotFoundException {
        if (file == null) {
            throw new FileNotFoundException("Trying to open null file");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void buildRootItems(MatrixCursor cursor) {
        // The account list is read with this provider's identity, not the caller's.
        long identity = Binder.clearCallingIdentity();
        Account[] accounts = AccountUtils.getAccounts(getContext());
        Binder.restoreCallingIdentity(identity);
        TrackingClient.logClick("selected_documents_provider", "DocumentsProvider");

        for (Account account : accounts) {
            // Skip virtual accounts
            if (account.supportsCapability(UIProvider.AccountCapabilities.VIRTUAL_ACCOUNT)) {
                continue;
            }
            final RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, "riq_root:" + account.getEmailAddress());
            row.add(Document.COLUMN_DISPLAY_NAME, account.getEmailAddress());
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_FLAGS, 0);
            // The icon is chosen by a substring of the account type, and every other type gets the
            // Gmail icon.
            if (account.getType().contains("exchange")) {
                row.add(Document.COLUMN_ICON, R.drawable.riq_exchange_icon);
            } else if (account.getType().contains("office365")) {
                row.add(Document.COLUMN_ICON, R.drawable.riq_office365_icon);
            } else {
                row.add(Document.COLUMN_ICON, R.drawable.riq_gmail_icon);
            }
        }

        // Check if Salesforce
        if (RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()) {
            String organizationId =
                    RIQDefaultSharedPreferences.getInstance(getContext())
                            .getOrganizationId();
            if (organizationId != null) {
                identity = Binder.clearCallingIdentity();
                DataSourceDTO dataSource =
                        DataSources.restoreDataSourceWithRiqId(getContext(), organizationId);
                Binder.restoreCallingIdentity(identity);
                if (dataSource != null) {

                    String username = dataSource.getPropertyValue("username");
                    RowBuilder row = cursor.newRow();
                    row.add(Document.COLUMN_DOCUMENT_ID, "riq_root:sf/" + username);
                    row.add(Document.COLUMN_DISPLAY_NAME, username);
                    row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                    row.add(Document.COLUMN_FLAGS, 0);
                    row.add(Document.COLUMN_ICON, R.drawable.sfdc_cloud_blue);
                }
            }
        }
    }

    private String[] verifyDocumentProjection(String projection[]) {
        return projection == null ? DEFAULT_DOCUMENT_PROJECTION : projection;
    }

    private String[] verifyRootProjection(String projection[]) {
        return projection == null ? DEFAULT_ROOT_PROJECTION : projection;
    }

    /**
     * Hex form of the SHA-1 digest: each of the 20 bytes becomes two lowercase hex digits, for 40
     * characters in all.
     */
    private String sha1(String str) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            digest.update(str.getBytes());
            byte[] shaDigest = digest.digest();
            StringBuilder shaStrBuilder = new StringBuilder();
            for (int i = 0; i < shaDigest.length; i++) {
                shaStrBuilder.append(String.format("%02x", shaDigest[i]));
            }
            return shaStrBuilder.toString().toLowerCase(Locale.US);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

}
