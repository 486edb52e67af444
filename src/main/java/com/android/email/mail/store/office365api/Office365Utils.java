package com.android.email.mail.store.office365api;

import android.content.Context;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.Log;

import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.emailcommon.provider.EmailContent;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;

public class Office365Utils {
    /**
     * Returns one shared, lazily created formatter that prints instants as UTC with a literal
     * trailing 'Z'. SimpleDateFormat holds mutable state and the lazy check is unsynchronized, so
     * concurrent callers can share or race on the instance.
     */
    public static SimpleDateFormat getEventsDateFormat() {
        if (sDateFormat == null) {
            sDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            sDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return sDateFormat;
    }

    private static SimpleDateFormat sDateFormat;

    /**
     * From a given attachment, returns the InputStream that contains the data. mContentBytes takes precedence,
     * then the cached file URI, then the content URI.
     * @param attachment The attachment to retrieve the stream from.
     * @param context The calling context.
     * @return An InputStream from the attachment's data, or null if none could be opened.
     * @throws java.io.IOException Throws on stream open error.
     */
    private static InputStream getAttachmentInputStream(EmailContent.Attachment attachment, Context context) throws IOException {
        InputStream inputStream = null;

        // In-memory bytes win outright; the cached file and content URIs are consulted only when
        // mContentBytes is null.
        if (attachment.mContentBytes != null) {
            inputStream = new ByteArrayInputStream(attachment.mContentBytes);
        }
        else {
            if (!TextUtils.isEmpty(attachment.getCachedFileUri())) {
                Uri uri = Uri.parse(attachment.getCachedFileUri());
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                }
                catch (FileNotFoundException ignored) {

                }
            }

            final String contentUri = attachment.getContentUri();
            // Reached only when the cached URI was empty or could not be opened. A
            // SecurityException is logged and leaves the result null, while other IOExceptions
            // propagate to the caller.
            if (inputStream == null && contentUri != null) {
                Uri uri = Uri.parse(contentUri);
                try {
                    inputStream = context.getContentResolver().openInputStream(uri);
                } catch (SecurityException ex) {
                    // We don't have permission to open the file.
                    Log.e("Office365Utils", "Error opening attachment", ex);
                }
            }
        }
        return inputStream;
    }

    /**
     * Writes out an attachment into the output stream.
     * @param context The calling context.
     * @param attachment The attachment to write out.
     * @param outputStream The output stream to write to.
     * @throws java.io.IOException Throws on stream read/write error.
     */
    static void writeAttachmentToStream(Context context, EmailContent.Attachment attachment, OutputStream outputStream) throws IOException {
        // Emits one JSON object by hand, streaming the content so large attachments are never held
        // as one base64 string. The opening quote of ContentBytes is written before the encoder
        // starts and the closing quote after it, so the base64 text lands inside a JSON string.
        outputStream.write("{\"@odata.type\":\"#Microsoft.OutlookServices.FileAttachment\"".getBytes());

        outputStream.write(",\"Name\":".getBytes());
        outputStream.write(EmailJSONParseUtil.toJson(attachment.mFileName).getBytes());

        outputStream.write(",\"ContentType\":".getBytes());
        outputStream.write(EmailJSONParseUtil.toJson(attachment.mMimeType).getBytes());

        outputStream.write(",\"ContentBytes\":\"".getBytes());

        // NO_WRAP keeps line breaks out of the JSON string; NO_CLOSE lets close() finish the final
        // base64 block and padding without closing the shared outputStream.
        Base64OutputStream base64OutputStream = new Base64OutputStream(outputStream, Base64.NO_WRAP|Base64.NO_CLOSE);

        // With no readable source, ContentBytes is written as an empty string rather than the
        // attachment being skipped.
        final InputStream inputStream = getAttachmentInputStream(attachment, context);
        if (inputStream != null) {
                IOUtils.copy(inputStream, base64OutputStream);
                base64OutputStream.flush();
        }
        // Closing must come before the closing quote: it flushes the last partial 3-byte group and
        // its '=' padding.
        base64OutputStream.close();
        outputStream.write("\"}".getBytes());
    }
    /**
     * Writes a message and its attachments as JSON into the output stream.
     * @param context The calling context.
     * @param outputStream The output stream to write to.
     * @param message The message to write out.
     * @param attachments The attachments to include, may be null.
     * @throws java.io.IOException When write or closing the stream encounters an error.
     */
    public static void writeMessageToStream(Context context, OutputStream outputStream, Office365Message message, EmailContent.Attachment[] attachments) throws IOException {
        // Subject, BodyPreview and IsRead are always written, so every later field can start with
        // a leading comma. Optional fields are omitted entirely when null instead of being sent as
        // JSON null.
        outputStream.write("{\"Message\":{".getBytes());

        outputStream.write("\"Subject\":".getBytes());
        outputStream.write(EmailJSONParseUtil.toJson(message.Subject).getBytes());

        outputStream.write(",\"BodyPreview\":".getBytes());
        outputStream.write(EmailJSONParseUtil.toJson(message.BodyPreview).getBytes());

        outputStream.write(",\"IsRead\":".getBytes());
        outputStream.write(EmailJSONParseUtil.toJson(message.IsRead).getBytes());

        // A null or empty array writes no Attachments key at all.
        if (attachments != null && attachments.length > 0) {
            outputStream.write(",\"Attachments\":[".getBytes());

            for (int i = 0; i < attachments.length; i++) {
                EmailContent.Attachment attachment = attachments[i];
                // Separator goes before every element except the first, giving valid JSON with no
                // trailing comma.
                if (i != 0) {
                    outputStream.write(",".getBytes());
                }

                writeAttachmentToStream(context, attachment, outputStream);
            }

            outputStream.write("]".getBytes());
        }

        if (message.Body != null) {
            outputStream.write(",\"Body\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.Body).getBytes());
        }

        if (message.From != null) {
            outputStream.write(",\"From\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.From).getBytes());
        }

        if (message.ToRecipients != null) {
            outputStream.write(",\"ToRecipients\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.ToRecipients).getBytes());
        }

        if (message.CcRecipients != null) {
            outputStream.write(",\"CcRecipients\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.CcRecipients).getBytes());
        }

        if (message.BccRecipients != null) {
            outputStream.write(",\"BccRecipients\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.BccRecipients).getBytes());
        }

        if (message.Sender != null) {
            outputStream.write(",\"Sender\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.Sender).getBytes());
        }

        if (message.ReplyTo != null) {
            outputStream.write(",\"ReplyTo\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.ReplyTo).getBytes());
        }

        if (message.SingleValueExtendedProperties != null) {
            outputStream.write(",\"SingleValueExtendedProperties\":".getBytes());
            outputStream.write(EmailJSONParseUtil.toJson(message.SingleValueExtendedProperties).getBytes());
        }

        outputStream.write("}}".getBytes());
    }

    /**
     * Returns the value of one query parameter, or null if it is absent. The token names are
     * lowercased first so a lookup by "deltatoken" or "skiptoken" matches either spelling in the
     * URL.
     */
    public static String getQueryValueFromUrl(String url, String key) {
        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();

        // Normalize the camelCase token keys to lowercase.
        if (url.contains("deltaToken")) {
            url = url.replace("deltaToken", "deltatoken");
        }

        if (url.contains("skipToken")) {
            url = url.replace("skipToken", "skiptoken");
        }
        // Without this the sanitizer would drop every parameter, because none are registered.
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.parseUrl(url);

        return sanitizer.getValue(key);
    }

    /** Divides and rounds up. */
    public static int iterations(int itemCount, int bufferSize) {
        // Ceiling division, e.g. 25 items with a buffer of 10 gives (25+9)/10 = 3. bufferSize must
        // be positive, and itemCount near Integer.MAX_VALUE overflows the sum.
        return ((itemCount + bufferSize - 1) / bufferSize);
    }
}
