/*
 * Wraps the Office 365 REST mail endpoints used by the store: folder listing, message sync and
 * paging, batched message fetches, moves, updates, drafts with attachments, sending, deletion,
 * search and meeting replies. Each request opens its own HttpURLConnection through connect(),
 * which adds a bearer token from the authentication cache and the mailbox anchor header. A prepare
 * helper then sets the method and headers before any stream is opened. Most responses pass through
 * getResponseCode or getInputStream, which turn 400, 404, 410 and 401 into exceptions, and JSON
 * bodies are parsed with EmailJSONParseUtil. The store is the only shared state and supplies
 * context, account and base URL.
 */
package com.android.email.mail.store.office365api;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.email.mail.store.MimeBatchHelper;
import com.android.email.mail.store.Office365Store;
import com.android.email.mail.store.office365api.Office365Message.AttachmentInfo;
import com.android.email.mail.store.office365api.Office365Message.AttachmentsResponse;
import com.android.email.mail.store.office365api.Office365Message.MessagesResponse;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent.Attachment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.james.mime4j.CloseShieldInputStream;
import org.apache.james.mime4j.MimeBoundaryInputStream;

/**
 * Provides access to the Office365 REST API.
 */
public class Office365Api {

    private static final String TAG = "Office365Api";
    /**
     * Source of the Android context, the account (for the token and anchor mailbox) and the base
     * URL that every request path is appended to.
     */
    private Office365Store mOffice365Store;

    public Office365Api(Office365Store office365Store) {
        mOffice365Store = office365Store;
    }

    /**
     * Sets up a JSON POST; setDoOutput must come before getOutputStream, or the connection refuses
     * to send a body.
     */
    private void preparePost(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
    }

    /**
     * Same as preparePost but with the PATCH method, used for partial updates of messages and
     * drafts.
     */
    private void preparePatch(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("PATCH");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
    }

    /**
     * The boundary passed here must be the same one used to write the part separators in batch(),
     * or the server cannot split the body into sub-requests.
     */
    private void prepareBatch(HttpURLConnection connection, String boundary)
            throws ProtocolException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=" + boundary);
        // Asks the server to keep running the remaining sub-requests when one fails, so batch()
        // receives a status per part instead of an aborted batch.
        connection.addRequestProperty("Prefer", "odata.continue-on-error");
        connection.setDoOutput(true);
    }

    private void prepareDelete(HttpURLConnection connection) throws ProtocolException {
        connection.setRequestMethod("DELETE");
    }

    /**
     * With this preference the server may answer 204 with only a Location header instead of 201
     * with a body, which is why the callers handle both codes.
     */
    private void prepareMinimalResponse(HttpURLConnection connection) {
        connection.addRequestProperty("Prefer", "return=minimal");
    }

    /**
     * Both Prefer values go out as separate headers because addRequestProperty appends rather than
     * replaces. Change tracking is requested only when isFullSync is false.
     */
    private void prepareSyncRequest(HttpURLConnection connection, int pageSize, boolean isFullSync) {
        connection.addRequestProperty("Prefer", "odata.maxpagesize=" + pageSize);
        if (!isFullSync) {
            connection.addRequestProperty("Prefer", "odata.track-changes");
        }
    }

    /**
     * Marker for the entity set name passed to parseLocationHeaderId; the callers here pass
     * "Messages" or "Attachments".
     */
    private @interface LocationIdType {
    }

    /**
     * Strips everything up to and including the last "type('" and then every "')". For example,
     * type "Messages" and Location ".../Messages('abc')" give "abc". Returns null when the header
     * is missing or empty.
     */
    private String parseLocationHeaderId(HttpURLConnection connection, @LocationIdType String type) {
        String location = connection.getHeaderField("Location");
        if (!TextUtils.isEmpty(location)) {
            return location.replaceAll(".*" + type + "\\('", "").replace("')", "");
        }
        return null;
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks cannot hide the exception that is
     * already propagating.
     */
    private static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeConnection(HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /**
     * Any status other than the expected one becomes an IOException with the server's error
     * details. Codes 400, 404, 410 and 401 are turned into their own exceptions earlier, inside
     * getResponseCode.
     */
    private static InputStream getInputStream(HttpURLConnection connection, int expectedResponseCode)
            throws IOException, AuthenticationFailedException {
        if (getResponseCode(connection) != expectedResponseCode) {
            throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
        }
        return new BufferedInputStream(connection.getInputStream());
    }

    /**
     * 400, 404 and 410 become Office365ApiException carrying URL, code, message and error body,
     * and 401 becomes AuthenticationFailedException. Every other code, including other failures,
     * is returned for the caller to judge.
     */
    private static int getResponseCode(HttpURLConnection connection)
            throws IOException, AuthenticationFailedException {
        int responseCode = connection.getResponseCode();
        switch (responseCode) {
            case 400:
            case 404:
            case 410: {
                String responseDetails = EmailServiceUtils.getErrorResponseBody(connection);
                throw new Office365ApiException(connection.getURL().toString(), responseCode,
                        connection.getResponseMessage(), responseDetails);
            }
            case 401:
                throw new AuthenticationFailedException("HTTP 401 received");
        }
        return responseCode;
    }

    /**
     * The token is fetched on every request rather than stored here, so a token refreshed in the
     * cache takes effect on the next call. No method is set, so the connection stays a GET unless
     * a prepare helper changes it.
     */
    private HttpURLConnection connect(String path) throws IOException, MessagingException {
        String token = AuthenticationCache.getInstance().retrieveAccessToken(
                mOffice365Store.getContext(), mOffice365Store.getAccount());
        URL url = new URL(mOffice365Store.getUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.addRequestProperty("Authorization", "Bearer " + token);
        // Routing header that names the mailbox the request targets, taken from the account's
        // email address.
        connection.addRequestProperty("x-AnchorMailbox", mOffice365Store.getAccount().getEmailAddress());
        return connection;
    }

    /**
     * Reads one page of up to 100 folders. A null or empty skip requests the first page, and a
     * non-empty one is URL-encoded into $skip to continue from that offset.
     */
    public Folder.FolderList folders(String skip) throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        Folder.FolderList folders;
        final String url = !TextUtils.isEmpty(skip)
                ? "/api/beta/me/MailFolders?$top=100&$select=Id,DisplayName,ParentFolderId,WellKnownName" +
                "&$skip=" + Uri.encode(skip)
                : "/api/beta/me/MailFolders?$top=100&$select=Id,DisplayName,ParentFolderId,WellKnownName";
        try {
            connection = connect(url);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            folders = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, Folder.FolderList.class);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return folders;
    }

    /**
     * Fetches only TotalItemCount for one folder; the returned Folder carries just that field and
     * whatever the parser leaves at defaults.
     */
    public Folder folderMessageCount(String id) throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        Folder folder;
        final String path = "/api/beta/me/MailFolders/" + Uri.encode(id) + "?$select=TotalItemCount";
        try {
            connection = connect(path);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            folder = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, Folder.class);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return folder;
    }

    /**
     * Starts or resumes change tracking for a folder, selecting only Id, ConversationId and
     * IsRead. With a delta token the page size is 20; without one the query adds $top=50 and asks
     * for pages of 50.
     */
    public MessagesResponse syncMessages(String folderId, String deltaToken) throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        MessagesResponse response;
        final String path = String.format("/api/beta/me/MailFolders/%s/messages?" +
                "$orderby=ReceivedDateTime+desc&$select=Id,ConversationId,IsRead", Uri.encode(folderId));
        int requestedPageSize;
        final String query;
        if (deltaToken != null) {
            query = path + "&$deltatoken=" + Uri.encode(deltaToken);
            requestedPageSize = 20;
        } else {
            query = path + "&$top=50";
            requestedPageSize = 50;
        }
        try {
            connection = connect(query);
            // isFullSync is false here in both branches, so change tracking is requested whether
            // or not a delta token was given.
            prepareSyncRequest(connection, requestedPageSize, false);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=minimal");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            response = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, MessagesResponse.class);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return response;
    }

    /**
     * Follows a skip token from an earlier sync response. Passing true leaves out the
     * change-tracking preference, and pages are limited to 20.
     */
    public MessagesResponse continueSyncMessages(String folderId, String skipToken)
            throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        MessagesResponse response;
        final String path = String.format("/api/beta/me/MailFolders/%s/messages?$orderby=ReceivedDateTime+desc&$select=Id,ConversationId,IsRead",
                Uri.encode(folderId)) + "&$skiptoken=" + Uri.encode(skipToken);
        try {
            connection = connect(path);
            prepareSyncRequest(connection, 20, true);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            response = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, MessagesResponse.class);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return response;
    }

    /**
     * Uses batched requests to get all messages in a set of threads
     */
    public List<MessagesResponse> getMessagesInThread(final List<String> conversationIds, final String skip)
            throws MessagingException {
        try {
            return batch(new BatchPathProvider() {
                @Override
                public int getSize() {
                    return conversationIds.size();
                }

                @Override
                public String getPath(int p) {
                    final String id = conversationIds.get(p);
                    StringBuilder builder = new StringBuilder();
                    builder.append("GET ").append("/api/beta/me/messages?$select=Id,ConversationId," +
                            "ParentFolderId,IsRead,Flag,IsDraft,ReceivedDateTime");
                    builder.append("&$filter=").append(Uri.encode("ConversationId eq '" + id + "'"));
                    builder.append("&$top=").append(50);
                    if (!TextUtils.isEmpty(skip)) {
                        // The skip value is appended as given, unlike the id in the filter above,
                        // which goes through Uri.encode.
                        builder.append("&$skip=").append(skip);
                    }
                    // Each sub-request is a bare HTTP request line terminated by a newline, which
                    // MimeBatchHelper frames inside its MIME part.
                    builder.append(" HTTP/1.1\n");
                    return builder.toString();
                }

                @Override
                public String getId(int p) {
                    return conversationIds.get(p);
                }
            }, MessagesResponse.class);
        } catch (IOException e) {
            throw new MessagingException("Error loading messages", e);
        }
    }

    /**
     * Full fetch: each message comes back with its Attachments expanded to id, type, name, size,
     * inline flag and content id.
     */
    public List<Office365Message> getFullMessages(List<Office365Message> cachedMessages)
            throws IOException, MessagingException {
        return getMessages(cachedMessages, false);
    }

    /**
     * Event fetch: selects only Id and expands the linked Event with its time, location,
     * organizer, recurrence and status fields.
     */
    public List<Office365Message> getMessageEvents(List<Office365Message> eventMessages)
            throws IOException, MessagingException {
        return getMessages(eventMessages, true);
    }

    /**
     * Shared batch builder for both fetch modes. Results are parsed as Office365Message, and each
     * part's id is the cached message's Id.
     */
    private List<Office365Message> getMessages(final List<Office365Message> cachedMessages,
                                               final boolean getEventInfo)
            throws IOException, MessagingException {
        return batch(new BatchPathProvider() {
                         @Override
                         public int getSize() {
                             return cachedMessages.size();
                         }

                         @Override
                         public String getPath(int p) {
                             Office365Message cached = cachedMessages.get(p);
                             StringBuilder builder = new StringBuilder();
                             builder.append("GET ").append(String.format("/api/beta/me/messages/%s", Uri.encode(cached.Id)));

                             if (getEventInfo) {
                                 builder.append("?$select=Id&$expand=Microsoft.OutlookServices.EventMessage/Event($select=Id,Start,End,Location,Organizer,Recurrence,IsAllDay,IsCancelled,BodyPreview)");
                             } else {
                                 builder.append("?$expand=Attachments($select=Id,ContentType,Name,Size,IsInline,Microsoft.OutlookServices.FileAttachment/ContentId)");
                             }

                             builder.append(" HTTP/1.1\n");
                             return builder.toString();
                         }

                         @Override
                         public String getId(int p) {
                             return cachedMessages.get(p).Id;
                         }
                     }, Office365Message.class
        );
    }

    /**
     * Sends all sub-requests from the provider as one multipart POST to $batch and parses each
     * successful part as type. Size must be 1 to 20, otherwise MessagingException is thrown before
     * any connection opens. Parts that do not return 200 are only logged, so the list can be
     * shorter than the request count and its positions need not match the provider's indices.
     */
    private <T> List<T> batch(BatchPathProvider provider, Type type)
            throws IOException, MessagingException {
        List<T> output = new ArrayList<>();
        if (provider == null || provider.getSize() == 0 || provider.getSize() > 20) {
            throw new MessagingException("Invalid list of messages");
        }
        String boundary = MimeBatchHelper.generateBoundary();
        OutputStream out = null;
        HttpURLConnection connection = null;
        MimeBoundaryInputStream boundaryInputStream = null;
        try {
            connection = connect("/api/beta/me/$batch");
            prepareBatch(connection, boundary);
            // Each part is framed by MimeBatchHelper using the provider's id for that index.
            // Request lines are encoded with getBytes() in the platform default charset.
            out = new BufferedOutputStream(connection.getOutputStream());
            int size = provider.getSize();
            for (int i = 0; i < size; i++) {
                MimeBatchHelper.beginRequestPart(boundary, provider.getId(i), out);
                out.write(provider.getPath(i).getBytes());
                MimeBatchHelper.endRequestPart(out);
            }
            MimeBatchHelper.finalBoundary(boundary, out);
            out.flush();
            // The request body must be fully written and closed before reading the response.
            // Nulling out keeps the finally block from closing it a second time.
            closeStream(out);
            out = null;
            InputStream in = getInputStream(connection, HttpURLConnection.HTTP_OK);
            // The response uses its own boundary, read from the response headers, which differs
            // from the one generated for the request.
            String outerBoundary = MimeBatchHelper.getBoundary(connection);
            boundaryInputStream = new MimeBoundaryInputStream(in, outerBoundary);
            MimeBatchHelper.HttpResponse statusCode = null;
            while (boundaryInputStream.hasMoreParts()) {
                // Each part is read through a fresh boundary stream over the shared response
                // stream. CloseShieldInputStream stops the reader from closing that part stream
                // underneath the loop.
                boundaryInputStream = new MimeBoundaryInputStream(in, outerBoundary);
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        new CloseShieldInputStream(boundaryInputStream)));
                // Part headers are skipped, then the embedded HTTP status line and headers are
                // parsed, leaving the reader at the JSON body.
                MimeBatchHelper.skipMimeHeaders(reader);
                statusCode = MimeBatchHelper.parseHttpHeader(reader, statusCode);
                if (statusCode.code == HttpURLConnection.HTTP_OK) {
                    T message = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, type);
                    output.add(message);
                } else {
                    Log.e(TAG, "Batched request error: " + statusCode.message);
                }
                // Skips whatever is left of this part so that the next hasMoreParts check starts
                // at the following boundary.
                boundaryInputStream.consume();
            }
        } finally {
            closeStream(out);
            closeStream(boundaryInputStream);
            closeConnection(connection);
        }
        return output;
    }

    /**
     * @return the id returned by the server for the moved message, otherwise null
     */
    public String moveMessage(String messageId, String objectId)
            throws IOException, MessagingException {
        // POSTs a JSON body holding DestinationId to the message's move action. A 204 yields the
        // new id from the Location header, and a 201 yields the Id parsed from the body. Any other
        // code that getResponseCode does not throw for becomes an IOException.
        String responseId = null;
        final String path = String.format("/api/beta/me/messages/%s", Uri.encode(messageId));
        HttpURLConnection connection = null;
        Writer writer = null;
        Reader reader = null;
        try {
            connection = connect(path + "/move");
            Office365Message.MoveMessage move = new Office365Message.MoveMessage();
            move.DestinationId = objectId;
            preparePost(connection);
            prepareMinimalResponse(connection);
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(move, writer);
            writer.flush();
            // The writer is closed before reading the status, because the body has to be complete
            // before the response can arrive.
            closeStream(writer);
            writer = null;
            int code = getResponseCode(connection);
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                responseId = parseLocationHeaderId(connection, "Messages");
            } else if (code == HttpURLConnection.HTTP_CREATED) {
                reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()));
                Office365Message message = EmailJSONParseUtil
                        .fromJson(mOffice365Store.getContext(), reader, Office365Message.class);
                if (message != null) {
                    responseId = message.Id;
                }
            } else {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeStream(writer);
            closeStream(reader);
            closeConnection(connection);
        }
        return responseId;
    }

    /**
     * PATCHes the given fields onto the message. Both 200 and 204 count as success, since the
     * minimal-response preference lets the server omit the body.
     */
    public void updateMessage(String messageId, Office365Message message)
            throws IOException, MessagingException {
        final String path = String.format("/api/beta/me/messages/%s", Uri.encode(messageId));
        HttpURLConnection connection = null;
        Writer writer = null;
        try {
            connection = connect(path);
            preparePatch(connection);
            prepareMinimalResponse(connection);
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(message, writer);
            writer.flush();
            closeStream(writer);
            writer = null;
            int code = getResponseCode(connection);
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeStream(writer);
            closeConnection(connection);
        }
    }

    /**
     * Loads the next 50 older messages with ReceivedDateTime at or before the given millisecond
     * timestamp. Because the filter uses "le", a message received at exactly that instant can come
     * back again.
     */
    public MessagesResponse loadMore(String folderId, long currentOldestTimestamp)
            throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        MessagesResponse response;
        final String beforeDate = Office365Utils.getEventsDateFormat().format(new Date(currentOldestTimestamp));
        final String path = String.format("/api/beta/me/MailFolders/%s/messages?$orderby=ReceivedDateTime+desc&$select=Id,ConversationId,IsRead",
                Uri.encode(folderId)) + "&$filter=" +
                Uri.encode("ReceivedDateTime le " + beforeDate)
                + "&$top=50";
        try {
            connection = connect(path);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            response = EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), reader, MessagesResponse.class);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return response;
    }

    /**
     * The query is wrapped in double quotes before encoding, so $search receives it as a single
     * phrase. At most 100 hits are returned, with only Id and ConversationId filled. A null parse
     * result becomes an empty list.
     */
    public List<Office365Message> searchMessages(String queryString)
            throws IOException, MessagingException {
        Reader reader = null;
        HttpURLConnection connection = null;
        List<Office365Message> messages;
        final String path = "/api/beta/me/messages?$select=Id,ConversationId&$top=100"
                + "&$search=" + Uri.encode("\"" + queryString + "\"");
        try {
            connection = connect(path);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            MessagesResponse messageResponse = EmailJSONParseUtil.fromJson(
                    mOffice365Store.getContext(), reader, MessagesResponse.class);
            if (messageResponse != null) {
                messages = messageResponse.value;
            } else {
                messages = Collections.emptyList();
            }
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return messages;
    }

    /**
     * Lists only the ids of a message's attachments; modifyDraft uses this to compare the server
     * copy with the local attachment list.
     */
    List<AttachmentInfo> fetchAttachmentInfo(String messageId)
            throws IOException, MessagingException {
        HttpURLConnection connection = null;
        Reader reader = null;
        List<AttachmentInfo> infos;
        final String path = String.format("/api/beta/me/messages/%s/attachments",
                Uri.encode(messageId)) + "?$select=Id";
        try {
            connection = connect(path);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            AttachmentsResponse response = EmailJSONParseUtil.fromJson(
                    mOffice365Store.getContext(), reader, AttachmentsResponse.class);
            if (response != null) {
                infos = response.value;
            } else {
                infos = Collections.emptyList();
            }
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return infos;
    }

    /**
     * Null ids are rejected before any connection is made. The response is requested with only
     * ContentBytes selected, read through Office365AttachmentInputStream, and base64-decoded with
     * NO_WRAP. The connection is left open for the returned stream, and the caller is responsible
     * for closing that stream.
     */
    public InputStream attachment(String messageId, String attachmentId)
            throws IOException, MessagingException {
        if (messageId == null) {
            throw new IOException("Message ID cannot be null");
        }
        if (attachmentId == null) {
            throw new IOException("Attachment ID cannot be null");
        }
        String path = String.format("/api/beta/me/messages/%s/attachments", Uri.encode(messageId))
                + "/" + Uri.encode(attachmentId)
                + "?$select=Microsoft.OutlookServices.FileAttachment/ContentBytes";
        HttpURLConnection connection = connect(path);
        connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
        Office365AttachmentInputStream in = new Office365AttachmentInputStream(
                getInputStream(connection, HttpURLConnection.HTTP_OK));
        return new Base64InputStream(in, Base64.NO_WRAP);
    }

    /**
     * Creates a standalone draft, or a reply draft through createreply when replyTo is non-empty,
     * where the message is wrapped in Office365Message.Draft. The new remote id comes from the
     * Location header on 204 or the body on 201. Attachments are uploaded only once an id is
     * known.
     */
    public String createDraft(Office365Message message, Attachment[] attachments, String replyTo)
            throws IOException, MessagingException {
        String remoteId = null;
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        InputStreamReader reader = null;
        Object draft;
        String path;
        if (TextUtils.isEmpty(replyTo)) {
            path = "/api/beta/me/messages";
            draft = message;
        } else {
            path = "/api/beta/me/messages/" +
                    Uri.encode(replyTo) + "/createreply";
            draft = new Office365Message.Draft(message);
        }
        try {
            connection = connect(path);
            preparePost(connection);
            prepareMinimalResponse(connection);
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(draft, writer);
            writer.flush();
            closeStream(writer);
            writer = null;
            int code = getResponseCode(connection);
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                remoteId = parseLocationHeaderId(connection, "Messages");
            } else if (code == HttpURLConnection.HTTP_CREATED) {
                reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()));
                Office365Message created = EmailJSONParseUtil
                        .fromJson(mOffice365Store.getContext(), reader, Office365Message.class);
                if (created != null) {
                    remoteId = created.Id;
                }
            } else {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeStream(writer);
            closeStream(reader);
            closeConnection(connection);
        }
        // Each uploaded attachment's mLocation is replaced with the server attachment id and saved
        // locally, which is how modifyDraft later recognises it. If the upload returns no id,
        // mLocation becomes null.
        if (!TextUtils.isEmpty(remoteId) && attachments != null) {
            for (Attachment attachment : attachments) {
                attachment.mLocation = uploadAttachment(attachment, remoteId);
                attachment.update(mOffice365Store.getContext(), attachment.toContentValues());
            }
        }
        return remoteId;
    }

    /**
     * PATCHes the draft body and then syncs attachments by set difference against the server's
     * attachment ids. Locals whose mLocation is already on the server are kept, the rest are
     * uploaded, and server ids no longer referenced are deleted. For example, server {A, B} and
     * local locations {B, null} keep B, upload the second, and delete A.
     */
    public void modifyDraft(Office365Message message, String remoteId, Attachment[] attachments)
            throws IOException, MessagingException {
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        final String path = String.format("/api/beta/me/messages/%s", Uri.encode(remoteId));
        try {
            connection = connect(path);
            preparePatch(connection);
            prepareMinimalResponse(connection);
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(message, writer);
            writer.flush();
            closeStream(writer);
            writer = null;
            int code = getResponseCode(connection);
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeStream(writer);
            closeConnection(connection);
        }
        List<AttachmentInfo> remoteAttachments = fetchAttachmentInfo(remoteId);
        if (remoteAttachments == null) {
            remoteAttachments = Collections.emptyList();
        }
        Set<String> remoteAttachmentIds = new HashSet<>();
        for (AttachmentInfo remoteAttachment : remoteAttachments) {
            remoteAttachmentIds.add(remoteAttachment.Id);
        }
        if (attachments != null) {
            for (Attachment attachment : attachments) {
                // remove() both tests for and claims the id. If two local attachments share the
                // same mLocation, only the first matches and the second is uploaded again.
                if (!remoteAttachmentIds.remove(attachment.mLocation)) {
                    // Attachment not found on server, need to upload
                    attachment.mLocation = uploadAttachment(attachment, remoteId);
                    attachment.update(mOffice365Store.getContext(), attachment.toContentValues());
                }
            }
        }
        // Any attachments left in remoteAttachmentIds are no longer needed
        for (String attachmentId : remoteAttachmentIds) {
            deleteAttachment(remoteId, attachmentId);
        }
    }

    /**
     * POSTs to the draft's send action with no body and treats only 202 Accepted as success.
     */
    public void sendDraft(String remoteId) throws IOException, MessagingException {
        final String path = String.format("/api/beta/me/messages/%s", Uri.encode(remoteId))
                + "/send";
        HttpURLConnection connection = null;
        try {
            connection = connect(path);
            preparePost(connection);
            int code = getResponseCode(connection);
            if (code != HttpURLConnection.HTTP_ACCEPTED) {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Streams the attachment body in chunked mode, where 0 selects the default chunk length, so no
     * content length has to be known in advance. The new attachment id comes from the Location
     * header on 204 or the parsed body on 201.
     */
    String uploadAttachment(Attachment attachment, String messageId)
            throws IOException, MessagingException {
        String attachmentId = null;
        OutputStream out = null;
        HttpURLConnection connection = null;
        Reader reader = null;
        String path = String.format("/api/beta/me/messages/%s/attachments",
                Uri.encode(messageId));
        try {
            connection = connect(path);
            preparePost(connection);
            prepareMinimalResponse(connection);
            connection.setChunkedStreamingMode(0);
            out = connection.getOutputStream();
            Office365Utils.writeAttachmentToStream(mOffice365Store.getContext(), attachment, out);
            out.flush();
            closeStream(out);
            out = null;
            int code = getResponseCode(connection);
            if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                attachmentId = parseLocationHeaderId(connection, "Attachments");
            } else if (code == HttpURLConnection.HTTP_CREATED) {
                reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()));
                AttachmentInfo created = EmailJSONParseUtil
                        .fromJson(mOffice365Store.getContext(), reader, AttachmentInfo.class);
                if (created != null) {
                    attachmentId = created.Id;
                }
            } else {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeStream(out);
            closeStream(reader);
            closeConnection(connection);
        }
        return attachmentId;
    }

    /**
     * Reads the raw status without getResponseCode, so 404 and 401 do not throw here. Returns true
     * on 204, or on 404 when the attachment is already gone.
     */
    boolean deleteAttachment(String remoteId, String attachmentId)
            throws IOException, MessagingException {
        HttpURLConnection connection = null;
        final String path = String.format("/api/beta/me/messages/%s/attachments",
                Uri.encode(remoteId)) + "/" + Uri.encode(attachmentId);
        try {
            connection = connect(path);
            prepareDelete(connection);
            int responseCode = connection.getResponseCode();
            return responseCode == HttpURLConnection.HTTP_NO_CONTENT ||
                    responseCode == HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Only 204 counts as success. Any other code that getResponseCode does not throw for becomes
     * an IOException.
     */
    public void deleteMessage(String remoteId) throws IOException, MessagingException {
        HttpURLConnection connection = null;
        final String path = String.format("/api/beta/me/messages/%s", Uri.encode(remoteId));
        try {
            connection = connect(path);
            prepareDelete(connection);
            int responseCode = getResponseCode(connection);
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                throw new IOException(EmailServiceUtils.getHttpErrorDetailMessage(connection));
            }
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Maps 1, 2 and 3 to the accept, tentativelyaccept and decline actions, and rejects any other
     * value before connecting. The raw status is read, so 202, 400 and 404 return true, any other
     * status returns false, and none of them throws.
     */
    public boolean sendMeetingResponse(String remoteId, int response)
            throws IOException, MessagingException {
        String responseAction;
        switch (response) {
            case 1:
                responseAction = "accept";
                break;
            case 2:
                responseAction = "tentativelyaccept";
                break;
            case 3:
                responseAction = "decline";
                break;
            default:
                throw new MessagingException("Invalid event response");
        }
        final String path = String.format("/api/beta/me/events/%s", Uri.encode(remoteId))
                + "/" + responseAction;
        HttpURLConnection connection = connect(path);
        try {
            connection = connect(path);
            preparePost(connection);
            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_ACCEPTED ||
                    code == HttpURLConnection.HTTP_BAD_REQUEST ||
                    code == HttpURLConnection.HTTP_NOT_FOUND;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Looks up the server id of a message by its Internet Message-ID. A result is returned only
     * when exactly one message matches, so zero or several matches give null. Every exception is
     * logged and also turns into null.
     */
    public String getMessageIdFromMimeMessageId(String messageId) {
        HttpURLConnection connection = null;
        Reader reader = null;
        String remoteId = null;
        // Single quotes are doubled to keep the value inside the OData string literal
        String path = "/api/beta/me/messages?$select=Id&$filter=" + Uri.encode(
                String.format("InternetMessageId eq '%s'",
                        messageId != null ? messageId.replace("'", "''") : null));
        try {
            connection = connect(path);
            connection.addRequestProperty("Accept", "application/json; odata.metadata=none");
            reader = new InputStreamReader(connection.getInputStream());
            MessagesResponse response = EmailJSONParseUtil.fromJson(
                    mOffice365Store.getContext(), reader, MessagesResponse.class);
            // Both a null parse result and a null value list are checked before the size test.
            if (response != null
                    && response.value != null
                    && response.value.size() == 1) {
                remoteId = response.value.get(0).Id;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting message id", e);
        } finally {
            closeStream(reader);
            closeConnection(connection);
        }
        return remoteId;
    }

    /**
     * Supplies batch() with the number of sub-requests and, for each index, its request line
     * ending in " HTTP/1.1\n" and the id that labels its MIME part.
     */
    public interface BatchPathProvider {
        int getSize();
        String getPath(int p);
        String getId(int p);
    }
}
