/*
 * Serializes a stored message as a MIME stream written in UTF-8 with CRLF line ends. writeTo
 * writes the headers, then fills in body text from the Body row and attachments from stored rows
 * when the message does not carry them. It then writes either a single body, or a multipart/mixed
 * wrapper with the body first and each attachment after it. writeBody nests text and HTML in
 * multipart/alternative when both exist, and every text and attachment part is base64. writeHeader
 * drops headers with null or empty values, and encode turns non-ASCII subjects and file names into
 * encoded words.
 */
package com.android.emailcommon.internet;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Writes a stored message (headers, body, attachments) as an RFC 822 / MIME message. */
public class Rfc822Output {
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so the shared instance is only
     * used while holding a lock on itself. Locale.US keeps the day and month names in English.
     */
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    /**
     * @param useSmartReply unused here: the whole body is always written
     * @param sendBcc whether the Bcc header is written
     * @param attachments the attachments to write, or null for the message's stored ones
     */
    public static void writeTo(Context context, Message message, OutputStream out,
            boolean useSmartReply, boolean sendBcc, List<Attachment> attachments) throws IOException {
        Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), 1024);
        synchronized (DATE_FORMAT) {
            writeHeader(writer, "Date", DATE_FORMAT.format(new Date(message.mTimeStamp)));
        }
        writeHeader(writer, "Subject", encode(message.mSubject));
        writeHeader(writer, "Message-ID", message.mMessageId);
        writeHeader(writer, "From", message.mFrom);
        writeHeader(writer, "To", message.mTo);
        writeHeader(writer, "Cc", message.mCc);
        if (sendBcc) {
            writeHeader(writer, "Bcc", message.mBcc);
        }
        writeHeader(writer, "Reply-To", message.mReplyTo);
        writeHeader(writer, "In-Reply-To", message.mInReplyTo);
        writeHeader(writer, "References", message.mReferences);
        writeHeader(writer, "MIME-Version", "1.0");

        // Body text is looked up only when the message has neither part in memory and has a row
        // id. An unsaved message with no text gets an empty text/plain part.
        String text = message.mText;
        String html = message.mHtml;
        if (text == null && html == null && message.mId != Message.NOT_SAVED) {
            Body body = Body.restoreBodyWithMessageId(context, message.mId);
            if (body != null) {
                text = body.mTextContent;
                html = body.mHtmlContent;
            }
        }
        // Attachments come from the caller's list first, then the list held on the message, then
        // stored rows for a saved message. An unsaved message with none of these has no
        // attachments.
        List<Attachment> atts = attachments;
        if (atts == null) {
            atts = message.mAttachments != null ? message.mAttachments
                    : message.mId == Message.NOT_SAVED ? null
                    : Arrays.asList(Attachment.restoreAttachmentsWithMessageId(context, message.mId));
        }
        // An empty list is treated like no list, so the message gets a plain single-part body
        // instead of a multipart with no attachments.
        if (atts == null || atts.isEmpty()) {
            writeBody(writer, text, html);
        } else {
            // The nanosecond time makes the boundary differ from call to call. It is not checked
            // against the content.
            String boundary = "--_mixed_" + System.nanoTime();
            writeHeader(writer, "Content-Type", "multipart/mixed; boundary=\"" + boundary + "\"");
            // The blank line ends the header block; the body part's own headers follow the first
            // delimiter.
            writer.write("\r\n");
            writer.write("--" + boundary + "\r\n");
            writeBody(writer, text, html);
            for (Attachment att : atts) {
                writer.write("\r\n--" + boundary + "\r\n");
                writeAttachment(context, writer, att);
            }
            writer.write("\r\n--" + boundary + "--\r\n");
        }
        // The BufferedWriter holds up to 1024 chars, so it must be flushed before the underlying
        // stream or the tail of the message would be lost.
        writer.flush();
        out.flush();
    }

    private static void writeBody(Writer writer, String text, String html) throws IOException {
        // When both parts are present, the result is multipart/alternative with plain text first.
        // Otherwise HTML wins over text, and a missing body becomes an empty string, so
        // writeTextPart never receives null.
        if (text != null && html != null) {
            String boundary = "--_alt_" + System.nanoTime();
            writeHeader(writer, "Content-Type", "multipart/alternative; boundary=\"" + boundary + "\"");
            writer.write("\r\n");
            writer.write("--" + boundary + "\r\n");
            writeTextPart(writer, "text/plain", text);
            writer.write("\r\n--" + boundary + "\r\n");
            writeTextPart(writer, "text/html", html);
            writer.write("\r\n--" + boundary + "--\r\n");
        } else {
            writeTextPart(writer, html != null ? "text/html" : "text/plain", html != null ? html : text == null ? "" : text);
        }
    }

    private static void writeTextPart(Writer writer, String mimeType, String content) throws IOException {
        writeHeader(writer, "Content-Type", mimeType + "; charset=utf-8");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writer.write("\r\n");
        // Base64.CRLF breaks the encoded data into lines ended by CRLF, matching the rest of the
        // message.
        writer.write(Base64.encodeToString(content.getBytes(StandardCharsets.UTF_8), Base64.CRLF));
    }

    private static void writeAttachment(Context context, Writer writer, Attachment att) throws IOException {
        // A missing MIME type falls back to application/octet-stream. The name and filename
        // parameters are folded onto a continuation line that starts with a space. Content-ID is
        // wrapped in angle brackets and left out when null.
        String mimeType = TextUtils.isEmpty(att.mMimeType) ? "application/octet-stream" : att.mMimeType;
        writeHeader(writer, "Content-Type", mimeType + ";\r\n name=\"" + encode(att.mFileName) + "\"");
        writeHeader(writer, "Content-Transfer-Encoding", "base64");
        writeHeader(writer, "Content-Disposition", "attachment;\r\n filename=\"" + encode(att.mFileName) + "\"");
        writeHeader(writer, "Content-ID", att.mContentId == null ? null : "<" + att.mContentId + ">");
        writer.write("\r\n");
        // Content comes from bytes held in memory, else the content URI, else the cached file URI,
        // and the whole file is read into memory before encoding. A null stream from the resolver
        // leaves an empty array. With no source at all, the part has headers but no data.
        byte[] bytes = att.mContentBytes;
        if (bytes == null) {
            String uri = att.mContentUri != null ? att.mContentUri : att.mCachedFileUri;
            if (uri != null) {
                try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while (in != null && (n = in.read(buffer)) != -1) {
                        bos.write(buffer, 0, n);
                    }
                    bytes = bos.toByteArray();
                }
            }
        }
        if (bytes != null) {
            writer.write(Base64.encodeToString(bytes, Base64.CRLF));
        }
    }

    /**
     * A null or empty value leaves out the header line entirely; this is how optional headers such
     * as Cc, Bcc or Content-ID disappear.
     */
    private static void writeHeader(Writer writer, String name, String value) throws IOException {
        if (!TextUtils.isEmpty(value)) {
            writer.write(name);
            writer.write(": ");
            writer.write(value);
            writer.write("\r\n");
        }
    }

    /** An RFC 2047 encoded word for text outside US-ASCII. */
    static String encode(String s) {
        if (s == null) {
            return null;
        }
        // Any one character below space or above tilde makes the whole string a single B-encoded
        // word of its UTF-8 bytes. For example, "Café" becomes =?UTF-8?B?…?=, while "Report.pdf"
        // is returned unchanged. NO_WRAP keeps the word on one line.
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 126 || s.charAt(i) < 32) {
                return "=?UTF-8?B?" + Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP) + "?=";
            }
        }
        return s;
    }
}
