/*
 * Holds a mail message parsed from the service's JSON and copies it into a local
 * EmailContent.Message through updateMessageContent. That method first sets ids, thread, read and
 * flag state, addresses and subject, and for event messages it packs meeting details into
 * mMeetingInfo. Then, only for new messages (mId == -1) or drafts, it fills or updates the body
 * and reconciles attachments with stored rows, matching them by location. Static helpers go the
 * other way, turning Address arrays into recipient entries, and nested classes mirror the JSON
 * shapes of paged responses, attachments, flags and bodies.
 */
package com.android.email.mail.store.office365api;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.android.email.provider.EmailProvider;
import com.android.email.service.Office365CalendarService;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps message data of an Office 365 account. Only the structure that we want to use
 * is mapped here.
 */
public class Office365Message {
    public String Id;
    public String BodyPreview;
    public List<SingleEmailData> BccRecipients;
    public List<SingleEmailData> CcRecipients;
    public List<SingleEmailData> ToRecipients;
    public List<SingleEmailData> ReplyTo;
    public String Subject;
    public List<AttachmentInfo> Attachments;
    public SingleEmailData From;
    public SingleEmailData Sender;
    public Boolean IsRead;
    public Boolean IsDraft;
    public BodyData Body;
    public List<SingleValueExtendedProperty> SingleValueExtendedProperties;
    public String ConversationId;
    public Date ReceivedDateTime;
    public String InternetMessageId;
    public String ParentFolderId;
    public FlagData Flag;
    @SerializedName("@odata.type")
    public String MessageType;
    public Office365Event Event;

    public String reason;
    public String id;

    public boolean isEventMessage() {
        // The match is case-sensitive and succeeds for any @odata.type string that contains
        // "EventMessage".
        return MessageType != null && MessageType.contains("EventMessage");
    }

    public String getDeletedMessageId() {
        // looks like: "Messages('AAMkAGI2NzhmMmM0LWFiNmItNGZiYi...')"
        return id != null ? id.replace("Messages('", "").replace("')", "") : null;
    }

    /**
     * Group 1 captures everything up to and including the first <body ...> tag and group 2
     * captures the rest. DOTALL lets the match span lines, and CASE_INSENSITIVE also accepts
     * <BODY>.
     */
    private static Pattern sBodyPattern =
        Pattern.compile("(.*?<body.*?>)(.*)", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * An mId of -1 marks a message not yet stored. Most header fields are overwritten only when
     * the incoming value is non-null or non-empty, so a partial payload keeps the earlier values.
     */
    public void updateMessageContent(Context context, EmailContent.Message message) {
        // The local copy keeps two ids: the raw service id and its converted form from
        // getEwsIdFromId.
        message.mEwsMessageId = getEwsIdFromId(this.Id);
        message.mServerId = this.Id;

        if (!TextUtils.isEmpty(ConversationId)) {
            message.mThreadId = ConversationId;
        }
        if (!TextUtils.isEmpty(InternetMessageId)) {
            message.mMessageId = InternetMessageId;
        }
        if (BodyPreview != null) {
            message.mSnippet = BodyPreview;
        }
        if (ReceivedDateTime != null) {
            message.mTimeStamp = ReceivedDateTime.getTime();
            message.mServerTimeStamp = ReceivedDateTime.getTime();
        }
        if (IsRead != null) {
            message.mFlagRead = IsRead;
        }
        if (Flag != null) {
            // Any status other than "Flagged", including a null status, clears the favorite flag.
            message.mFlagFavorite = TextUtils.equals("Flagged", Flag.FlagStatus);
        }

        if (From != null) {
            if (From.EmailAddress != null) {
                // The display name can become null when the sender has no name.
                message.mDisplayName = From.EmailAddress.Name;
            }
        }
        if (From != null) {
            message.mFrom = buildEmailString(From);
        }
        if (ToRecipients != null) {
            message.mTo = buildEmailString(ToRecipients);
        }
        if (CcRecipients != null) {
            message.mCc = buildEmailString(CcRecipients);
        }
        if (BccRecipients != null) {
            message.mBcc = buildEmailString(BccRecipients);
        }
        if (ReplyTo != null) {
            message.mReplyTo = buildEmailString(ReplyTo);
        }
        if (this.Subject != null) {
            message.mSubject = this.Subject;
        }

        // Meeting info is built only when the event has a start time, and the times are stored in
        // the trimmed form from getDateTime.
        if (Event != null && Event.Start != null) {
            PackedString.Builder infoBuilder = new PackedString.Builder();

            if (Event.Start != null) {
                infoBuilder.put("DTSTART", Event.Start.getDateTime());
            }
            if (Event.End != null) {
                infoBuilder.put("DTEND", Event.End.getDateTime());
            }
            if (Event.Location != null) {
                infoBuilder.put("LOC", Event.Location.DisplayName);
            }
            if (Event.Id != null) {
                infoBuilder.put("UID", Event.Id);
            }
            if (Event.IsAllDay) {
                infoBuilder.put("ALLDAY", "1");
            }
            if (Event.Organizer != null && Event.Organizer.EmailAddress != null) {
                infoBuilder.put("ORGMAIL", Event.Organizer.EmailAddress.Address);
            }

            // use email subject for meeting title
            if (message.mSubject != null) {
                infoBuilder.put("TITLE", message.mSubject);
            }
            if (Event.Recurrence != null) {
                // Office365CalendarService converts the recurrence pattern and range into an RRULE
                // string.
                String rrule = Office365CalendarService.getRRuleForO365Event(Event);
                infoBuilder.put("RRULE", rrule);
            }
            if (Event.BodyPreview != null) {
                infoBuilder.put("DESCRIPTION", Event.BodyPreview);
            }
            message.mMeetingInfo = infoBuilder.toString();

            // A cancelled invite leaves mFlags as it was, so a bit set on an earlier sync is not
            // cleared here.
            if (!Event.IsCancelled) {
                // Flag the message as an active meeting invite
                message.mFlags |= 4;
            }
        }

        // Existing messages only get their body and attachments refreshed when they are drafts
        boolean needsBody = (message.mId == -1 || (IsDraft != null && IsDraft));
        // Returning here also skips attachment handling, so stored non-draft messages keep their
        // attachments as they are.
        if (!needsBody) {
            return;
        }

        // For a stored draft, the body row is updated in place, or created under the message id if
        // it is missing. The HTML column takes Body.Content as it is and the text column takes its
        // plain-text conversion, whatever ContentType says.
        if (message.mId != -1 && Body != null) {
            EmailContent.Body body = EmailContent.Body.restoreBodyWithMessageId(context, message.mId);
            if (body != null) {
                body.mHtmlContent = Body.Content;
                body.mTextContent = Utils.convertHtmlToPlainText(Body.Content);
                body.update(context, body.toContentValues());
            }
            else {
                body = new EmailContent.Body();
                body.mHtmlContent = Body.Content;
                body.mTextContent = Utils.convertHtmlToPlainText(Body.Content);
                EmailContent.Body.updateBodyWithMessageId(context, message.mId, body.toContentValues());
            }
        }

        // A new message carries its body on mHtml or mText instead of a body row.
        if (message.mId == -1 && Body != null) {
            if ("HTML".equals(Body.ContentType)) {
                if (Event != null) {
                    Matcher matcher = sBodyPattern.matcher(Body.Content);
                    if (matcher.matches() && matcher.groupCount() == 2) {
                        // For example, "<html><body class=x>Hi" becomes "<html><body class=x>",
                        // then the event summary, then "Hi".
                        message.mHtml = matcher.group(1) + Event.toHtmlEventView() + matcher.group(2);
                    }
                    else {
                        // Without a body tag, an empty body is replaced by the summary alone,
                        // while a non-empty body is kept without the summary.
                        if (TextUtils.isEmpty(Body.Content)) {
                            message.mHtml = Event.toHtmlEventView();
                        }
                        else {
                            message.mHtml = Body.Content;
                        }
                    }
                }
                else {
                    message.mHtml = Body.Content;
                }
            }
            else {
                if (Event != null) {
                    // The summary text is placed directly before the body with no separator.
                    message.mText = Event.toPlainTextView() + Body.Content;
                }
                else {
                    message.mText = Body.Content;
                }
            }
        }

        // A null list leaves attachments untouched, while an empty list deletes every stored
        // attachment row of a stored message.
        if (this.Attachments == null) {
            return;
        }
        if (this.Attachments.size() > 0) {
            // A new message has no stored attachments, so the map below starts empty.
            EmailContent.Attachment[] existingAttachments = new EmailContent.Attachment[0];
            if (message.mId != -1) {
                existingAttachments =
                    EmailContent.Attachment.restoreAttachmentsWithMessageId(context, message.mId);
            }

            // Existing attachments keyed by their location
            Map<String, EmailContent.Attachment> attachmentMap = new HashMap<>();
            for (EmailContent.Attachment attachment : existingAttachments) {
                // If two stored rows share a location, only the last one is kept in the map.
                attachmentMap.put(attachment.mLocation, attachment);
            }

            ArrayList<EmailContent.Attachment> attachments = new ArrayList<>();
            for (AttachmentInfo attachmentInfo : this.Attachments) {
                // A server attachment's Id is compared with the mLocation saved for it on an
                // earlier sync.
                if (attachmentMap.containsKey(attachmentInfo.Id)) {
                    EmailContent.Attachment existingAttachment =
                        attachmentMap.get(attachmentInfo.Id);
                    attachments.add(existingAttachment);
                    // add to attachments and remove from the map
                    // at the end we will only have things to remove
                    existingAttachment = attachmentMap.remove(attachmentInfo.Id);
                    // A stored size is filled in only while it is still zero.
                    if (existingAttachment != null && existingAttachment.mSize == 0) {
                        existingAttachment.mSize = attachmentInfo.Size;
                        existingAttachment.update(context, existingAttachment.toContentValues());
                    }
                } else {
                    // New attachments reported with size zero or less are skipped entirely.
                    if (attachmentInfo.Size > 0) {
                        EmailContent.Attachment att = new EmailContent.Attachment();
                        att.mAccountKey = message.mAccountKey;
                        // isFileAttachment needs a non-null AttachmentType.
                        if (!attachmentInfo.isFileAttachment()) {
                            // Not a file attachment, no mime type
                            att.mMimeType = null;
                        } else if (attachmentInfo.ContentType != null) {
                            att.mMimeType = attachmentInfo.ContentType;
                        } else {
                            // A missing content type is guessed from the file name, for example
                            // "a.pdf" gives "application/pdf".
                            att.mMimeType = getMimeTypeFromFileName(attachmentInfo.Name);
                        }
                        att.mFileName = attachmentInfo.Name;
                        att.mSize = attachmentInfo.Size;
                        att.mLocation = attachmentInfo.Id;
                        if (attachmentInfo.IsInline || !TextUtils.isEmpty(attachmentInfo.ContentId)) {
                            // inline attachment referenced by its content id
                            att.mContentId = attachmentInfo.ContentId;
                        }
                        // Only attachments of a stored message are saved now, and those of a new
                        // message travel on mAttachments.
                        if (message.mId != -1) {
                            att.mMessageKey = message.mId;
                            att.save(context);
                        }
                        attachments.add(att);
                    }
                }
            }

            // delete old attachments
            if (attachmentMap.size() > 0) {
                // The entries left in the map are stored rows that the server no longer lists, and
                // they are deleted by location with one placeholder per id.
                String placeHolders = EmailProvider.makePlaceholders(attachmentMap.size());
                String[] attIds = attachmentMap.keySet().toArray(new String[attachmentMap.size()]);
                context.getContentResolver().delete(EmailContent.Attachment.CONTENT_URI,
                    "location IN (" + placeHolders + ")", attIds);
            }
            message.mAttachments = attachments;
            message.mFlagAttachment = true;
        } else {
            if (message.mId != -1) {
                context.getContentResolver().delete(EmailContent.Attachment.CONTENT_URI,
                    "messageKey=?", new String[]{String.valueOf(message.mId)});
                message.mFlagAttachment = false;
            }
        }
    }

    /**
     * Returns null, not an empty list, for a null or empty array, and creates one entry per
     * address with its personal name and address.
     */
    public static List<SingleEmailData> emailsFromAddresses(Address[] from) {
        if (from == null || from.length == 0) {
            return null;
        }
        List<SingleEmailData> emails = new ArrayList<>();
        for (Address address : from) {
            SingleEmailData singleEmailData = new SingleEmailData();
            singleEmailData.EmailAddress = new EmailData(address.getPersonal(), address.getAddress());
            emails.add(singleEmailData);
        }
        return emails;
    }

    /**
     * Uses only the first address of the array.
     */
    public static SingleEmailData emailFromAddresses(Address[] from) {
        if (from == null || from.length == 0) {
            return null;
        }
        SingleEmailData singleEmailData = new SingleEmailData();
        singleEmailData.EmailAddress =
            new EmailData(from[0].getPersonal(), from[0].getAddress());
        return singleEmailData;
    }

    /**
     * Maps the URL-safe Base64 characters back to the standard ones, so "AB_c-d" becomes "AB+c/d".
     * An empty or null id gives null.
     */
    public static String getEwsIdFromId(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        return id.replace("_", "+").replace("-", "/");
    }

    private String buildEmailString(SingleEmailData singleEmailData) {
        if (singleEmailData == null) {
            return null;
        }
        if (singleEmailData.EmailAddress == null) {
            return null;
        }
        EmailData data = singleEmailData.EmailAddress;
        String text = "";
        if (TextUtils.isEmpty(data.Name)) {
            text += "<" + data.Address + ">";
        } else {
            text += "\"" + data.Name + "\" <" + data.Address + ">";
        }
        return text;
    }

    /**
     * Joins the non-empty entries with commas and trims the trailing comma, so an empty list or a
     * list of only null entries gives "".
     */
    private String buildEmailString(List<SingleEmailData> singleEmailDatas) {
        if (singleEmailDatas == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (SingleEmailData singleEmailData : singleEmailDatas) {
            String text = buildEmailString(singleEmailData);
            if (!TextUtils.isEmpty(text)) {
                sb.append(text);
                sb.append(",");
            }
        }
        sb.setLength(Math.max(sb.length() - 1, 0));
        return sb.toString();
    }

    /**
     * The extension is lower-cased, so "Report.PDF" is looked up as "pdf". An unknown extension
     * such as "x.foo" gives "application/foo". No dot, a leading dot as in ".rc", or a trailing
     * dot gives "application/octet-stream". A null name throws.
     */
    String getMimeTypeFromFileName(String name) {
        // We're looking for the extension here
        String extension;
        int dotPos = name.lastIndexOf('.');
        if (0 < dotPos && dotPos < name.length() - 1) {
            extension = name.substring(dotPos + 1).toLowerCase();
        }
        else {
            extension = null;
        }
        String mimeType;
        if (extension == null) {
            mimeType = "application/octet-stream";
        }
        else {
            // We have an extension, now see if we can find a mapping to a mime type
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimeType == null) {
                mimeType = "application/" + extension;
            }
        }
        return mimeType;
    }

    /**
     * One page of messages: nextLink fetches the following page and deltaLink is kept for later
     * incremental sync.
     */
    public static class MessagesResponse {
        @SerializedName("@odata.nextLink")
        public String nextLink;
        public List<Office365Message> value;
        @SerializedName("@odata.deltaLink")
        public String deltaLink;
    }

    public static class FlagData {
        public String FlagStatus;
    }

    public static class EmailData {
        public String Name;
        public String Address;
        public EmailData() {
        }
        public EmailData(String name, String address) {
            Name = name;
            Address = address;
        }
    }

    public static class SingleEmailData {
        public EmailData EmailAddress;
    }

    public static class SingleValueExtendedProperty {
    }

    public static SingleValueExtendedProperty forSmartSend(String email) {
        SingleValueExtendedProperty property = new SingleValueExtendedProperty();
        return property;
    }

    public static class AttachmentInfo {
        public String Id;
        public String ContentId;
        public String Name;
        @SerializedName("@odata.type")
        public String AttachmentType;
        public int Size;
        public String ContentType;
        public boolean IsInline;
        public boolean isFileAttachment() {
            return AttachmentType.contains("FileAttachment");
        }
    }

    public static class AttachmentsResponse {
        public List<AttachmentInfo> value;
    }

    public static class BodyData {
        public String ContentType;
        public String Content;
    }

    public static class Draft {
        public Draft(Office365Message message) {
        }
    }

    public static class MoveMessage {
        public String DestinationId;
    }
}
