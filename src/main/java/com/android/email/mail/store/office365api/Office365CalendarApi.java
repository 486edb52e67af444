/*
 * Wraps calendar REST calls over HttpURLConnection. connect builds each request from the store's
 * base URL and adds bearer-token and anchor-mailbox headers; getResponseCode turns 401 and several
 * 4xx statuses into exceptions; each public method then sends one request, checks the status it
 * expects and parses any JSON body with EmailJSONParseUtil. Read methods return an empty response
 * object instead of null when parsing yields nothing. Each call opens its own connection and
 * releases its streams and the connection in a finally block.
 */
package com.android.email.mail.store.office365api;

import android.net.Uri;
import android.text.TextUtils;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.email.mail.store.Office365Store;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Office365CalendarApi {

    /**
     * Supplies the base URL, context and account used by every request.
     */
    private Office365Store mOffice365Store;

    public Office365CalendarApi(final Office365Store office365Store) {
        mOffice365Store = office365Store;
    }

    /**
     * Sending the request happens here if it has not yet happened. 401 becomes
     * AuthenticationFailedException, and 400, 403, 404 and 410 become Office365ApiException
     * carrying the error body, each after disconnecting. Every other status, including 5xx and
     * 2xx, is returned for the caller to judge.
     */
    private static int getResponseCode(HttpURLConnection connection)
                    throws IOException, AuthenticationFailedException {
        int responseCode = connection.getResponseCode();
        switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                connection.disconnect();
                throw new AuthenticationFailedException("HTTP 401 received");
            }
            case HttpURLConnection.HTTP_BAD_REQUEST:
            case HttpURLConnection.HTTP_NOT_FOUND:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_GONE:
                // The error body is read first, while the connection is still open.
                String errorMessage = EmailServiceUtils.getErrorResponseBody(connection);
                connection.disconnect();
                throw new Office365ApiException(
                                connection.getURL().toString(),
                                responseCode,
                                connection.getResponseMessage(),
                                errorMessage);
            default:
                return responseCode;
        }
    }

    /**
     * Opens the response body only when the status equals expectedResponseCode; any other status
     * that getResponseCode lets through, e.g. 500 when 200 is expected, disconnects and throws
     * IOException with the detail message.
     */
    private static InputStream getInputStream(HttpURLConnection connection,
            int expectedResponseCode)
                throws IOException, AuthenticationFailedException {
        if (getResponseCode(connection) != expectedResponseCode) {
            String responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
            connection.disconnect();
            throw new IOException(responseMessage);
        }
        return new BufferedInputStream(connection.getInputStream());
    }

    /**
     * Only creates the connection object, so callers can still set the method and headers before
     * anything is sent. The access token is fetched from AuthenticationCache on every call. path
     * is appended to the base URL unchanged, so callers must encode its parts themselves.
     */
    private HttpURLConnection connect(final String path) throws IOException, MessagingException {
        // e.g. path = "/api/beta/me/calendars?$top=50";
        HttpURLConnection connection =
                (HttpURLConnection) new URL(mOffice365Store.getUrl() + path).openConnection();
        connection.addRequestProperty(
                "Authorization", "Bearer " +
                        AuthenticationCache.getInstance().retrieveAccessToken(
                                mOffice365Store.getContext(),
                                mOffice365Store.getAccount()));
        // The anchor-mailbox header is set to the account's email address.
        connection.addRequestProperty("X-AnchorMailbox", mOffice365Store.getAccount().getEmailAddress());
        return connection;
    }

    /**
     * Location header of an insert/update response, e.g.
     * ".../api/beta/me/Events('exampleId')"
     *
     * @param connection
     * @return Id of the calendar event, or null if the header is not set.
     */
    private String parseLocationHeaderId(HttpURLConnection connection) {
        // Worked trace: a header ending "Events('abc')" loses everything through "Events('" to
        // give "abc')", and removing "')" leaves "abc".
        final String locationHeader = connection.getHeaderField("Location");
        if (!TextUtils.isEmpty(locationHeader)) {
            return locationHeader.replaceAll(".*Events\\('", "").replace("')", ""); //parse out Id
        }
        return null;
    }

    /**
     * addRequestProperty appends rather than replaces, so both Prefer values are sent on a first
     * request. The page size of 100 is always requested, while change tracking is only requested
     * when isPaging is false.
     */
    private void prepareIncrementalSync(final HttpURLConnection connection,
                boolean isPaging) {
        connection.addRequestProperty(
                "Prefer",
                "odata.maxpagesize=100");
        if (!isPaging) {
            connection.addRequestProperty(
                    "Prefer",
                    "odata.track-changes");
        }
    }

    /**
     * Close failures are swallowed so cleanup in finally blocks cannot replace an earlier
     * exception; null is ignored.
     */
    private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignored, the stream may already be closed.
            }
        }
    }

    private void closeConnection(final HttpURLConnection connection) {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Gets a page of the available calendars.
     * @param nextLink Skip value of the next page, empty for first call
     * @return CalendarsResponse Response to inspect.
     */
    public Office365Calendar.CalendarsResponse getCalendars(String nextLink)
            throws IOException, MessagingException {
        // Requests 50 calendars per page. A non-empty nextLink is encoded and sent as $skip, e.g.
        // "50" gives "/api/beta/me/calendars?$top=50&$skip=50".
        String path = "/api/beta/me/calendars?$top=50";
        if (!TextUtils.isEmpty(nextLink)) {
            path = path + "&$skip=" + Uri.encode(nextLink);
        }
        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);

            streamReader =
                    new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            Office365Calendar.CalendarsResponse response =
                    EmailJSONParseUtil.fromJson(
                            mOffice365Store.getContext(),
                            streamReader,
                            Office365Calendar.CalendarsResponse.class);
            // An empty parse result becomes an empty response, so callers get a null value list
            // rather than a null object.
            if (response == null) {
                response = new Office365Calendar.CalendarsResponse();
            }
            return response;
        } finally {
            closeStream(streamReader);
            closeConnection(connection);
        }
    }

    /**
     * Get an event.
     *
     * @param eventId
     * @return Event definition.
     * */
    public Office365Event getEvent(String eventId)
                throws IOException, MessagingException {

        // Uri.encode escapes '/' and other reserved characters, so the id stays a single path
        // segment.
        String path =
                String.format(
                        "/api/beta/me/events/%s",
                        Uri.encode(eventId));

        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);

            streamReader =
                    new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            Office365Event event =
                    EmailJSONParseUtil.fromJson(
                            mOffice365Store.getContext(),
                            streamReader,
                            Office365Event.class);
            // As with the other reads, an empty body yields a blank event rather than null.
            if (event == null) {
                event = new Office365Event();
            }
            return event;
        } finally {
            closeStream(streamReader);
            closeConnection(connection);
        }
    }

    /**
     * Get the events of a calendar view.
     *
     * @param calendarId Calendar id, or null for the default calendar view.
     * @param nextLink Skip token of the next page.
     * @param deltaLink Delta token.
     * @param startDate Defines beginning of the window.
     * @param endDate Defines end of the window.
     * @return EventsResponse Containing events and the nextLink or deltaLink when present.
     * */
    public Office365Event.EventsResponse getEvents(String calendarId, String nextLink,
            String deltaLink, Date startDate, Date endDate)
                throws IOException, MessagingException {

        // A null calendarId selects the user's default calendar view; any other value selects that
        // calendar's view.
        String path = null;
        if (calendarId != null) {
            path = String.format("/api/beta/me/calendars/%s/calendarview", Uri.encode(calendarId));
        } else {
            path = "/api/beta/me/calendarview";
        }

        // Both window bounds use the shared events date format from Office365Utils and are encoded
        // before being placed in the query.
        SimpleDateFormat sdf = Office365Utils.getEventsDateFormat();
        path += "?startDateTime=" + Uri.encode(sdf.format(startDate));
        path += "&endDateTime=" + Uri.encode(sdf.format(endDate));

        // Skip and delta tokens are appended whenever they are non-null, even if empty.
        if (nextLink != null) {
            path += "&$skiptoken=" + Uri.encode(nextLink);
        }

        if (deltaLink != null) {
            path += "&$deltatoken=" + Uri.encode(deltaLink);
        }

        // Asks the server to expand single-value extended properties, filtered to one property id.
        // Only the filter text is encoded; the enclosing parentheses stay literal.
        path += "&$expand=SingleValueExtendedProperties($filter=" +
                    Uri.encode("PropertyId eq 'String {00062002-0000-0000-c000-000000000046} Id 0x8234'") +
                ")";

        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);

            // Headers must be added before getInputStream sends the request. A non-empty nextLink
            // marks a follow-up page, so change tracking is only asked for on the first page.
            prepareIncrementalSync(connection, !TextUtils.isEmpty(nextLink));

            streamReader =
                    new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));
            Office365Event.EventsResponse response =
                    EmailJSONParseUtil.fromJson(
                            mOffice365Store.getContext(),
                            streamReader,
                            Office365Event.EventsResponse.class);
            if (response == null) {
                response = new Office365Event.EventsResponse();
            }
            return response;
        } finally {
            closeStream(streamReader);
            closeConnection(connection);
        }
    }

    /**
     * Add a calendar event.
     *
     * @param calendarId Calendar Id of the calendar.
     * @param event Event definition.
     * @return Id of the added event
     * */
    public String addEvent(String calendarId, Office365Event event)
                throws IOException, MessagingException {

        // New events are posted to the collection of the given calendar.
        String path =
                String.format(
                        "/api/beta/me/calendars/%s/events",
                        Uri.encode(calendarId));

        InputStreamReader streamReader = null;
        OutputStreamWriter streamWriter = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);
            // The method, headers and doOutput must be set before getOutputStream, because opening
            // the output stream starts the request. "return=minimal" lets the server reply without
            // echoing the event.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Prefer", "return=minimal");
            connection.setDoOutput(true);
            streamWriter = new OutputStreamWriter(connection.getOutputStream());

            EmailJSONParseUtil.toJson(event, streamWriter); //serialize output
            streamWriter.flush();
            // The writer is closed here so the body is complete before the status is read; the
            // second close in finally has no effect, or its error is ignored.
            closeStream(streamWriter);
            int responseCode = getResponseCode(connection);
            // The new id can arrive in two ways: a 204 carries it only in the Location header,
            // while a 201 carries the created event in the body. Any other status that
            // getResponseCode lets through throws IOException.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return parseLocationHeaderId(connection);
            } else if (responseCode == HttpURLConnection.HTTP_CREATED) {
                streamReader =
                        new InputStreamReader(new BufferedInputStream(connection.getInputStream()));
                Office365Event returnedEvent =
                        EmailJSONParseUtil.fromJson(
                                mOffice365Store.getContext(),
                                streamReader,
                                Office365Event.class);
                // Returns null when the body parses to nothing.
                return returnedEvent != null ? returnedEvent.Id : null;
            } else {
                String responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                throw new IOException(responseMessage);
            }
        } finally {
            closeStream(streamWriter);
            closeStream(streamReader);
            closeConnection(connection);
        }
    }

    /**
     * Edit a calendar event.
     *
     * @param event Event definition.
     * */
    public void editEvent(String eventId, Office365Event event)
                throws IOException, MessagingException {
        // Sends the event as a JSON PATCH to the event's own path, not under a calendar.
        String path =
                String.format(
                        "/api/beta/me/events/%s",
                        Uri.encode(eventId));

        OutputStreamWriter streamWriter = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);
            connection.setRequestMethod("PATCH");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Prefer", "return=minimal");
            connection.setDoOutput(true);
            streamWriter = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(event, streamWriter); //serialize output
            streamWriter.flush();
            closeStream(streamWriter);
            int responseCode = getResponseCode(connection);
            // Both 200 and 204 count as success; any other status that getResponseCode lets
            // through throws IOException.
            if (responseCode == HttpURLConnection.HTTP_OK ||
                    responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                return;
            } else {
                String responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                throw new IOException(responseMessage);
            }
        } finally {
            closeStream(streamWriter);
            closeStream(null);
            closeConnection(connection);
        }
    }

    /**
     * Delete an event from the calendar.
     *
     * @param eventId to delete.
     * */
    public void deleteEvent(String eventId)
                throws IOException, MessagingException {
        // No body is sent.
        String path =
                String.format(
                        "/api/beta/me/events/%s",
                        Uri.encode(eventId));
        HttpURLConnection connection = null;
        try {
            connection = connect(path);
            connection.setRequestMethod("DELETE");
            int responseCode = getResponseCode(connection);
            // Only 204 counts as success, so even a 200 throws IOException.
            if (responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
                String responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                throw new IOException(responseMessage);
            }
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Respond to an event from the calendar.
     *
     * @param eventId of the event in the calendar.
     * @param response action appended to the event path.
     * */
    public void rsvpEvent(String eventId, String response)
                throws IOException, MessagingException {
        // response becomes an extra encoded path segment, e.g. eventId "abc" and response "accept"
        // give "/api/beta/me/events/abc/accept".
        String path =
                String.format(
                        "/api/beta/me/events/%s",
                        Uri.encode(eventId)) +
                        "/" + Uri.encode(response);

        HttpURLConnection connection = null;
        try {
            connection = connect(path);
            // POST with no body.
            connection.setRequestMethod("POST");
            int responseCode = getResponseCode(connection);
            // Only 202 counts as success; any other status that getResponseCode lets through
            // throws IOException.
            if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                String responseMessage = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                throw new IOException(responseMessage);
            }
            // 202: HTTP_ACCEPTED
            return;
        } finally {
            closeStream(null);
            closeConnection(connection);
        }
    }

    /**
     * Gets all the instances of a recurring event.
     *
     * @param startDate Starting time stamp.
     * @param endDate End time stamp.
     *
     * @return List of events.
     * */
    public Office365Event.EventsResponse getEventInstances(String eventId, Date startDate, Date endDate)
            throws IOException, MessagingException {

        // The window is formatted like in getEvents, and all three values are encoded before
        // String.format places them in the path.
        SimpleDateFormat sdf = Office365Utils.getEventsDateFormat();
        String startDateTime = sdf.format(startDate);
        String endDateTime = sdf.format(endDate);

        String path =
                String.format(
                        "/api/beta/me/events/%s/instances?startDateTime=%s&endDateTime=%s",
                        Uri.encode(eventId),
                        Uri.encode(startDateTime),
                        Uri.encode(endDateTime));

        InputStreamReader streamReader = null;
        HttpURLConnection connection = null;
        try {
            connection = connect(path);

            streamReader =
                    new InputStreamReader(getInputStream(connection, HttpURLConnection.HTTP_OK));

            Office365Event.EventsResponse response =
                    EmailJSONParseUtil.fromJson(mOffice365Store.getContext(), streamReader,
                            Office365Event.EventsResponse.class);
            // An empty body yields an empty response rather than null.
            if (response == null) {
                response = new Office365Event.EventsResponse();
            }
            return response;
        } finally {
            closeStream(streamReader);
            closeConnection(connection);
        }
    }
}
