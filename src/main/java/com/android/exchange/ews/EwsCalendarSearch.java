/*
 * Builds a SOAP FindItem request that asks an Exchange Web Services server for calendar items
 * between two instants in one folder, then parses the XML reply into a CalendarSearchResponse. The
 * base EwsOperation drives the calls: getRequestEntity supplies the request body and
 * handleResponse receives the reply. On HTTP 200 the parsed result is stored in a field, and
 * callers read it through getResult. The fields requested in the ItemShape match the child
 * elements parseResponse extracts from each CalendarItem. Any failure while building or parsing is
 * logged and yields null instead of an exception.
 */
package com.android.exchange.ews;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.android.emailcommon.http.ByteArrayEntity;
import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.provider.Account;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.ews.DTO.CalendarItem;
import com.android.exchange.ews.DTO.CalendarSearchResponse;
import com.android.mail.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Searches a calendar folder for items within a time range via the EWS FindItem operation
 */
public class EwsCalendarSearch extends EwsOperation {

    /**
     * The formatter for the CalendarView bounds (not thread-safe: each request formats with a
     * copy); it renders epoch milliseconds as ISO-8601 with milliseconds, e.g. 0 becomes
     * "1970-01-01T00:00:00.000Z".
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    /**
     * Search window bounds in epoch milliseconds; both are formatted in UTC into the CalendarView
     * StartDate and EndDate attributes.
     */
    private long mStartMillis;
    private long mEndMillis;
    /**
     * Written as the Id and ChangeKey attributes of the single FolderId, so the search covers only
     * this one folder.
     */
    private String mFolderId;
    private String mChangeKey;
    /**
     * Stays null until handleResponse sees status 200, and is also null when parsing that reply
     * failed.
     */
    private CalendarSearchResponse mCalendarSearchResponse;

    public EwsCalendarSearch(Context context, long accountId,
            long startTimeMillis, long endTimeMillis, String folderId, String changeKey) {
        // The Account row is loaded from the provider by id, and the id itself is passed to the
        // base class as well.
        super(context, Account.restoreAccountWithId(context, accountId), accountId);
        mStartMillis = startTimeMillis;
        mEndMillis = endTimeMillis;
        mFolderId = folderId;
        mChangeKey = changeKey;
    }

    /**
     * Serializes the whole envelope into an in-memory buffer and wraps the bytes in an entity. Any
     * exception is logged and the method returns null instead of throwing.
     */
    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        ByteArrayOutputStream baos;
        try {
            XmlSerializer s = Xml.newSerializer();
            baos = new ByteArrayOutputStream(1024);
            s.setOutput(baos, "UTF-8");

            s.startDocument("UTF-8", false);
            // Prefixes are bound before the root tag is opened, so their namespace declarations
            // land on Envelope and every later tag uses the short soap, m and t prefixes.
            s.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            s.setPrefix("m", "http://schemas.microsoft.com/exchange/services/2006/messages");
            s.setPrefix("t", "http://schemas.microsoft.com/exchange/services/2006/types");
            // <soap:Envelope>
            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            // The header pins the request to the Exchange2010 schema version.
            s.attribute(null, "Version", "Exchange2010");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");

            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            // Generate <FindItem Traversal='Shallow'>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FindItem");
            // Shallow traversal returns only items directly in the folder and skips deleted-item
            // and associated traversals.
            s.attribute(null, "Traversal", "Shallow");
            // <ews:ItemShape>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ItemShape");
            // <ews:BaseShape>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "BaseShape")
                    .text("IdOnly")
                .endTag("http://schemas.microsoft.com/exchange/services/2006/types", "BaseShape");
            // <ews:AdditionalProperties>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "AdditionalProperties");
            // <ews:FieldURI FieldURI="item:Subject"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // BaseShape IdOnly plus these six FieldURIs limits each returned item to its ItemId
            // and exactly the Subject, Start, End, UID, LegacyFreeBusyStatus, MyResponseType and
            // IsCancelled elements that parseResponse reads.
            s.attribute(null, "FieldURI", "item:Subject");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:Start"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:Start");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:End"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:End");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:UID"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:UID");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:LegacyFreeBusyStatus"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:LegacyFreeBusyStatus");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:MyResponseType"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:MyResponseType");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // <ews:FieldURI FieldURI="calendar:IsCancelled"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            s.attribute(null, "FieldURI", "calendar:IsCancelled");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FieldURI");
            // </ews:AdditionalProperties>
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "AdditionalProperties");
            // </ews:ItemShape>
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ItemShape");

            // <ews:CalendarView MaxEntriesReturned=20, StartDate = {mStartMillis}, EndDate = {mEndMillis}>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "CalendarView");
            // Caps the number of entries the server puts in this view at 20.
            s.attribute(null, "MaxEntriesReturned", "20");
            SimpleDateFormat format = (SimpleDateFormat) DATE_FORMAT.clone();
            // For example, with mStartMillis of 86400000 this writes
            // StartDate="1970-01-02T00:00:00.000Z".
            s.attribute(null, "StartDate", format.format(mStartMillis));
            s.attribute(null, "EndDate", format.format(mEndMillis));
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "CalendarView");

            //<ews:ParentFolderIds>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ParentFolderIds");
            //<ews:FolderId Id="xxxxxxxx" ChangeKey="xxxxxxxxxx"/>
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "FolderId");
            s.attribute(null, "Id", mFolderId);
            s.attribute(null, "ChangeKey", mChangeKey);
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "FolderId");
            //</ews:ParentFolderIds>
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ParentFolderIds");
            // </FindItem>
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FindItem");
            // </soap:Body>
            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            // </soap:Envelope>
            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            s.endDocument();
            // The serializer's output is converted to a String and re-encoded as UTF-8 bytes to
            // form the request body.
            return new ByteArrayEntity(
                    baos.toString().getBytes(StandardCharsets.UTF_8));

        } catch (IOException e) {
            // Both catch branches only log, so control falls through to the null return.
            Log.d(LOG_TAG, "IO Exception error creating EWS calendar search request entity ", e);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error creating EWS calendar search request entity ", e);
        }
        return null;
    }

    /**
     * On status 200 the reply is parsed and stored and 1 is returned; any other status is logged
     * and -99 is returned, with the stored result left unchanged.
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        final int status = response.getStatus();
        if (status == 200) {
            mCalendarSearchResponse = parseResponse(response);
            // Returns 1 even when parseResponse gave null, so callers must still check getResult
            // for null.
            return 1;
        } else {
            LogUtils.d(LogUtils.TAG, "Availability lookup returned %d", status);
            return -99;
        }
    }

    /**
     * @param response The web response from the EWS FindItem request
     * @return Returns a CalendarSearchResponse DTO representing the found calendar items,
     *         or null if the response could not be parsed
     */
    private CalendarSearchResponse parseResponse(EasResponse response) {
        // These locals hold one CalendarItem's fields at a time and are overwritten for each item.
        String responseClass = null;
        String itemId = null;
        String changeKey = null;
        String subject = null;
        String start = null;
        String end = null;
        String uid = null;
        String legacyFreeBusyStatus = null;
        String myResponseType = null;
        String isCancelled = null;
        List<CalendarItem> calendarItems = new ArrayList<>();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness getName returns the local name, so "Envelope" matches
            // soap:Envelope whatever prefix the server uses.
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(response.getInputStream(), "UTF-8");
            // Parsing only proceeds when the first start tag of the document is Envelope;
            // otherwise the method falls through to return null.
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                if (parser.next() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("Envelope")) {
                        int eventType = parser.next();
                        // Walks every event until the closing Envelope tag, reacting only to
                        // FindItemResponseMessage and CalendarItem start tags.
                        while (! (eventType == XmlPullParser.END_TAG && parser.getName().equals("Envelope"))){
                            if (eventType == XmlPullParser.START_TAG) {
                                switch (parser.getName()) {
                                    case "FindItemResponseMessage":
                                        // catch the response class of the response
                                        responseClass = parser.getAttributeValue(null, "ResponseClass");
                                        break;
                                    case "CalendarItem":
                                        // Clearing every field first means a child missing from
                                        // this item reads as null instead of carrying over from
                                        // the previous item.
                                        itemId = changeKey = subject = start = end = uid = legacyFreeBusyStatus = myResponseType = isCancelled = null;
                                        // Inner loop consumes the item's subtree up to its own
                                        // closing tag, so the outer loop resumes after it.
                                        eventType = parser.next();
                                        while (!(eventType == XmlPullParser.END_TAG && parser.getName()
                                                .equals("CalendarItem"))) {
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("ItemId")) {
                                                // The item identity comes from attributes of the
                                                // ItemId element, not from text.
                                                itemId = parser.getAttributeValue(null, "Id");
                                                changeKey = parser.getAttributeValue(null, "ChangeKey");
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("Subject")) {
                                                // nextText returns the element's text and leaves the
                                                // parser on its end tag, so the next() at the bottom
                                                // of the loop moves past it.
                                                subject = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("Start")) {
                                                start = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("End")) {
                                                end = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("UID")) {
                                                uid = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("LegacyFreeBusyStatus")) {
                                                legacyFreeBusyStatus = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("MyResponseType")) {
                                                myResponseType = parser.nextText();
                                            }
                                            if (eventType == XmlPullParser.START_TAG
                                                    && parser.getName().equals("IsCancelled")) {
                                                isCancelled = parser.nextText();
                                            }
                                            eventType = parser.next();
                                        }
                                        // An item is added for every CalendarItem element even if
                                        // some or all fields are null.
                                        calendarItems.add(
                                                new CalendarItem(
                                                        itemId,
                                                        changeKey,
                                                        subject,
                                                        start,
                                                        end,
                                                        uid,
                                                        legacyFreeBusyStatus,
                                                        myResponseType,
                                                        isCancelled));
                                        break;
                                }
                            }
                            eventType = parser.next();
                        }
                        // Reached once the closing Envelope tag is seen; with no CalendarItem
                        // elements the list is simply empty.
                        return new CalendarSearchResponse(responseClass, calendarItems);
                    }
                }
            }

        } catch (IOException e) {
            Log.d(LOG_TAG, "IO Exception error getting EWS calendar events ", e);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error getting EWS calendar events ", e);
        }
        // Reached when the document does not begin with an Envelope start tag or when parsing
        // threw.
        return null;
    }

    /**
     * @return The parsed response from the EWS FindItem response
     */
    public CalendarSearchResponse getResult(){
        // Null before a successful response, after a non-200 status, or when the reply could not
        // be parsed.
        return mCalendarSearchResponse;
    }
}
