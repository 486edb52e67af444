/*
 * Models a Gmail API message and copies it into an EmailContent.Message. updateMailContentMessage
 * sets ids, snippet, time, read and star flags, and address headers. For a message not yet saved,
 * it then walks the MIME tree through fillBodyAndAttachments and collectMimeParts. That walk
 * decodes base64url text and HTML bodies, parses calendar parts that are inline or fetched through
 * the store's API, and turns other sized leaf parts into attachment records. Nested types mirror
 * the payload, headers, list responses and label changes; equality uses id only.
 */
package com.android.email.mail.store.gmailapi;

import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.email.EmailTextCalendarParser;
import com.android.email.mail.store.GmailStore;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.utility.ConversionUtilities;
import com.android.mail.providers.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class GmailMessage {
    /**
     * Unique identifier for the Gmail message.
     */
    public String id;

    /**
     * Unique identifier for the Gmail message thread.
     */
    public String threadId;

    /**
     * List of labels currently associated with this message.
     */
    public List<String> labelIds;

    /**
     * A short snippet of the preview to show to the user.
     */
    public String snippet;

    /**
     * The internal date (in millis) for this message.
     */
    public long internalDate;

    /**
     * Id of the Gmail history at the point this message was last changed.
     */
    public String historyId;

    /**
     * This is a reference to the parsed contents of the message.
     */
    public MimePart payload;

    /**
     * The HID as a big integer.
     */
    private BigInteger historyIdNumber;

    /**
     * Debug text lists headers and only the top-level parts, not nested ones.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("\n id: ").append(id);
        sb.append("\n threadId: ").append(threadId);
        sb.append("\n snippet: ").append(snippet);
        sb.append("\n");
        if (payload != null) {
            if (payload.headers != null) {
                sb.append(" headers: \n");
                for (Header h : payload.headers) {
                    sb.append("  ").append(h.name).append(": ").append(h.value).append("\n");
                }
            }
            if (payload.parts != null) {
                sb.append(" parts: \n");
                for (MimePart p : payload.parts) {
                    sb.append("  mimeType: ").append(p.mimeType).append("\n");
                    sb.append("  filename: ").append(p.filename).append("\n");
                }
            }

        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Parsed once and cached, so later changes to historyId are not reflected. A null or empty id
     * gives ZERO, and "9001" gives 9001.
     */
    public BigInteger getHistoryIdNumber() {
        if (historyIdNumber == null) {
            if (TextUtils.isEmpty(historyId)) {
                this.historyIdNumber = BigInteger.ZERO;
            } else {
                this.historyIdNumber = new BigInteger(historyId);
            }
        }
        return historyIdNumber;
    }

    /**
     * Fields are set only when something was collected, so an empty result leaves any existing
     * text, HTML or attachment values on the message untouched.
     */
    private void fillBodyAndAttachments(final GmailStore store, final EmailContent.Message message) {
        final ArrayList<String> textContents = new ArrayList<String>();
        final ArrayList<String> htmlContents = new ArrayList<String>();
        final ArrayList<EmailContent.Attachment> attachments = new ArrayList<EmailContent.Attachment>();
        collectMimeParts(store, message, this.payload, textContents, htmlContents,
                attachments);
        if (!attachments.isEmpty()) {
            message.mAttachments = attachments;
            message.mFlagAttachment = true;
        }
        if (!textContents.isEmpty()) {
            // Starts null and is passed through appendTextPart once per part, in the order the
            // parts were found.
            StringBuffer body = null;
            for (String textContent : textContents) {
                body = ConversionUtilities.appendTextPart(body, textContent);
            }
            if (!TextUtils.isEmpty(body)) {
                message.mText = body.toString();
            }
        }
        if (!htmlContents.isEmpty()) {
            StringBuffer body = null;
            for (String htmlContent : htmlContents) {
                body = ConversionUtilities.appendTextPart(body, htmlContent);
            }
            if (!TextUtils.isEmpty(body)) {
                message.mHtml = body.toString();
            }
        }

    }

    /**
     * Depth-first walk: a part with children only recurses, so only leaf parts are decoded,
     * fetched or made into attachments.
     */
    private void collectMimeParts(final GmailStore store, final EmailContent.Message message,
            final MimePart part, final ArrayList<String> textContents,
            final ArrayList<String> htmlContents, final ArrayList<EmailContent.Attachment> attachments) {
        if (part.parts != null) {
            for (int i = 0, size = part.parts.size(); i < size; i++) {
                collectMimeParts(store, message, part.parts.get(i), textContents, htmlContents,
                        attachments);
            }
        } else {
            boolean isAttachment = false;
            String calendarData = null;
            String contentId = null;
            String contentEncoding = null;
            // Header names match exactly and with case, and a later header of the same name
            // overwrites an earlier one.
            if (part.headers != null) {
                for (int i = 0, size = part.headers.size(); i < size; i++) {
                    final Header header = part.headers.get(i);
                    switch (header.name) {
                        case "Content-ID":
                            contentId = header.value;
                            break;
                        case "Content-Transfer-Encoding":
                            // Save away the encoding.
                            contentEncoding = header.value;
                            break;
                        case "Content-Disposition":
                            String disposition = header.value;
                            // Only values starting with "attachment;" count, such as "Attachment;
                            // filename=a.pdf" after lowercasing; a bare "attachment" does not.
                            if (disposition.toLowerCase().startsWith("attachment;")) {
                                // An attachment is not taken as a text or html body part.
                                isAttachment = true;
                            }
                            break;
                    }
                }
            }
            // Bodies are base64url without line wraps; the decoded bytes become a String in the
            // platform default charset. A text part with empty data falls through and may become
            // an attachment below if its size is positive.
            if (!isAttachment && "text/plain".equals(part.mimeType)
                    && !TextUtils.isEmpty(part.body.data)) {
                textContents.add(new String(
                        Base64.decode(part.body.data, Base64.URL_SAFE | Base64.NO_WRAP)));

            } else if (!isAttachment && "text/html".equals(part.mimeType)
                    && !TextUtils.isEmpty(part.body.data)) {
                htmlContents.add(new String(
                        Base64.decode(part.body.data, Base64.URL_SAFE | Base64.NO_WRAP)));
            } else if ("text/calendar".equals(part.mimeType)) {
                // Calendar parts are handled even when marked as attachments. Inline data is
                // decoded only when the transfer encoding header is exactly base64; otherwise it
                // is used as-is.
                if (!TextUtils.isEmpty(part.body.data)) {
                    if (TextUtils.equals(contentEncoding, "base64")) {
                        calendarData = new String(
                                Base64.decode(part.body.data, Base64.URL_SAFE | Base64.NO_WRAP));
                    } else {
                        calendarData = part.body.data;
                    }
                } else if (!TextUtils.isEmpty(part.body.attachmentId)) {
                    final String attachmentId = part.body.attachmentId;
                    BufferedReader isr = null;
                    // Reads the fetched part line by line, appending a newline after each line. A
                    // failure is logged and leaves calendarData null, so nothing is parsed; the
                    // reader is closed in every case once created.
                    try {
                        // Passes the Gmail message id, not the Message-ID header value.
                        final InputStream in = store.getApi().attachment(this.id,
                                attachmentId);
                        isr = new BufferedReader(new InputStreamReader(in));
                        StringBuilder content = new StringBuilder();
                        String line;
                        while ((line = isr.readLine()) != null) {
                            content.append(line).append('\n');
                        }
                        calendarData = content.toString();
                    } catch (IOException e) {
                        Log.e("GmailMessage", "IOException fetching ics", e);
                    } catch (MessagingException e) {
                        Log.e("GmailMessage", "MessagingException fetching ics", e);
                    } finally {
                        if (isr != null) {
                            try {
                                isr.close();
                            } catch (IOException e) {
                                // Ignore
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(calendarData)) {
                    // Hands the calendar text and the message to the calendar parser.
                    EmailTextCalendarParser.parser(message, calendarData);
                }
            } else if (part.body.size > 0) {
                final EmailContent.Attachment attachment = new EmailContent.Attachment();
                attachment.mAccountKey = store.getAccount().mId;
                attachment.mMimeType = part.mimeType;
                attachment.mFileName = part.filename;
                attachment.mSize = part.body.size;
                // The attachmentId is actually the locationString needed to retrieve the
                // attachment.
                attachment.mLocation = part.body.attachmentId;

                if (!TextUtils.isEmpty(contentId)) {
                    // Replaces each match of the bracket pattern with its first group before
                    // storing the content id.
                    attachment.mContentId = Message.REMOVE_OPTIONAL_BRACKETS.matcher(contentId)
                            .replaceAll("$1");
                }

                // Add the attachment to the list.
                attachments.add(attachment);
            }
        }
    }

    /**
     * Update all the needed fields of the message.
     */
    public void updateMailContentMessage(GmailStore store, EmailContent.Message message) {
        // The Gmail id serves as both the server id and the Gmail message id.
        message.mGmailMessageId = message.mServerId = this.id;
        message.mThreadId = this.threadId;
        // The snippet is rendered from HTML to plain text.
        message.mSnippet = Html.fromHtml(this.snippet).toString();
        // Set to the Gmail id first, then overwritten if a Message-ID header is present.
        message.mMessageId = id;
        message.mServerTimeStamp = message.mTimeStamp = this.internalDate;
        if (this.labelIds != null) {
            // Read unless the UNREAD label is present. With no label list, both flags keep their
            // earlier values.
            message.mFlagRead = !this.labelIds.contains("UNREAD");
            message.mFlagFavorite = this.labelIds.contains("STARRED");
        }
        if (this.payload != null) {
            if (this.payload.headers != null) {
                for (Header header : this.payload.headers) {
                    // Names are lowercased, so matching here ignores case, unlike in
                    // collectMimeParts.
                    final String name = header.name.toLowerCase();
                    if ("from".equals(name)) {
                        Address[] addresses = Address.parse(header.value);
                        // From is applied only when at least one address parses; the display name
                        // comes from the first address, and mFrom keeps the raw header.
                        if (addresses.length > 0) {
                            message.mDisplayName = addresses[0].toFriendly();
                            message.mFrom = header.value;
                        }
                    }
                    if ("to".equals(name)) {
                        message.mTo = header.value;
                    }
                    if ("cc".equals(name)) {
                        message.mCc = header.value;
                    }
                    if ("bcc".equals(name)) {
                        message.mBcc = header.value;
                    }
                    if ("subject".equals(name)) {
                        message.mSubject = header.value;
                    }
                    if ("reply-to".equals(name)) {
                        message.mReplyTo = header.value;
                    }
                    if ("message-id".equals(name)) {
                        message.mMessageId = header.value;
                    }
                    if ("references".equals(name)) {
                        message.mReferences = header.value;
                    }
                }
            }
            // Only a message that is not saved yet gets its body parts.
            if (message.mId == -1L) {
                fillBodyAndAttachments(store, message);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GmailMessage message = (GmailMessage) o;
        // Only id decides equality; two messages with null ids are equal.
        return id != null ? id.equals(message.id) : message.id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    /**
     * Represents a MimePart object returned by Gmail's API.
     */
    public static class MimePart {
        public String mimeType;
        public List<Header> headers;
        public MimeBody body;
        /**
         * When non-null, collectMimeParts recurses into these and ignores this part's own body.
         */
        public List<MimePart> parts;
        public String filename;
    }

    public static class MimeBody {
        /**
         * A positive size turns a leaf that is not a body or calendar part into an attachment.
         */
        public long size;
        /**
         * Base64url inline content; empty when the content must be fetched by attachmentId.
         */
        public String data;
        /**
         * Used to fetch calendar parts and stored as the attachment location.
         */
        public String attachmentId;
    }

    /**
     * Represents a header object returned by the Gmail API for each Message.
     */
    public static class Header {
        public String name;
        public String value;
    }

    public static class MessageListResponse extends Response {
        public List<GmailMessage> messages;
        /**
         * Token for requesting the next page of messages.
         */
        public String nextPageToken;
    }

    public static class ModifyPayload {
        /**
         * Label ids to add to and remove from a message.
         */
        public List<String> addLabelIds;
        public List<String> removeLabelIds;
    }
}
