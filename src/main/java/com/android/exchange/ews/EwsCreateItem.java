/*
 * Saves an email message as a draft on an Exchange Web Services server through the SOAP CreateItem
 * operation with SaveOnly disposition. getRequestEntity first writes the message as Base64-encoded
 * RFC 822 into a temp file in the cache directory and opens a stream on it. The nested entity then
 * writes the SOAP envelope and copies that stream into MimeContent. onRequestMade closes the
 * stream and deletes the file. A 200 reply is scanned for the first ItemId, whose id and change
 * key callers read through the two getters.
 */
package com.android.exchange.ews;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;
import android.util.Xml;

import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.emailcommon.http.HttpEntity;
import com.android.emailcommon.http.InputStreamEntity;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.mail.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * API Command for saving a draft message on the server via the EWS CreateItem operation (HTTP POST)
 */
public class EwsCreateItem extends EwsOperation {
    /**
     * The message whose MIME content and send info are placed in the request.
     */
    private final EmailContent.Message mMessage;
    private final File mCacheDir;
    /**
     * The temp file and its open stream are shared between getRequestEntity, which creates them,
     * and onRequestMade, which closes and removes them.
     */
    private File mTmpFile;
    private FileInputStream mFileStream;
    /**
     * Filled from the first ItemId in a successful reply; stays null if none is found or parsing
     * fails.
     */
    private String mDraftItemId;
    private String mChangeKey;


    public EwsCreateItem(Context context, Account account, EmailContent.Message msg) {
        super(context, account);
        mMessage = msg;
        mCacheDir = context.getCacheDir();
    }

    /**
     * Failing to create the temp file or open it for reading throws IllegalStateException. Failing
     * to write the message throws MessageInvalidException. mTmpFile is set before the write, so
     * onRequestMade can still remove a partly written file.
     */
    @Override
    protected HttpEntity getRequestEntity() throws IOException, MessageInvalidException {
        File createFile = null;
        try {
            createFile = File.createTempFile("ews_", "tmp", mCacheDir);
            mTmpFile = createFile;
        } catch (IOException e) {
            LogUtils.w(LOG_TAG, "IO error creating temp file");
            throw new IllegalStateException("Failure creating temp file");
        }
        if (!writeMessageToTempFile(createFile, mMessage)) {
            LogUtils.w(LOG_TAG, "IO error writing to temp file");
            throw new MessageInvalidException("Failure writing to temp file");
        }
        try {
            mFileStream = new FileInputStream(mTmpFile);
        } catch (FileNotFoundException e) {
            LogUtils.w(LOG_TAG, "IO error creating fileInputStream");
            throw new IllegalStateException("Failure creating fileInputStream");
        }
        // The Base64 file length tells the entity how many bytes to copy into MimeContent.
        final long len = mTmpFile.length();
        CreateItemEntity entity = new CreateItemEntity(mFileStream, len, mMessage);
        return entity;
    }

    /**
     * Releases the input stream before deleting the file and nulls both fields, so a repeated call
     * does nothing.
     */
    @Override
    protected void onRequestMade() {
        if (mFileStream != null) {
            try {
                mFileStream.close();
            } catch (IOException e) {
                LogUtils.w(LOG_TAG, "IOException closing fileStream %s", e);
            }
            mFileStream = null;
        }
        if (mTmpFile != null) {
            if (mTmpFile.exists()) {
                mTmpFile.delete();
            }
            mTmpFile = null;
        }
    }

    /**
     * On status 200 the reply is parsed and 1 is returned even if no ItemId was found; any other
     * status is logged and -99 is returned.
     */
    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        final int status = response.getStatus();
        if (status == 200) {
            parseReponse(response);
            return 1;
        } else {
            LogUtils.d(LogUtils.TAG, "CreateItem request returned %d", status);
            return -99;
        }
    }

    /**
     * Parses a response from the EWS CreateItem operation and stores the id and change key
     * of the first created item.
     *
     * @param response The web response from the EWS CreateItem request
     */
    private void parseReponse(EasResponse response) {
        // The early returns leave both ids null when the reply does not start with an Envelope
        // element.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(response.getInputStream(), "UTF-8");
            if (parser.getEventType() != XmlPullParser.START_DOCUMENT){
                return;
            }
            if (parser.next() != XmlPullParser.START_TAG){
                return;
            }
            if (!parser.getName().equals("Envelope")){
                return;
            }

            // next() is called in the loop condition, so the body tests the event just reached via
            // getEventType.
            while (!(parser.next() == XmlPullParser.END_TAG && parser.getName().equals("Envelope"))) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        && TextUtils.equals(parser.getName(), "ItemId")) {
                    mDraftItemId = parser.getAttributeValue(null, "Id");
                    mChangeKey = parser.getAttributeValue(null, "ChangeKey");
                    // Stops at the first ItemId; any later ItemId elements are ignored.
                    break;
                }
            }

        } catch (IOException e) {
            Log.d(LOG_TAG, "IO Exception error creating Ews draft message ", e);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Error creating Ews draft message ", e);
        }
    }

    /**
     * Null until a 200 reply containing an ItemId has been handled.
     */
    public String getDraftItemId() {
        return mDraftItemId;
    }

    public String getChangeKey() {return mChangeKey;}

    /**
     * Returns false instead of throwing on any failure so getRequestEntity can choose the
     * exception; a false result may leave a partly written file behind.
     */
    private boolean writeMessageToTempFile(File file, EmailContent.Message message) {
        FileOutputStream fileStream = null;
        Base64OutputStream base64Stream = null;
        try {
            fileStream = new FileOutputStream(file);
            // NO_CLOSE stops base64Stream.close() from closing fileStream, which the finally block
            // closes on every path.
            base64Stream = new Base64OutputStream(fileStream, Base64.CRLF | Base64.NO_CLOSE);
            Log.d(LogUtils.TAG, "created outputstream");
        } catch (FileNotFoundException e) {
            Log.e(LogUtils.TAG, "Failed to create message file", e);
            return false;
        }
        try {
            Rfc822Output.writeTo(
                    mContext, message, base64Stream, false, true, null);
            // Closing the Base64 stream flushes its final encoded block, which would otherwise be
            // lost.
            base64Stream.close();
        } catch (Exception e) {
            Log.e(LogUtils.TAG, "Failed to write message file", e);
            return false;
        } finally {
            try {
                fileStream.close();
            } catch (IOException ioe) {
                Log.e(LogUtils.TAG, "Failed to close file - should not happen", ioe);
            }
        }
        return true;
    }

    /**
     * Streams the request body directly to the connection, so the full message content is never
     * held in memory as a string.
     */
    private static class CreateItemEntity extends InputStreamEntity {
        private final long mFileLength;
        private final FileInputStream mFileStream;
        private EmailContent.Message mMessage;

        CreateItemEntity(FileInputStream fileStream, long fileLength, EmailContent.Message msg) {
            super(fileStream, fileLength);
            mFileLength = fileLength;
            mFileStream = fileStream;
            mMessage = msg;
        }

        @Override
        public void writeTo(OutputStream outstream) throws IOException {
            // The public path always includes the message content.
            writeTo(outstream, true);
        }

        /**
         * With isContentStream false an empty MimeContent element is written, since the copy loop
         * is skipped.
         */
        void writeTo(OutputStream outstream, boolean isContentStream) throws IOException {
            if (outstream == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            XmlSerializer s = Xml.newSerializer();
            s.setOutput(outstream, "UTF-8");

            s.startDocument("UTF-8", false);
            s.setPrefix("soap", "http://schemas.xmlsoap.org/soap/envelope/");
            s.setPrefix("t", "http://schemas.microsoft.com/exchange/services/2006/types");
            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");

            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            s.attribute(null, "Version", "Exchange2010");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "RequestServerVersion");
            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Header");

            s.startTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");

            s.setPrefix("m", "http://schemas.microsoft.com/exchange/services/2006/messages");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "CreateItem");
            // SaveOnly stores the message without sending it, and SendToNone stops the server from
            // sending any meeting invitations.
            s.attribute(null, "MessageDisposition", "SaveOnly");
            s.attribute(null, "SendMeetingInvitations", "SendToNone");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/messages", "Items");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "Message");

            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "MimeContent");
            // Flushing writes out all pending markup, including the closing '>' of the MimeContent
            // start tag, before raw bytes go straight to outstream. This way the bypassed bytes
            // land inside the element; Base64 text needs no XML escaping.
            s.flush();
            // Stream out the message content
            if (isContentStream) {
                byte[] buffer = new byte[16384];
                long read = 0;
                while (read < mFileLength) {
                    // For a 40000-byte file this reads 16384, 16384, then gets the remaining 7232,
                    // and read reaches 40000.
                    final int count = Math.min(buffer.length, (int) mFileLength);
                    final int l = mFileStream.read(buffer, 0, count);
                    if (l == -1) {
                        // End of stream before mFileLength bytes are copied aborts the request
                        // instead of sending truncated content.
                        throw new IOException("Invalid opaque data block; read " + read +
                                " bytes but expected " + mFileLength);
                    }
                    outstream.write(buffer, 0, l);
                    read += l;
                }
            }
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "MimeContent");

            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "ExtendedProperty");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "ExtendedFieldURI");
            s.attribute(null, "DistinguishedPropertySetId", "PublicStrings");
            // The message's send info is stored as a string extended property in the PublicStrings
            // set under this fixed property name.
            s.attribute(null, "PropertyName", "cecp-104da607-6ed9-44a3-9ee2-b066edc5bf49");
            s.attribute(null, "PropertyType", "String");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "ExtendedFieldURI");
            s.startTag("http://schemas.microsoft.com/exchange/services/2006/types", "Value");
            // The send info is serialized to JSON and escaped as XML text by the serializer.
            s.text(EmailJSONParseUtil.toJson(mMessage.mEwsSmartSendInfo));
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "Value");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "ExtendedProperty");

            s.endTag("http://schemas.microsoft.com/exchange/services/2006/types", "Message");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "Items");
            s.endTag("http://schemas.microsoft.com/exchange/services/2006/messages", "CreateItem");

            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Body");
            s.endTag("http://schemas.xmlsoap.org/soap/envelope/", "Envelope");
            s.endDocument();

            // The final flush pushes the closing tags to outstream; the stream itself is left
            // open.
            s.flush();
        }
    }
}
