/*
 * Sends a draft that already exists on the Exchange server over EWS and, on success, removes the
 * local copy of that draft. The caller supplies the server item id, the change key and the local
 * message. getRequestEntity wraps the id and change key in a SOAP SendItem request, and
 * handleResponse parses a 200 reply through parseReponse. parseReponse sets mSendSucceeded and
 * deletes the local message row, and handleResponse turns that flag into 1 or -99.
 */
package com.android.exchange.ews;

import android.content.ContentUris;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.android.emailcommon.http.ByteArrayEntity;
import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.service.ExchangeOperation;
import com.android.mail.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class EwsSendItem extends EwsOperation {
    /**
     * Server-side id of the draft, sent as the Id attribute of ItemId.
     */
    private String mDraftItemId;
    /**
     * Sent beside the draft id in ItemId; both values come from the caller unchecked.
     */
    private String mChangeKey;
    /**
     * Local message whose mId row is deleted from the message provider once the server reports
     * Success.
     */
    private EmailContent.Message mMessage;
    /**
     * Reset to false at the start of each 200 response and set true only by a Success response
     * message.
     */
    private boolean mSendSucceeded;

    public EwsSendItem(final Context context, final Account account,
            final String draftItemId, final String changeKey, final EmailContent.Message message) {
        // The account id comes from the account, or NO_ACCOUNT when it is null, in which case no
        // connection is built.
        super(context, account);
        mDraftItemId = draftItemId;
        mChangeKey = changeKey;
        mMessage = message;
    }

    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        try {
            final XmlSerializer serializer = Xml.newSerializer();
            final ByteArrayOutputStream os = new ByteArrayOutputStream();

            serializer.setOutput(os, "UTF-8");
            serializer.startDocument("UTF-8", false);
            // Only soap and t are bound before Envelope. m is bound just before SendItem, so its
            // namespace declaration appears on that element.
            serializer.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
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
            serializer.setPrefix("m", "http://schemas.microsoft.com/exchange/services/2006/messages");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "SendItem");
            serializer.attribute(null, "SaveItemToFolder", "true");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ItemIds");
            serializer.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "ItemId");
            serializer.attribute(null, "Id", mDraftItemId);
            serializer.attribute(null, "ChangeKey", mChangeKey);
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "ItemId");
            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "ItemIds");

            serializer.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "SendItem");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            serializer.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            serializer.endDocument();

            // The buffer is decoded with the platform default charset and then re-encoded as UTF-8
            // for the body.
            final ByteArrayEntity entity = new ByteArrayEntity(os.toString().getBytes(StandardCharsets.UTF_8));
            return entity;
        } catch (final IOException ex) {
            // Errors are logged and null is returned instead of an exception.
            Log.d(ExchangeOperation.LOG_TAG, "IO Exception error creating EWS send item request entity ", ex);
        } catch (final Exception ex) {
            Log.d(ExchangeOperation.LOG_TAG, "Error creating EWS send item request entity ", ex);
        }
        return null;
    }

    @Override
    protected int handleResponse(final EasResponse response)
        throws IOException, CommandStatusException {
        final int status = response.getStatus();
        // A 200 status returns 1 only if the server reports a successful send for the item. The
        // per-item outcome also decides whether the local draft is deleted.
        if (status == 200) {
            // Clearing the flag first means a reply that parses badly or never reaches a Success
            // element counts as a failure.
            mSendSucceeded = false;
            parseReponse(response);
            return mSendSucceeded ? 1 : -99;
        } else {
            LogUtils.d(LogUtils.TAG, "Ews SendItem request returned %d", status);
            return -99;
        }
    }

    private void parseReponse(final EasResponse response) {
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness lets the local names below match whatever prefixes the server
            // chooses.
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(response.getInputStream(), "UTF-8");
            // A reply whose root is not Envelope leaves mSendSucceeded false.
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT) {
                return;
            }
            if (parser.next() != XmlPullParser.START_TAG) {
                return;
            }
            if (!parser.getName().equals("Envelope")) {
                return;
            }

            // Scanning stops at the first Success response message, the first ResponseCode
            // element, or the end of Envelope, whichever comes first.
            while (true) {
                final int event = parser.next();
                if (event == XmlPullParser.END_TAG && parser.getName().equals("Envelope")) {
                    break;
                }
                if (event == XmlPullParser.START_TAG) {
                    if (TextUtils.equals(parser.getName(), "SendItemResponseMessage")) {
                        final String responseClass = parser.getAttributeValue(null, "ResponseClass");
                        // A response message with any other ResponseClass does not stop the scan;
                        // the next ResponseCode element is then logged and ends it.
                        if (TextUtils.equals(responseClass, "Success")) {
                            // The flag is set before the delete, so if the delete throws, the
                            // exception is caught below and the send still counts as succeeded.
                            mSendSucceeded = true;
                            // Delete the old draft from the database.
                            mContext.getContentResolver().delete(ContentUris.withAppendedId(
                                    EmailContent.Message.CONTENT_URI, mMessage.mId), null, null);
                            return;
                        }
                    } else if (TextUtils.equals(parser.getName(), "ResponseCode")) {
                        // nextText reads the element's text content, which is only logged and
                        // never returned to the caller.
                        final String responseCode = parser.nextText();
                        LogUtils.e(LogUtils.TAG, "Ews SendItem request returned %s", responseCode);
                        return;
                    }
                }
            }
        } catch (final IOException ex) {
            // Exceptions are logged and swallowed, and mSendSucceeded keeps whatever value it had
            // when the exception occurred.
            Log.d(ExchangeOperation.LOG_TAG, "IO Exception error sending Ews draft message ", ex);
        } catch (final Exception ex) {
            Log.d(ExchangeOperation.LOG_TAG, "Error sending Ews draft message ", ex);
        }
    }
}
