/*
 * Looks up one distinguished Exchange folder over EWS and keeps its id, change key and response
 * class for the caller. The constructor reloads the account by id. getRequestEntity then writes a
 * SOAP GetFolder request that asks only for ids, and handleResponse parses a 200 reply through
 * parseReponse into a FolderSearchResponse stored in mFolderSearchResponse. getResult reads that
 * field, so it is meaningful only after the operation has run and received a response; it stays
 * null otherwise, or when parsing gave up.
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
import com.android.exchange.ews.DTO.FolderSearchResponse;
import com.android.exchange.service.ExchangeOperation;
import com.android.mail.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class EwsFolderSearch extends EwsOperation {
    /**
     * Distinguished folder name, written as given into the Id attribute of DistinguishedFolderId
     * without any check.
     */
    private String mFolderId;
    /**
     * Set only by handleResponse on status 200, and may still be null then if the reply could not
     * be parsed.
     */
    private FolderSearchResponse mFolderSearchResponse;

    public EwsFolderSearch(final Context context, final long accountId, final String folderId) {
        // The account is loaded from the provider here. If it no longer exists, it is null and no
        // connection is made, and init later returns -10 after a second lookup also fails.
        super(context, Account.restoreAccountWithId(context, accountId), accountId);
        mFolderId = folderId;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        try {
            final XmlSerializer serializer = Xml.newSerializer();
            final ByteArrayOutputStream os = new ByteArrayOutputStream(1024);

            // Output and declared encoding are both UTF-8. The three prefixes are bound before
            // Envelope, so their namespace declarations land on the root element.
            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", false);
            serializer.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.setPrefix("m", "http://schemas.microsoft.com/exchange/services/2006/messages");
            serializer.setPrefix("t", "http://schemas.microsoft.com/exchange/services/2006/types");

            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            // Create the request header
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            serializer.attribute(null, "Version", "Exchange2010");
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");

            // Create the request
            serializer.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "GetFolder");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FolderShape");
            // IdOnly limits the reply to the folder's identifiers, which is all that parseReponse
            // reads.
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "BaseShape").text("IdOnly")
                    .endTag("http://schemas.microsoft.com/exchange/services/2006/types", "BaseShape");
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FolderShape");

            // Identify the distinguished folder to look up.
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FolderIds");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "DistinguishedFolderId");
            serializer.attribute(null, "Id", mFolderId);
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "DistinguishedFolderId");

            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "FolderIds");
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "GetFolder");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();

            // os.toString() decodes the buffer with the platform default charset, and the string
            // is then re-encoded as UTF-8 for the body.
            final ByteArrayEntity entity = new ByteArrayEntity(os.toString().getBytes(StandardCharsets.UTF_8));
            return entity;
        } catch (final IOException ex) {
            // Failures are logged and swallowed rather than thrown, so the caller gets a null
            // entity instead of an exception.
            Log.d(ExchangeOperation.LOG_TAG, "IO Exception error creating EWS folder search request entity ", ex);
        } catch (final Exception ex) {
            Log.d(ExchangeOperation.LOG_TAG, "Error creating EWS folder search request entity ", ex);
        }
        return null;
    }

    @Override
    protected int handleResponse(EasResponse response)
        throws IOException, CommandStatusException {
        final int status = response.getStatus();
        // Only status 200 is parsed. The method returns 1 even when parseReponse gives null, so
        // callers must check getResult for null.
        if (status == 200) {
            mFolderSearchResponse = parseReponse(response);
            return 1;
        } else {
            LogUtils.d(LogUtils.TAG, "Availability lookup returned %d", status);
            // Any other HTTP status leaves mFolderSearchResponse untouched and returns -99, the
            // same value handleProvisionError returns.
            return -99;
        }
    }

    private FolderSearchResponse parseReponse(final EasResponse response) {
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so soap:Envelope and
            // t:FolderId match the plain strings below whatever prefix the server uses.
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(response.getInputStream(), "UTF-8");
            // The first element must be Envelope; any other root yields null.
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                return null;
            }
            if (parser.next() != XmlPullParser.START_TAG) {
                return null;
            }
            if (!parser.getName().equals("Envelope")) {
                return null;
            }

            String folderId = null;
            String changeKey = null;
            String responseClass = null;

            // Scans every element until Envelope closes. Elements other than the two matched below
            // are ignored, and a later FolderId overwrites values from an earlier one.
            while (true) {
                final int event = parser.next();
                if (event == XmlPullParser.END_TAG && parser.getName().equals("Envelope")) {
                    // We're done parsing
                    break;
                }
                if (event == XmlPullParser.START_TAG) {
                    switch (parser.getName()) {
                        case "GetFolderResponseMessage":
                            responseClass = parser.getAttributeValue(null, "ResponseClass");
                            break;
                        case "FolderId":
                            folderId = parser.getAttributeValue(null, "Id");
                            changeKey = parser.getAttributeValue(null, "ChangeKey");
                            break;
                        default:
                            // Unhandled element
                            break;
                    }
                }
            }

            // Fields not seen in the reply stay null; for example, a reply with ResponseClass
            // Error and no FolderId gives (null, null, "Error").
            return new FolderSearchResponse(folderId, changeKey, responseClass);
        } catch (final IOException ex) {
            // Parse and stream failures are logged and turned into a null result rather than
            // thrown.
            Log.d(ExchangeOperation.LOG_TAG, "IO Exception error getting EWS calendar folder ", ex);
        } catch (final Exception ex) {
            Log.d(ExchangeOperation.LOG_TAG, "Error getting EWS calendar folder ", ex);
        }
        return null;
    }

    public FolderSearchResponse getResult() {
        return mFolderSearchResponse;
    }
}
