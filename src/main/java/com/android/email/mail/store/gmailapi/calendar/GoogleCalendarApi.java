/*
 * Wraps the Google Calendar v3 REST API and the Admin Directory resource API for one account,
 * using HttpURLConnection with a bearer token. Every request is built by connectWithBaseUrl, which
 * adds the query string and the account's access token. Most calls then read the reply through
 * getInputStream, which turns HTTP error codes into exceptions, and parse the JSON with
 * EmailJSONParseUtil into the Google* model types. editEvent, getCalendarFreetime and batch write
 * a request body, and they must finish writing it before reading the response. getRooms bundles up
 * to 100 lookups into one multipart/mixed batch request, and one UTC date formatter is shared by
 * all instances for time bounds.
 */
package com.android.email.mail.store.gmailapi.calendar;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.email.mail.store.MimeBatchHelper;
import com.android.email.mail.store.gmailapi.GmailApiException;
import com.android.email.mail.store.gmailapi.LogUtil;
import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.james.mime4j.CloseShieldInputStream;
import org.apache.james.mime4j.MimeBoundaryInputStream;

/**
 * Instances keep only the context and account; each public method opens its own HttpURLConnection
 * for every request it makes.
 */
public class GoogleCalendarApi {

    /**
     * Created on first use by getFreeTimeDateFormat and then shared by every instance; it formats
     * instants as UTC timestamps with a literal Z.
     */
    private static SimpleDateFormat sFreeTimeDateFormat;

    /** Scheme and host of the Google APIs; a test points it at a server on this machine. */
    public static String sApiHost = "https://www.googleapis.com";

    /**
     * Passed to JSON parsing and to the access-token lookup.
     */
    private Context mContext;
    /**
     * Account whose access token is attached to each request.
     */
    private Account mAccount;

    public GoogleCalendarApi(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    /**
     * Builds the formatter lazily on the first call and returns the same object after that.
     * Example: 0 ms formats as 1970-01-01T00:00:00Z, because the zone is fixed to UTC whatever the
     * device zone is.
     */
    public static SimpleDateFormat getFreeTimeDateFormat() {
        if (sFreeTimeDateFormat == null) {
            sFreeTimeDateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            // Without this the formatter would use the device's default zone, and the trailing
            // literal Z would then mislabel local times as UTC.
            sFreeTimeDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sFreeTimeDateFormat;
    }

    /**
     * Turns a connection into a batch POST whose body is multipart/mixed with the given boundary.
     * The caller writes the parts into the returned stream and must close it before reading the
     * response.
     */
    private BufferedOutputStream prepareBatch(String boundary, HttpURLConnection connection)
        throws IOException {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "multipart/mixed; boundary=" + boundary);
        return new BufferedOutputStream(connection.getOutputStream());
    }

    private HttpURLConnection connect(String path, String...params)
            throws IOException, MessagingException {
        // All Calendar v3 paths are relative to this base, so for example "/colors" becomes
        // sApiHost + "/calendar/v3/colors".
        return connectWithBaseUrl(sApiHost + "/calendar/v3", path, params);
    }

    /**
     * Builds baseUrl + path + query from key/value varargs and returns a connection carrying the
     * bearer token. The caller can still set the method and body before the request is sent.
     */
    private HttpURLConnection connectWithBaseUrl(String baseUrl, String path, String...params)
            throws IOException, MessagingException {
        // An odd count would leave a key without a value; this is reported as an AssertionError
        // rather than a checked exception.
        if ((params.length % 2) != 0) {
            throw new AssertionError("Must provide key value pairs");
        }
        StringBuilder url = new StringBuilder(path);
        // Worked example: path "/colors" with params ("fields", "event") gives
        // "/colors?fields=event", and a second pair is joined with &. Only values are
        // percent-encoded by Uri.encode; keys are appended as given. With no params the path is
        // used unchanged, so a caller can embed its own query in it.
        for (int i = 0; i < params.length - 1; i += 2) {
            if (i == 0) {
                url.append("?");
            } else {
                url.append("&");
            }
            url.append(params[i]);
            url.append("=");
            url.append(Uri.encode(params[i + 1]));
        }
        URL urlObj;
        try {
            urlObj = new URL(baseUrl + url.toString());
        } catch (MalformedURLException e) {
            Log.e("GoogleCalendarApi", "Error parsing URL", e);
            throw e;

        }
        // openConnection does not contact the server yet; the request goes out when the caller
        // first asks for the output stream or the response code.
        HttpURLConnection connection = (HttpURLConnection) urlObj.openConnection();
        // The token is fetched from AuthenticationCache for this account on every call, not stored
        // in the instance.
        connection.addRequestProperty("Authorization",
            "Bearer " + AuthenticationCache.getInstance().retrieveAccessToken(mContext, mAccount));

        return connection;
    }

    /**
     * Sends the request if it has not been sent and checks the status. Only 200 yields a stream,
     * so other success codes such as 204 also end up as MessagingException.
     */
    private InputStream getInputStream(HttpURLConnection connection)
        throws IOException, MessagingException {
        // Codes 400, 403, 404 and 410 become a GmailApiException that carries the URL, code,
        // message and error body, so callers can inspect the API's reason.
        if (connection.getResponseCode() == 400 ||
            connection.getResponseCode() == 403 ||
            connection.getResponseCode() == 404 ||
            connection.getResponseCode() == 410) {
            // The error body is read before disconnect, since the connection's streams are
            // released after it.
            String responseBody = EmailServiceUtils.getErrorResponseBody(connection);
            connection.disconnect();
            throw new GmailApiException(connection.getURL().toString(),
                connection.getResponseCode(), connection.getResponseMessage(), responseBody);
        } else if (connection.getResponseCode() == 401) {
            // A 401 is reported separately as AuthenticationFailedException so callers can tell an
            // auth failure from other errors.
            connection.disconnect();
            throw new AuthenticationFailedException("HTTP 401 received");
        } else if (connection.getResponseCode() != 200) {
            // Any other non-200 code gets a detail message built from the connection.
            String error = EmailServiceUtils.getHttpErrorDetailMessage(connection);
            connection.disconnect();
            throw new MessagingException(error);
        }
        return new BufferedInputStream(connection.getInputStream());
    }

    private InputStreamReader getInputStreamReader(HttpURLConnection connection)
            throws IOException, MessagingException {
        // No charset is given, so the JSON reply is decoded with the platform default charset.
        return new InputStreamReader(getInputStream(connection));
    }

    /**
     * Probes access to the directory's room resources and returns the raw HTTP status instead of
     * throwing, so a caller can tell 200 from 403, for example. The connection is disconnected
     * whether or not reading the code throws.
     */
    public int getConferenceRoomPermission() throws IOException, MessagingException {
        HttpURLConnection connection = connectWithBaseUrl(sApiHost + "/admin/directory/v1",
                // Only one result is requested; just the HTTP return code is used, not the value.
                "/customer/my_customer/resources/calendars?maxResults=1");
        try {
            // getResponseCode sends the GET; no body is read.
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Fetches one page of the calendar list. A sync token asks for changes since an earlier sync,
     * and a page token continues a paged listing. Each non-empty token is added as a query
     * parameter and the others are left out. The fields selector trims the reply to the listed
     * calendar properties plus the tokens needed for the next call.
     */
    public GoogleCalendar.CalendarListResponse getCalendarList(String syncToken, String pageToken)
            throws IOException, MessagingException {
        HttpURLConnection connection;
        // The four branches cover both tokens, either one, or neither being non-empty;
        // TextUtils.isEmpty treats null and "" the same way.
        if (!TextUtils.isEmpty(syncToken) && !TextUtils.isEmpty(pageToken)) {
            connection = connect("/users/me/calendarList", "syncToken", syncToken, "pageToken",
                    pageToken, "fields",
                    "items(id,summary,timeZone,backgroundColor,accessRole,primary,selected,deleted),"
                            + "nextPageToken,nextSyncToken");
        } else if (!TextUtils.isEmpty(syncToken)) {
            connection = connect("/users/me/calendarList", "syncToken", syncToken, "fields",
                    "items(id,summary,timeZone,backgroundColor,accessRole,primary,selected,deleted),"
                            + "nextPageToken,nextSyncToken");
        } else if (!TextUtils.isEmpty(pageToken)) {
            connection = connect("/users/me/calendarList", "pageToken", pageToken, "fields",
                    "items(id,summary,timeZone,backgroundColor,accessRole,primary,selected,deleted),"
                            + "nextPageToken,nextSyncToken");
        } else {
            connection = connect("/users/me/calendarList", "fields",
                    "items(id,summary,timeZone,backgroundColor,accessRole,primary,selected,deleted),"
                            + "nextPageToken,nextSyncToken");
        }

        InputStreamReader reader = null;
        GoogleCalendar.CalendarListResponse response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader,
                GoogleCalendar.CalendarListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
            // A null parse result is replaced by an empty response, so this method never returns
            // null.
            if (response == null) {
                response = new GoogleCalendar.CalendarListResponse();
            }
        } finally {
            // The reader is null when getInputStreamReader threw, so only a reader that was opened
            // is closed; the connection is disconnected on every path.
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Fetches one page of up to 2000 events for a calendar. With a sync or page token the request
     * carries only those tokens. Without either, a time window bounds a fresh listing:
     * oneWeekRange gives three days on each side of now, otherwise every event from 364 days ago
     * onward with no upper bound.
     */
    public GoogleEvent.EventListResponse getEventList(String calendarId, String syncToken,
        String pageToken, boolean oneWeekRange) throws IOException, MessagingException {
        final String MAX_RESULTS = String.valueOf(2000);
        // The calendar id is percent-encoded so that characters reserved in URLs cannot break the
        // path.
        final String path = "/calendars/" + Uri.encode(calendarId) + "/events";
        HttpURLConnection connection;
        if (!TextUtils.isEmpty(syncToken) && !TextUtils.isEmpty(pageToken)) {
            connection = connect(path, "syncToken", syncToken, "pageToken", pageToken, "maxResults",
                MAX_RESULTS, "fields",
                "items(id,status,summary,colorId,location,description,recurrence,"
                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,transparency,visibility,"
                    + "guestsCanInviteOthers,guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                    + "originalStartTime,organizer,attendees,reminders),"
                    + "nextPageToken,nextSyncToken,defaultReminders");
        } else if (!TextUtils.isEmpty(syncToken)) {
            connection = connect(path, "syncToken", syncToken, "maxResults", MAX_RESULTS,
                "fields",
                "items(id,status,summary,colorId,location,description,recurrence,"
                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,transparency,visibility,"
                    + "guestsCanInviteOthers,guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                    + "originalStartTime,organizer,attendees,reminders),"
                    + "nextPageToken,nextSyncToken,defaultReminders");
        } else if (!TextUtils.isEmpty(pageToken)) {
            connection = connect(path, "pageToken", pageToken, "maxResults", MAX_RESULTS, "fields",
                "items(id,status,summary,colorId,location,description,recurrence,"
                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,transparency,visibility,"
                    + "guestsCanInviteOthers,guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                    + "originalStartTime,organizer,attendees,reminders),"
                    + "nextPageToken,nextSyncToken,defaultReminders");
        } else if (oneWeekRange) {
            // 3 days before and after, includes today.
            SimpleDateFormat dateFormat = getFreeTimeDateFormat();
            Date minDate = new Date();
            // 3 * 86400000 is 259,200,000 ms, which is three days; it still fits in an int, so the
            // int multiplication does not overflow.
            minDate.setTime(System.currentTimeMillis() - 3 * 86400000);
            Date maxDate = new Date();
            maxDate.setTime(System.currentTimeMillis() + 3 * 86400000);
            connection = connect(path, "maxResults", MAX_RESULTS, "fields",
                "items(id,status,summary,colorId,location,description,recurrence,"
                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,transparency,visibility,"
                    + "guestsCanInviteOthers,guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                    + "originalStartTime,organizer,attendees,reminders),"
                    + "nextPageToken,nextSyncToken,defaultReminders",
                    "timeMin", dateFormat.format(minDate),
                    "timeMax", dateFormat.format(maxDate));
        } else {
            // 364 days in the past
            SimpleDateFormat dateFormat = getFreeTimeDateFormat();
            Date minDate = new Date();
            // The L suffix matters: 364 * 86400000 is 31,449,600,000 ms, which is beyond the int
            // range and would wrap without long arithmetic.
            minDate.setTime(System.currentTimeMillis() - 364 * 86400000L);
            connection = connect(path, "maxResults", MAX_RESULTS, "fields",
                "items(id,status,summary,colorId,location,description,recurrence,"
                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,transparency,visibility,"
                    + "guestsCanInviteOthers,guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                    + "originalStartTime,organizer,attendees,reminders),"
                    + "nextPageToken,nextSyncToken,defaultReminders",
                    "timeMin", dateFormat.format(minDate));
        }
        InputStreamReader reader = null;
        GoogleEvent.EventListResponse response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader,
                GoogleEvent.EventListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
            if (response == null) {
                response = new GoogleEvent.EventListResponse();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Fetches the color palette. The fields selector keeps only the event part or only the
     * calendar part of the reply, depending on eventColor.
     */
    public GoogleColor.ColorsResponse getEventColors(boolean eventColor)
            throws IOException, MessagingException {
        HttpURLConnection connection = connect("/colors", "fields",
                eventColor ? "event" : "calendar");
        InputStreamReader reader = null;
        GoogleColor.ColorsResponse response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader,
                GoogleColor.ColorsResponse.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
            if (response == null) {
                response = new GoogleColor.ColorsResponse();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Fetches one event by id, using the same field set as list items. It never returns null,
     * because an empty parse result gives an empty GoogleEvent.
     */
    public GoogleEvent getEvent(String calendarId, String eventId)
            throws IOException, MessagingException {
        HttpURLConnection connection =
                connect("/calendars/" + Uri.encode(calendarId) + "/events/" + Uri.encode(eventId),
                        "fields",
                            "id,status,summary,colorId,location,description,recurrence,"
                                    + "recurringEventId,hangoutLink,conferenceData,iCalUID,"
                                    + "transparency,visibility,guestsCanInviteOthers,"
                                    + "guestsCanModify,guestsCanSeeOtherGuests,start,end,"
                                    + "originalStartTime,organizer,attendees,reminders");
        InputStreamReader reader = null;
        GoogleEvent response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader, GoogleEvent.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
            if (response == null) {
                response = new GoogleEvent();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Creates or updates an event by sending it as JSON. A null eventId posts to the events
     * collection; otherwise the encoded id is appended to the path and the event is sent with PUT.
     * Only the id is requested back, so the returned event carries little more than its id. Unlike
     * the read methods, no empty object replaces a null parse result here.
     */
    public GoogleEvent editEvent(String calendarId, String eventId, GoogleEvent event)
            throws IOException, MessagingException {
        String path = "/calendars/" + Uri.encode(calendarId) + "/events";
        if (!TextUtils.isEmpty(eventId)) {
            path += "/" + Uri.encode(eventId);
        }
        HttpURLConnection connection = connect(path,
                // Sends email notifications to attendees
                "sendNotifications", "true",
                // Only the ID of the event is requested in the response.
                "fields", "id",
                "conferenceDataVersion", "1");

        // The method is set before the output stream is opened, since HttpURLConnection rejects a
        // method change once the request is under way.
        connection.setRequestMethod(eventId == null ? "POST" : "PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        OutputStreamWriter writer = null;
        InputStreamReader reader = null;
        GoogleEvent response;
        try {
            // The whole JSON body is written, flushed and closed before the response is requested,
            // because reading the response completes the request.
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(event, writer);
            writer.flush();
            writer.close();
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader, GoogleEvent.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, event, response);
        } finally {
            // Closing again here covers the case where serialization threw before the close above.
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Deletes an event and notifies attendees. Unlike the read methods, it checks the status
     * itself: 200, 204 and 404 all count as success, so deleting an event that is already gone
     * does not throw.
     */
    public void deleteEvent(String calendarId, String eventId)
            throws IOException, MessagingException {
        String path = "/calendars/" + Uri.encode(calendarId) + "/events/" + Uri.encode(eventId);
        HttpURLConnection connection = connect(path, "sendNotifications", "true");

        connection.setRequestMethod("DELETE");
        LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, null);
        try {
            if (connection.getResponseCode() != 200 &&
                connection.getResponseCode() != 204 &&
                connection.getResponseCode() != 404) {
                // 410 and 400 carry the API error body in a GmailApiException. A 403 here falls
                // through to the generic MessagingException, unlike in getInputStream.
                if (connection.getResponseCode() == 410 ||
                    connection.getResponseCode() == 400) {
                    String responseBody = EmailServiceUtils.getErrorResponseBody(connection);
                    throw new GmailApiException(connection.getURL().toString(),
                        connection.getResponseCode(), connection.getResponseMessage(), responseBody);
                } else if (connection.getResponseCode() == 401) {
                    throw new AuthenticationFailedException("HTTP 401 received");
                } else {
                    String error = EmailServiceUtils.getHttpErrorDetailMessage(connection);
                    throw new MessagingException(error);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Asks the freeBusy endpoint for busy intervals of the given calendars between two instants.
     * The request is POSTed as JSON with both times formatted as UTC. The parsed result is
     * returned as is.
     */
    public GoogleCalendarFreeTimeResult getCalendarFreetime(long startTimeMillis, long endTimeMillis,
        List<String> calendarIds) throws IOException, MessagingException {
        String path = "/freeBusy";
        HttpURLConnection connection = connect(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");

        GoogleCalendarFreeTimeRequest request = new GoogleCalendarFreeTimeRequest();
        SimpleDateFormat dateFormat = getFreeTimeDateFormat();
        // format(Object) accepts the long because it is boxed to a Number, which DateFormat treats
        // as epoch milliseconds; for example, 0 becomes 1970-01-01T00:00:00Z.
        request.timeMin = dateFormat.format(startTimeMillis);
        request.timeMax = dateFormat.format(endTimeMillis);
        List<GoogleCalendarFreeTimeRequest.GoogleCalendarId> items = new ArrayList<>();
        // Each id becomes one item entry, so an empty list sends an empty items array.
        for (String id : calendarIds) {
            GoogleCalendarFreeTimeRequest.GoogleCalendarId calendarId =
                new GoogleCalendarFreeTimeRequest.GoogleCalendarId();
            calendarId.id = id;
            items.add(calendarId);
        }
        request.items = items;

        OutputStreamWriter writer = null;
        InputStreamReader reader = null;
        GoogleCalendarFreeTimeResult result;
        try {
            writer = new OutputStreamWriter(connection.getOutputStream());
            EmailJSONParseUtil.toJson(request, writer);
            writer.flush();
            // The writer is flushed but not closed at this point; the finally block closes it
            // after the reply has been read.
            reader = getInputStreamReader(connection);
            result = EmailJSONParseUtil.fromJson(mContext, reader,
                    GoogleCalendarFreeTimeResult.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, request, result);
        } finally {
            if (writer != null) {
                writer.close();
            }
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }

        return result;
    }

    /**
     * Lists the events of one calendar that overlap the interval, with recurring events expanded
     * into single instances so each occurrence can be checked for a clash. No fields selector is
     * sent, so full event resources come back, and the result is not replaced when null.
     */
    public GoogleEvent.EventListResponse getCalendarConflicts(String calendarId, long startTimeMillis,
        long endTimeMillis) throws IOException, MessagingException {
        String path = "/calendars/" + Uri.encode(calendarId) + "/events";
        SimpleDateFormat dateFormat = getFreeTimeDateFormat();
        HttpURLConnection connection = connect(path,
                "calendarId", calendarId,
                // Timestamp upper bound for events
                "timeMax", dateFormat.format(endTimeMillis),
                // Timestamp lower bound for events
                "timeMin", dateFormat.format(startTimeMillis),
                // Expand recurring events into single instances
                "singleEvents", "true");

        InputStreamReader reader = null;
        GoogleEvent.EventListResponse response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader,
                GoogleEvent.EventListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Makes one request for up to 500 buildings and returns that page's list. It returns null when
     * the reply parses to nothing.
     */
    public List<GoogleBuilding> getBuildings() throws IOException, MessagingException {
        HttpURLConnection connection =
                connectWithBaseUrl(sApiHost + "/admin/directory/v1",
                "/customer/my_customer/resources/buildings", "fields",
                "nextPageToken,buildings(buildingId,buildingName,floorNames)","maxResults", "500");
        InputStreamReader reader = null;
        List<GoogleBuilding> buildings = null;
        try {
            reader = getInputStreamReader(connection);
            GoogleBuilding.ListResponse response = EmailJSONParseUtil.fromJson(mContext,
                reader, GoogleBuilding.ListResponse.class);
            if (response != null) {
                buildings = response.getBuildings();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return buildings;
    }

    /**
     * Collects the meeting rooms in a building by following page tokens. The first request has no
     * pageToken, and each later one passes the token from the previous reply. The loop ends when a
     * reply is null or has no next token, and rooms from all pages are appended in the order
     * received.
     */
    public List<GoogleMeetingRoom> getMeetingRoomsForBuilding(String buildingId)
            throws IOException, MessagingException {
        // This directory query filters rooms by building, and the same filter is sent with every
        // page.
        String query = "buildingId=" + Uri.encode(buildingId);
        List<GoogleMeetingRoom> rooms = new ArrayList<>();
        GoogleMeetingRoom.ListResponse response = null;
        InputStreamReader reader = null;
        // Declared outside of the loop so the last connection can be disconnected after it.
        HttpURLConnection connection;
        do {
            try {
                // response is null only before the first request, because a null reply ends the
                // loop; so this branch builds the first page's request.
                if (response == null || response.getNextPageToken() == null) {
                    connection = connectWithBaseUrl(sApiHost + "/admin/directory/v1",
                        "/customer/my_customer/resources/calendars",
                        "query", query,
                        "maxResults", "200",
                        "fields", "nextPageToken,items("
                            + "resourceId,resourceName,generatedResourceName,"
                            + "resourceEmail,capacity,buildingId,floorName,resourceCategory,"
                            + "userVisibleDescription,"
                            + "featureInstances(feature(name)))");
                } else {
                    connection = connectWithBaseUrl(sApiHost + "/admin/directory/v1",
                        "/customer/my_customer/resources/calendars",
                        "query", query,
                        "maxResults", "200",
                        "fields", "nextPageToken,items("
                            + "resourceId,resourceName,generatedResourceName,"
                            + "resourceEmail,capacity,buildingId,floorName,resourceCategory,"
                            + "userVisibleDescription,"
                            + "featureInstances(feature(name)))",
                        "pageToken", response.getNextPageToken());
                }
                reader = getInputStreamReader(connection);
                response = EmailJSONParseUtil.fromJson(mContext, reader,
                    GoogleMeetingRoom.ListResponse.class);
                // A page without items adds nothing, but paging still continues if that page
                // carries a next token.
                if (response != null && response.getItems() != null) {
                    rooms.addAll(response.getItems());
                }
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        } while (response != null && response.getNextPageToken() != null);
        connection.disconnect();
        return rooms;
    }

    /**
     * Looks up events by iCalendar UID, optionally limited by preformatted timeMax and timeMin
     * strings. The bounds are used only when both are non-null, and the result is not replaced
     * when null.
     */
    public GoogleEvent.EventListResponse getEventByiCalUID(String calendarId, String iCalUID,
        String timeMax, String timeMin) throws IOException, MessagingException {
        String path = "/calendars/" + Uri.encode(calendarId) + "/events";
        HttpURLConnection connection;
        if (timeMax != null && timeMin != null) {
            connection = connect(path,
                "calendarId", calendarId,
                "iCalUID", iCalUID,
                "timeMax", timeMax,
                "timeMin", timeMin);
        } else {
            connection = connect(path,
                "calendarId", calendarId,
                "iCalUID", iCalUID);
        }

        InputStreamReader reader = null;
        GoogleEvent.EventListResponse response;
        try {
            reader = getInputStreamReader(connection);
            response = EmailJSONParseUtil.fromJson(mContext, reader,
                GoogleEvent.EventListResponse.class);
            LogUtil.logNetworkInfo("Google API: [Calendar]: ", connection, null, response);
        } finally {
            if (reader != null) {
                reader.close();
            }
            connection.disconnect();
        }
        return response;
    }

    /**
     * Sets this user's reply to a meeting found by iCalendar UID and saves the event back through
     * editEvent, which also sends notifications. It does nothing unless exactly one event matches,
     * and an unknown status code throws before anything is written.
     */
    public void sendMeetingResponseByiCalUID(String calendarId, String iCalUID, int status,
        String occurrenceId) throws IOException, MessagingException {

        GoogleEvent.EventListResponse listResponse = getEventByiCalUID(calendarId, iCalUID, null,
            null);

        // Together these tests require exactly one matching event; a UID with several matches is
        // left untouched.
        if (listResponse == null || listResponse.items.isEmpty() ||
            listResponse.items.size() != 1) {
            return;
        }

        // 1 = accepted, 2 = tentative, 3 = declined
        String statusString;
        switch (status) {
            case 1:
                statusString = "accepted";
                break;
            case 3:
                statusString = "declined";
                break;
            case 2:
                statusString = "tentative";
                break;
            default:
                throw new MessagingException("Invalid event response");
        }

        // Only attendees flagged self are changed; the other guests' replies are sent back as they
        // were read.
        for (int i = 0; i < listResponse.items.get(0).attendees.size(); i++) {
            if (listResponse.items.get(0).attendees.get(i).self) {
                listResponse.items.get(0).attendees.get(i).responseStatus = statusString;
            }
        }

        // For one occurrence the id is the event id, an underscore and the occurrence id; for
        // example, "abc" and "x1" give "abc_x1". Without an occurrence id, the matched event's own
        // id is used.
        StringBuilder eventId = new StringBuilder();
        eventId.append(listResponse.items.get(0).id);
        if (occurrenceId != null) {
            eventId.append("_");
            eventId.append(occurrenceId);
        }

        // The id is never null here, so editEvent uses PUT on the existing event.
        editEvent(calendarId, eventId.toString(), listResponse.items.get(0));
    }

    /**
     * Resolves generated resource names to rooms with one batched directory request, where each
     * name is substituted into pathFormat to form its own GET. Only replies holding exactly one
     * room are kept. The result can therefore be shorter than the input, and its positions need
     * not line up with the names.
     */
    public List<GoogleMeetingRoom> getRooms(List<String> generatedResourceNames)
            throws IOException, MessagingException {
        String pathFormat = "/admin/directory/v1/customer/my_customer/resources/calendars" +
            "?query=generatedResourceName=%s";
        List<GoogleMeetingRoom.ListResponse> responses = batch(generatedResourceNames,
            sApiHost + "/batch/admin/directory_v1", pathFormat,
            GoogleMeetingRoom.ListResponse.class);
        List<GoogleMeetingRoom> meetingRooms = new ArrayList<>();
        for (GoogleMeetingRoom.ListResponse response : responses) {
            if (response == null || response.getItems() == null) {
                Log.w("GoogleCalendarApi", "Null response");
                continue;
            }
            List<GoogleMeetingRoom> rooms = response.getItems();
            if (rooms.size() == 1) {
                GoogleMeetingRoom room = rooms.get(0);
                if (room != null) {
                    meetingRooms.add(room);
                }
            } else {
                Log.w("GoogleCalendarApi", "Got bad result");
            }
        }

        return meetingRooms;
    }

    /**
     * Sends up to 100 GET requests in one multipart/mixed POST and returns the parsed body of each
     * part whose embedded status is 200, in the order the parts arrive. Parts with other statuses
     * are logged and skipped. A null, empty or over-100 list sends nothing and returns an empty
     * list.
     */
    private <T> List<T> batch(List<String> batchedIds, String url, String pathFormat, Type type)
            throws IOException, MessagingException {
        List<T> responses = new ArrayList<T>();
        if (batchedIds == null || batchedIds.isEmpty() || batchedIds.size() > 100) {
            Log.e("GoogleCalendarApi", "Invalid list of IDs");
            return responses;
        }
        // A fresh boundary for each call separates the request parts and is also declared in the
        // Content-Type header.
        final String boundary = MimeBatchHelper.generateBoundary();
        BufferedOutputStream bos;
        MimeBatchHelper.HttpResponse httpResponse = null;
        InputStream responseIs = null;
        HttpURLConnection connection = null;
        try {
            // The empty path makes the batch URL itself the endpoint, with no query string.
            connection = connectWithBaseUrl(url, "");
            bos = prepareBatch(boundary, connection);
            for (int i = 0; i < batchedIds.size(); i++) {
                String id = batchedIds.get(i);
                // MimeBatchHelper starts each part using the id, and the part then holds a request
                // line made of GET and the formatted path.
                MimeBatchHelper.beginRequestPart(boundary, id, bos);
                bos.write("GET ".getBytes());
                String path = String.format(pathFormat, id);
                bos.write(path.getBytes());
                MimeBatchHelper.endRequestPart(bos);
            }
            MimeBatchHelper.finalBoundary(boundary, bos);
            // The body must be flushed and closed before getInputStream, which sends the request
            // and waits for the reply.
            bos.flush();
            bos.close();
            // An error status for the batch as a whole throws here, before any part is parsed.
            responseIs = getInputStream(connection);
            // The reply uses its own boundary, which MimeBatchHelper takes from the connection.
            String responseBoundary = MimeBatchHelper.getBoundary(connection);
            MimeBoundaryInputStream bis = new MimeBoundaryInputStream(responseIs, responseBoundary);
            while (bis.hasMoreParts()) {
                // Each pass wraps the shared response stream in a new MimeBoundaryInputStream that
                // reads a single part; the loop stops when the previous wrapper reports no further
                // part.
                bis = new MimeBoundaryInputStream(responseIs, responseBoundary);
                // CloseShieldInputStream keeps a close of this reader from closing the shared
                // response stream that later parts still need.
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new CloseShieldInputStream(bis)));
                // Each part holds its own MIME headers, then an embedded HTTP status line and
                // headers, then the JSON body; these two calls read past the first two sections so
                // the reader is positioned at the JSON.
                MimeBatchHelper.skipMimeHeaders(reader);
                httpResponse = MimeBatchHelper.parseHttpHeader(reader, httpResponse);
                if (httpResponse.code == 200) {
                    T response = EmailJSONParseUtil.<T> fromJson(mContext, reader, type);
                    responses.add(response);
                } else {
                    Log.e("GoogleCalendarApi", "Batched request error: " + httpResponse.message);
                }
                // Skips whatever the parser left of this part, so the next wrapper starts at the
                // following boundary.
                bis.consume();
            }
        } finally {
            // responseIs stays null if sending or the status check failed; the connection is
            // disconnected either way.
            if (responseIs != null) {
                responseIs.close();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return responses;
    }

    /**
     * Builds a client for a given account; the interface takes only the account, not a Context.
     */
    public interface Factory {
        GoogleCalendarApi create(Account account);
    }
}
