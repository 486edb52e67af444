/*
 * Wraps the Gmail REST API for a GmailStore. Each public method builds a request through connect,
 * which prefixes the store's endpoint, URL-encodes query values and adds a bearer token from
 * AuthenticationCache. The reply is then read through getInputStream, which hands back the body
 * only for HTTP 200 and turns other codes into exceptions. JSON replies are parsed with
 * EmailJSONParseUtil into History, Label, Profile, GmailMessage, GmailThread and SendAsAlias
 * objects and logged through LogUtil. Bulk fetches go through batch, which packs up to 50 GETs
 * into one multipart/mixed POST and splits the multipart reply back into objects. Drafts use a
 * two-step resumable upload, and attachment leaves its connection open so its returned stream can
 * still be read.
 */
package com.android.email.mail.store.gmailapi;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Log;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.email.mail.store.GmailStore;
import com.android.email.mail.store.MimeBatchHelper;
import com.android.email.mail.store.office365api.Office365Utils;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.james.mime4j.CloseShieldInputStream;
import org.apache.james.mime4j.MimeBoundaryInputStream;

/**
 *  This is a helper class for creating URLs and executing JSON API requests against the Gmail API.
 */
public class GmailApi {

    /**
     * Source of the base URL (getUrl), the Context used for JSON parsing and the account whose
     * access token authorizes each request; set once by the constructor and shared by every call.
     */
    private GmailStore mGmailStore;

    /**
     * Only stores the store; no request is made until a method is called.
     */
    public GmailApi(GmailStore gmailStore) {
        mGmailStore = gmailStore;
    }

    /**
     * Get an {@link HttpURLConnection} to a Gmail service with authorization
     *
     * @param url Must start with a '/' (example: "/gmail/v1/users/me/messages")
     * @param params key value pairs of GET parameters (values are url encoded here)
     */
    private HttpURLConnection connect(String url, String... params)
            throws IOException, MessagingException {
        // params is read as alternating key and value, so an odd count means a key without a
        // value; this raises an AssertionError, not a checked exception.
        if (params.length % 2 != 0) {
            throw new AssertionError("Must provide key value pairs");
        }
        String parameters = "";
        StringBuilder sb = new StringBuilder(url);
        // If there are request parameters, add them to the url after encoding them
        for (int i = 0; i < params.length - 1; i += 2) {
            // The first pair is joined with '?' and later ones with '&'. Only values go through
            // Uri.encode, while keys are appended as given; for example "maxResults", "10", "q",
            // "-in:CHAT" yields "?maxResults=10&q=-in%3ACHAT".
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(params[i]);
            sb.append("=");
            sb.append(Uri.encode(params[i + 1]));
        }
        parameters = sb.toString();

        URL request;

        try {
            // The path and query are appended directly to the store's base URL with no separator
            // added; a MalformedURLException is logged and rethrown unchanged.
            String endpoint = mGmailStore.getUrl();
            request = new URL(endpoint + parameters);
        } catch (MalformedURLException e) {
            Log.e("GmailApi", "Error parsing URL", e);
            throw e;
        }
        // openConnection does not contact the server yet, so callers can still set the method and
        // headers. The token is fetched from AuthenticationCache on each call rather than kept in
        // this class.
        HttpURLConnection connection = (HttpURLConnection) request.openConnection();
        String accessToken =
                AuthenticationCache.getInstance().retrieveAccessToken(mGmailStore.getContext(),
                        mGmailStore.getAccount());
        connection.addRequestProperty("Authorization", "Bearer " + accessToken);
        return connection;
    }
    /**
     * Outline POST request and set content type
     *
     * @param connection to prepare
     * @throws ProtocolException
     */
    private void preparePost(HttpURLConnection connection) throws ProtocolException {
        // Sets POST with a JSON content type and enables output; callers then write the JSON body
        // (or nothing, as trashMessage does) before reading the response.
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
    }

    /**
     * Return {@link InputStream} from connection or parse server side error
     * @param connection to use
     */
    private InputStream getInputStream(HttpURLConnection connection) throws IOException,
            AuthenticationFailedException {
        // getResponseCode sends the request if it has not gone out yet. Only 200 yields a stream.
        // 400 and 404 read the error body into a GmailApiException with the URL and status, and
        // 401 becomes AuthenticationFailedException. Any other code, 204 included, becomes an
        // IOException with the detail message. In each failing case the connection is disconnected
        // before throwing.
        int responseCode = connection.getResponseCode();
        String responseMessage;
        switch (responseCode) {
            case 400:
            case 404:
                responseMessage = EmailServiceUtils.getErrorResponseBody(connection);
                connection.disconnect();
                throw new GmailApiException(connection.getURL().toString(), responseCode,
                        connection.getResponseMessage(), responseMessage);
            case 401:
                connection.disconnect();
                throw new AuthenticationFailedException("HTTP 401 received");
            case 200:
                // The caller owns the returned stream and must close it; the connection stays open
                // until the caller disconnects it.
                return new BufferedInputStream(connection.getInputStream());
            default:
                responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                connection.disconnect();
                throw new IOException(responseMessage);
        }
    }

    /**
     * Get "partial" history
     *
     * @param labelId label to get the history of, or "ALL_MAIL" for all history of the user
     * @param startHistoryId historyId from previous sync
     */
    public History.HistoryListResponse history(String labelId, String startHistoryId)
            throws IOException, MessagingException {
        // The label is normalized first, so "Inbox" is queried as the system label "INBOX".
        labelId = normalizeLabelId(labelId);
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // ALL_MAIL is never sent as a label; it only drops the labelId parameter, so the
            // history is not filtered by label.
            if ("ALL_MAIL".equals(labelId)) {
                // for All Mail we want all changes
                connection = connect("/gmail/v1/users/me/history",
                        "startHistoryId", startHistoryId);
            } else {
                // for other folders we only want to listen for changes in that folder
                connection = connect("/gmail/v1/users/me/history",
                        "labelId", labelId, "startHistoryId", startHistoryId);
            }
            // make the request
            reader = new InputStreamReader(getInputStream(connection));
            // The parsed response is logged and returned without a null check; the reader and
            // connection are closed in finally even when parsing throws.
            History.HistoryListResponse response = EmailJSONParseUtil.fromJson(
                    mGmailStore.getContext(), reader, History.HistoryListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);

            return response;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Normalize the label ID passed in.
     *
     * This means use "INBOX" instead of "Inbox"
     */
    public static String normalizeLabelId(String labelId) {
        // Only the exact string "Inbox" is mapped; other casings and null pass through unchanged.
        return "Inbox".equals(labelId) ? "INBOX" : labelId;
    }

    /**
     * Get list of Gmail labels
     */
    public List<Label> labels() throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // fields limits the reply to each label's id and name. A null parse result gives null
            // here, unlike label and profile, which return empty objects.
            connection = connect("/gmail/v1/users/me/labels", "fields", "labels(id,name)");
            reader = new InputStreamReader(getInputStream(connection));
            Label.LabelListResponse response = EmailJSONParseUtil.fromJson(
                    mGmailStore.getContext(), reader, Label.LabelListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);
            return response != null ? response.labels : null;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get Gmail label metadata
     *
     * @param labelId Should be label ID and NOT the label name
     */
    public Label label(String labelId) throws IOException, MessagingException {
        labelId = normalizeLabelId(labelId);
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // The label ID becomes a path segment, so it is encoded with Uri.encode. A null parse
            // result is replaced by an empty Label, so callers get a non-null object.
            connection = connect("/gmail/v1/users/me/labels/" + Uri.encode(labelId), "fields",
                    "id,messagesTotal,threadsTotal,name");
            reader = new InputStreamReader(getInputStream(connection));
            Label response = EmailJSONParseUtil.fromJson(mGmailStore.getContext(), reader,
                    Label.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);
            return response != null ? response : new Label();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get Gmail profile metadata
     */
    public Profile profile() throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // Only the message and thread totals are requested, and an empty Profile replaces a
            // null parse result.
            connection = connect("/gmail/v1/users/me/profile",
                    "fields",
                    "messagesTotal,threadsTotal");
            reader = new InputStreamReader(getInputStream(connection));
            Profile response = EmailJSONParseUtil.fromJson(mGmailStore.getContext(), reader,
                    Profile.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);
            return response != null ? response : new Profile();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get the list of messages in a Gmail label
     *
     * <p>Excludes hangouts chats with the '-in:CHAT' query.</p>
     */
    public List<GmailMessage> messageIdsInLabel(String labelId, int maxResults)
            throws IOException, MessagingException {
        labelId = normalizeLabelId(labelId);
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // A switch on a String throws NullPointerException when labelId is null. ALL_MAIL
            // omits labelIds so the list spans the whole mailbox. Both branches exclude chats
            // through q and ask for only id and threadId of at most maxResults messages.
            switch (labelId) {
                case "ALL_MAIL":
                    connection = connect("/gmail/v1/users/me/messages",
                            "maxResults", String.valueOf(maxResults),
                            "q", "-in:CHAT",
                            "fields", "messages(id,threadId)");
                    break;
                default:
                    connection = connect("/gmail/v1/users/me/messages",
                            "labelIds", labelId,
                            "q", "-in:CHAT",
                            "maxResults", String.valueOf(maxResults),
                            "fields", "messages(id,threadId)");
            }
            reader = new InputStreamReader(getInputStream(connection));
            GmailMessage.MessageListResponse response = EmailJSONParseUtil.fromJson(
                    mGmailStore.getContext(), reader, GmailMessage.MessageListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);

            // A null response becomes an empty list; otherwise the parsed messages field is
            // returned as is.
            return response != null ? response.messages : Collections.<GmailMessage>emptyList();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get a batch of API request responses
     *
     * @param ids List of GmailMessage IDs or GmailThread IDs
     * @param urlFormat formatted string to be used with {@link String#format} with an argument
     *                  of the item ID
     * @param itemClass class of the response objects
     * @param <T> response objects
     * @return List of response resource objects (such as {@link GmailMessage}s)
     * @throws IOException
     * @throws MessagingException
     */
    public <T> List<T> batch(List<String> ids, String urlFormat, Type itemClass)
            throws IOException, MessagingException {
        List<T> results = new ArrayList<>();
        // At most 50 IDs go in one batch. A null, empty or larger list is logged with a stack
        // trace and returns an empty list without any request, so callers with more IDs must split
        // them, as messageIdsInThreads does.
        if (ids == null || ids.isEmpty() || ids.size() > 50) {
            Log.e("GmailApi", "Invalid list of IDs", new Throwable());
            return results;
        }

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // The request body uses a freshly generated boundary; the reply has its own boundary,
            // which is read later from the response headers.
            final String boundary = MimeBatchHelper.generateBoundary();
            MimeBatchHelper.HttpResponse response = null;
            // The batch endpoint takes no query parameters; each sub-request carries its own path
            // and query inside its part.
            connection = connect("/batch/gmail/v1");
            BufferedOutputStream outputStream = prepareBatch(boundary, connection);
            String id;
            // for each ID create a request part with a GET of the formatted url
            for (int i = 0; i < ids.size(); i++) {
                // Each part holds a GET line made by putting the ID into urlFormat, so
                // "/gmail/v1/users/me/messages/%s?format=full" with ID "abc" becomes "GET
                // /gmail/v1/users/me/messages/abc?format=full". The ID is also passed to
                // beginRequestPart with the boundary.
                id = ids.get(i);
                MimeBatchHelper.beginRequestPart(boundary, id, outputStream);
                outputStream.write("GET ".getBytes());
                outputStream.write(String.format(urlFormat, id).getBytes());
                MimeBatchHelper.endRequestPart(outputStream);
            }
            // put the final boundary for the multipart message
            MimeBatchHelper.finalBoundary(boundary, outputStream);

            // The body must be complete and the stream closed before getInputStream, because
            // reading the response code ends the request.
            outputStream.flush();
            outputStream.close();

            // A non-200 status for the whole batch throws here, before any part is parsed.
            inputStream = getInputStream(connection);

            // iterate over each part of the response getting JSON objects for each sub response
            final String defaultBoundary = MimeBatchHelper.getBoundary(connection);
            MimeBoundaryInputStream mimeInputStream =
                    new MimeBoundaryInputStream(inputStream, defaultBoundary);

            // hasMoreParts is asked of the stream from the previous pass. Each pass then wraps the
            // same underlying input in a new MimeBoundaryInputStream that reads up to the next
            // boundary.
            while (mimeInputStream.hasMoreParts()) {

                mimeInputStream = new MimeBoundaryInputStream(inputStream, defaultBoundary);
                // CloseShieldInputStream stops a close of the reader from closing the part stream.
                // Inside each part come MIME headers, then an embedded HTTP status line and
                // headers, then the JSON body.
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(new CloseShieldInputStream(mimeInputStream)));
                // skip mime headers and first http line
                MimeBatchHelper.skipMimeHeaders(br);
                // parseHttpHeader receives the previous response object together with the reader
                // and returns the status of this part.
                response = MimeBatchHelper.parseHttpHeader(br, response);

                // Failed sub-requests are only logged and skipped, so the result can be shorter
                // than ids and does not show which IDs failed. Items are added in the order the
                // parts arrive.
                if (response.code == 200) {
                    T item = EmailJSONParseUtil.fromJson(
                            mGmailStore.getContext(), br, itemClass);
                    results.add(item);
                } else {
                    Log.e("GmailApi", "Batched request error: " + response.message);
                }
                // consume the remaining stream
                mimeInputStream.consume();
            }
        } finally {
            // Cleanup in finally also covers a failure partway through the parts; the exception
            // then propagates and no partial results are returned.
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return results;
    }

    /**
     * Get a batch of messages at once
     * @param ids messages IDs to get
     */
    public List<GmailMessage> messages(List<String> ids, boolean full)
            throws IOException, MessagingException {
        // full selects format=full, otherwise format=metadata. The call inherits batch's limit of
        // 50 IDs and its skipping of failed parts.
        return batch(ids, full ? "/gmail/v1/users/me/messages/%s" + "?format=full"
                        : "/gmail/v1/users/me/messages/%s" + "?format=metadata",
                GmailMessage.class);
    }

    /**
     * Get list of {@link GmailThread}s with threading info (labels)
     *
     * @param ids Thread IDs
     * @return A list of {@link GmailThread} objects with label info
     */
    public List<GmailThread> messageIdsInThreads(List<String> ids, boolean idsAndLabelsOnly)
            throws IOException, MessagingException {
        // idsAndLabelsOnly asks only for each message's id, internalDate and labelIds; otherwise
        // it uses metadata format limited to the to, from, cc, subject, reply-to and message-id
        // headers.
        final String urlFormat = idsAndLabelsOnly
                ? "/gmail/v1/users/me/threads/%s" + "?fields=messages(id,internalDate,labelIds)"
                : "/gmail/v1/users/me/threads/%s"
                + "?format=metadata&metadataHeaders=to&metadataHeaders=from&metadataHeaders=cc&metadataHeaders=subject&metadataHeaders=reply-to&metadataHeaders=message-id";
        // Unlike messages, this accepts more than 50 IDs by splitting them into chunks of 50 with
        // one batch per chunk. ids must not be null, because its size is read first.
        List<GmailThread> results = new ArrayList<>(ids.size());
        List<GmailThread> temp;
        // The chunk count comes from Office365Utils.iterations with the size and 50. With 120 IDs
        // and three iterations, the sublists cover 0 to 50, 50 to 100 and 100 to 120 (end
        // exclusive), the last capped by Math.min.
        int requests = Office365Utils.iterations(ids.size(), 50);
        for (int i = 0; i < requests; i++) {
            // always do batch requests of 50
            final int first = i * 50;
            final int end = first + 50;
            List<String> subList = ids.subList(first, Math.min(end, ids.size()));
            temp = batch(subList, urlFormat, GmailThread.class);
            if (temp != null) {
                results.addAll(temp);
            }
        }
        return results;
    }

    /**
     * Sets POST with a multipart/mixed content type naming the boundary the body will use, enables
     * output and returns a buffered stream over the request body; the caller writes every part and
     * closes it.
     */
    private BufferedOutputStream prepareBatch(String boundary, HttpURLConnection connection)
            throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=" + boundary);
        connection.setDoOutput(true);
        return new BufferedOutputStream(connection.getOutputStream());
    }

    /**
     * Get a list of alias which this GmailAccount can send as
     *
     * @return A list of aliases
     * @throws IOException
     * @throws MessagingException
     */
    public SendAsAlias.SendAsListResponse sendAsAliases() throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // fields restricts each alias to display name, primary flag, reply-to address and
            // send-as address; the parsed response is returned without a null check.
            connection = connect("/gmail/v1/users/me/settings/sendAs", "fields",
                    "sendAs(displayName,isPrimary,replyToAddress,sendAsEmail)");
            reader = new InputStreamReader(getInputStream(connection));
            SendAsAlias.SendAsListResponse response =
                    EmailJSONParseUtil.fromJson(mGmailStore.getContext(), reader,
                            SendAsAlias.SendAsListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);
            return response;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Search for email(s)
     */
    public GmailMessage.MessageListResponse search(
            String search, int maxResults, String offset, String labelId, boolean threads)
            throws IOException, MessagingException {
        labelId = normalizeLabelId(labelId);
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // A null query becomes empty, so the chat exclusion always applies: null becomes "
            // -in:CHAT" and "has:attachment" becomes "has:attachment -in:CHAT".
            if (search == null) {
                search = "";
            }
            // add hangouts chat messages exclusion
            search += " -in:CHAT";
            String endpoint;

            // threads switches to the threads list endpoint, while the same fields filter is
            // requested.
            if (threads) {
                endpoint = "/gmail/v1/users/me/threads";
            } else {
                endpoint = "/gmail/v1/users/me/messages";
            }
            // Optional parameters are gathered as key and value pairs, so the list holds 0, 2 or 4
            // entries: pageToken when offset continues a previous page, and labelIds unless the
            // label is null or ALL_MAIL. Because connect takes varargs, each size maps to its own
            // connect call below.
            List<String> params = new ArrayList<>();
            if (offset != null) {
                params.add("pageToken");
                params.add(offset);
            }
            if (labelId != null && !"ALL_MAIL".equals(labelId)) {
                params.add("labelIds");
                params.add(labelId);
            }
            // With only a label the two entries are labelIds and its value, and with only an
            // offset they are pageToken and its value. Both give four entries, with pageToken
            // first.
            if (params.size() == 2) {
                connection = connect(endpoint,
                        "q", search,
                        "maxResults", String.valueOf(maxResults),
                        "fields", "messages(id,threadId),nextPageToken",
                        params.get(0), params.get(1));
            } else if (params.size() == 4) {
                connection = connect(endpoint,
                        "q", search,
                        "maxResults", String.valueOf(maxResults),
                        "fields", "messages(id,threadId),nextPageToken",
                        params.get(0), params.get(1), params.get(2), params.get(3));
            } else {
                connection = connect(endpoint,
                        "q", search,
                        "maxResults", String.valueOf(maxResults),
                        "fields", "messages(id,threadId),nextPageToken");
            }

            reader = new InputStreamReader(getInputStream(connection));
            GmailMessage.MessageListResponse response = EmailJSONParseUtil.fromJson(
                    mGmailStore.getContext(), reader, GmailMessage.MessageListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, response);
            // The returned response carries nextPageToken, which can be passed back as offset to
            // fetch the next page.
            return response;
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds and removes label IDs on one message through the modify endpoint. "Inbox" in either
     * list is swapped for "INBOX" on a copy, so the caller's lists are not changed. remove drops
     * only the first "Inbox", and "INBOX" is appended at the end. Any non-200 reply throws through
     * getInputStream; the body is opened only to check the status and is then closed.
     */
    public void updateMessageLabels(String messageId, List<String> labelToRemove,
            List<String> labelsToAdd) throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        if (labelToRemove != null && labelToRemove.contains("Inbox")) {
            labelToRemove = new ArrayList<>(labelToRemove);
            labelToRemove.remove("Inbox");
            labelToRemove.add("INBOX");
        }
        if (labelsToAdd != null && labelsToAdd.contains("Inbox")) {
            labelsToAdd = new ArrayList<>(labelsToAdd);
            labelsToAdd.remove("Inbox");
            labelsToAdd.add("INBOX");
        }
        GmailMessage.ModifyPayload modifyPayload = new GmailMessage.ModifyPayload();
        modifyPayload.addLabelIds = labelsToAdd;
        modifyPayload.removeLabelIds = labelToRemove;

        try {
            connection = connect("/gmail/v1/users/me/messages/" + Uri.encode(messageId) + "/modify",
                    "fields", "id");
            // preparePost must run before getOutputStream, which starts the request and fixes its
            // method.
            preparePost(connection);
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(modifyPayload, out);
            out.flush();
            out.close();
            // The log is written after the body is sent but before the status is read.
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, modifyPayload, null);
            inputStream = getInputStream(connection);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Move a message to the trash
     *
     * @param messageId to trash
     */
    public void trashMessage(String messageId) throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // A POST with no body moves the message to trash. Only the id field is requested, and
            // the reply is opened just so getInputStream can throw on a failing status.
            connection = connect("/gmail/v1/users/me/messages/" + Uri.encode(messageId)
                    + "/trash", "fields", "id");
            preparePost(connection);
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, null);
            inputStream = getInputStream(connection);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Delete a message
     *
     * @param messageId to delete
     */
    public void deleteMessage(String messageId) throws IOException, MessagingException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = connect("/gmail/v1/users/me/messages/" + Uri.encode(messageId));
            // The method must be set before getResponseCode sends the request.
            connection.setRequestMethod("DELETE");
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, null);
            // A successful delete answers 204 with no body, which getInputStream would turn into
            // an IOException. So 204 is handled here, and only other codes go through
            // getInputStream, which throws for anything but 200.
            int code = connection.getResponseCode();
            if (code != 204) {
                in = getInputStream(connection);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Save a draft on the server
     */
    public GmailMessage createDraft(Context context, EmailContent.Message message)
            throws IOException, MessagingException {
        // create new message entity
        HttpURLConnection connection = null;
        InputStreamReader reader = null;
        try {
            // First step of a resumable upload: this POST carries only the JSON metadata (labels
            // and thread), while X-Upload-Content-Type announces the RFC 822 content to follow.
            connection = connect("/upload/gmail/v1/users/me/messages", "uploadType", "resumable");
            preparePost(connection);
            connection.addRequestProperty("X-Upload-Content-Type", "message/rfc822");

            // create message resource object
            GmailMessage result = new GmailMessage();
            // DRAFT is always present; UNREAD is added when the local message is unread and
            // STARRED when it is a favorite. For a read, non-favorite draft the list is just
            // [DRAFT].
            result.labelIds = new ArrayList<>();
            // add labels
            result.labelIds.add("DRAFT");
            if (!message.mFlagRead) {
                result.labelIds.add("UNREAD");
            }
            if (message.mFlagFavorite) {
                result.labelIds.add("STARRED");
            }
            // add thread id
            if (!TextUtils.isEmpty(message.mThreadId) &&
                    !message.mThreadId.equals(String.valueOf(message.mId)) &&
                    !message.mThreadId.contains("-")) { // exclude temp thread IDs
                // The thread ID is sent only when it is non-empty, differs from the local message
                // ID and has no '-'; otherwise the draft is uploaded without a threadId.
                result.threadId = message.mThreadId;
            }

            // Send meta data
            OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(result, out);
            out.flush();
            out.close();
            // Reading the status sends the metadata request. Only 200 leads on to the upload;
            // every other code goes to the else branch below.
            int statusCode = connection.getResponseCode();
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // The Location header names the upload session. A fresh token is fetched and a new
                // connection opened to it, replacing connection so that the finally block
                // disconnects the upload connection.
                URL location = new URL(connection.getHeaderField("Location"));
                String token = AuthenticationCache.getInstance()
                        .retrieveAccessToken(mGmailStore.getContext(), mGmailStore.getAccount());
                // create a new connection to the resource to upload to
                connection = (HttpURLConnection) location.openConnection();
                connection.addRequestProperty("Authorization", "Bearer " + token);
                connection.addRequestProperty("Content-Type", "message/rfc822");
                connection.setRequestMethod("PUT");
                // send the message
                connection.setDoOutput(true);
                // stream the content as it is being written
                connection.setChunkedStreamingMode(0);
                // Chunked mode with the default chunk size lets Rfc822Output write straight to the
                // connection without buffering the whole body; setChunkedStreamingMode must be
                // called before getOutputStream.
                OutputStream upload = new BufferedOutputStream(connection.getOutputStream());
                Rfc822Output.writeTo(context, message, upload, false, true, null);
                upload.flush();
                upload.close();

                // The upload reply is the created message resource, parsed into a GmailMessage
                // that replaces the metadata object; a non-200 reply throws from getInputStream.
                reader = new InputStreamReader(getInputStream(connection));
                result = EmailJSONParseUtil.fromJson(
                        mGmailStore.getContext(), reader, GmailMessage.class);
                LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection,
                        "<Draft message not shown>", result);
                return result;
            } else {
                String error = connection.getResponseMessage();
                // Both 401 and 403 are reported as AuthenticationFailedException; any other status
                // becomes a MessagingException carrying the code and reason text.
                if (statusCode == 401) {
                    throw new AuthenticationFailedException(error);
                } else if (statusCode == 403) {
                    throw new AuthenticationFailedException(error);
                } else {
                    throw new MessagingException(0, statusCode + " " + error);
                }
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Get an attachment (this method does Base64 decoding of attachment)
     *
     * @param messageId ID of the {@link GmailMessage}
     * @param attId Attachment ID
     * @return InputStream of the content
     * @throws IOException
     * @throws MessagingException
     */
    public InputStream attachment(String messageId, String attId)
            throws IOException, MessagingException {
        // Only the data field is requested. The connection is not disconnected here, because the
        // returned stream reads from it, so the caller must close the stream when done.
        HttpURLConnection connection = connect("/gmail/v1/users/me/messages/"
                        + Uri.encode(messageId) + "/attachments/" + Uri.encode(attId), "fields",
                "data");
        // base64 decode while streaming
        GmailAttachmentInputStream in = new GmailAttachmentInputStream(getInputStream(connection));
        LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, null);
        // Base64InputStream decodes the URL-safe alphabet ('-' and '_' in place of '+' and '/')
        // without line wrapping as the stream is read.
        return new Base64InputStream(in, Base64.URL_SAFE|Base64.NO_WRAP);
    }

    /**
     * Respond to a meeting invite
     */
    public boolean sendMeetingResponse(String url, int response)
            throws IOException, MessagingException {
        String requestUrl;
        // Response values 1, 2 and 3 append rst=1, rst=3 and rst=2 to the given URL. The URL must
        // already hold a query string, since '&' is added directly. Any other value throws before
        // a connection is opened.
        switch (response) {
            case 1:
                requestUrl = url + "&rst=1";
                break;
            case 2:
                requestUrl = url + "&rst=3";
                break;
            case 3:
                requestUrl = url + "&rst=2";
                break;
            default:
                throw new MessagingException("Invalid event response");
        }
        HttpURLConnection connection = null;
        try {
            // The request goes to the given URL as is, as a GET with no Authorization header,
            // unlike calls built by connect. It reports success only for HTTP 200 and returns
            // false for other codes without reading a body.
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            LogUtil.logNetworkInfo("Google API: [Gmail]: ", connection, null, null);
            int code = connection.getResponseCode();
            return code == HttpURLConnection.HTTP_OK;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
