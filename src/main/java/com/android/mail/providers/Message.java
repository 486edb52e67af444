package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/** A message of a conversation: one row of UIProvider.MESSAGE_PROJECTION. */
public class Message implements Parcelable {
    /** Matches the angle brackets around a Message-ID ("&lt;id@host&gt;" → "id@host"). */
    public static final Pattern REMOVE_OPTIONAL_BRACKETS = Pattern.compile("^<?([^>]+)>?$");

    public long id;
    public String serverId;
    public Uri uri;
    public Uri conversationUri;
    public String subject;
    public String snippet;
    private String from;
    private String to;
    private String cc;
    private String bcc;
    private String replyTo;
    public long dateReceivedMs;
    public String bodyHtml;
    public String bodyText;
    public boolean hasAttachments;
    public Uri attachmentListUri;
    public long messageFlags;
    public boolean read;
    public boolean seen;
    public boolean starred;
    public Uri accountUri;
    public Uri eventIntentUri;
    public String meetingInfo;
    public int draftType;
    public String threadId;
    public String messageId;
    public String ewsMessageId;
    public String attachmentsJson;
    public int sendingState;
    public String spamWarningString;
    public boolean alwaysShowImages;
    private List<Attachment> mAttachments;

    public Message() {
    }

    public Message(Cursor c) {
        id = c.getLong(UIProvider.MESSAGE_ID_COLUMN);
        serverId = c.getString(UIProvider.MESSAGE_SERVER_ID_COLUMN);
        uri = Rows.uri(c, UIProvider.MESSAGE_URI_COLUMN);
        conversationUri = Rows.uri(c, UIProvider.MESSAGE_CONVERSATION_URI_COLUMN);
        subject = c.getString(UIProvider.MESSAGE_SUBJECT_COLUMN);
        snippet = c.getString(UIProvider.MESSAGE_SNIPPET_COLUMN);
        from = c.getString(UIProvider.MESSAGE_FROM_COLUMN);
        to = c.getString(UIProvider.MESSAGE_TO_COLUMN);
        cc = c.getString(UIProvider.MESSAGE_CC_COLUMN);
        bcc = c.getString(UIProvider.MESSAGE_BCC_COLUMN);
        replyTo = c.getString(UIProvider.MESSAGE_REPLY_TO_COLUMN);
        dateReceivedMs = c.getLong(UIProvider.MESSAGE_DATE_RECEIVED_MS_COLUMN);
        bodyHtml = c.getString(UIProvider.MESSAGE_BODY_HTML_COLUMN);
        bodyText = c.getString(UIProvider.MESSAGE_BODY_TEXT_COLUMN);
        hasAttachments = Rows.bool(c, UIProvider.MESSAGE_HAS_ATTACHMENTS_COLUMN);
        attachmentListUri = Rows.uri(c, UIProvider.MESSAGE_ATTACHMENT_LIST_URI_COLUMN);
        messageFlags = c.getLong(UIProvider.MESSAGE_FLAGS_COLUMN);
        read = Rows.bool(c, UIProvider.MESSAGE_READ_COLUMN);
        seen = Rows.bool(c, UIProvider.MESSAGE_SEEN_COLUMN);
        starred = Rows.bool(c, UIProvider.MESSAGE_STARRED_COLUMN);
        accountUri = Rows.uri(c, UIProvider.MESSAGE_ACCOUNT_URI_COLUMN);
        eventIntentUri = Rows.uri(c, UIProvider.MESSAGE_EVENT_INTENT_COLUMN);
        meetingInfo = c.getString(UIProvider.MESSAGE_MEETING_INFO_COLUMN);
        draftType = c.getInt(UIProvider.MESSAGE_DRAFT_TYPE_COLUMN);
        threadId = c.getString(UIProvider.MESSAGE_THREAD_ID_COLUMN);
        messageId = c.getString(UIProvider.MESSAGE_MIME_ID_COLUMN);
        ewsMessageId = c.getString(UIProvider.MESSAGE_EWS_ID_COLUMN);
        attachmentsJson = c.getString(UIProvider.MESSAGE_ATTACHMENTS_COLUMN);
        sendingState = c.getInt(UIProvider.MESSAGE_SENDING_STATE_COLUMN);
        spamWarningString = c.getString(UIProvider.MESSAGE_SPAM_WARNING_STRING_COLUMN);
        alwaysShowImages = Rows.bool(c, UIProvider.MESSAGE_ALWAYS_SHOW_IMAGES_COLUMN);
    }

    public long getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public String[] getFromAddresses() {
        return addresses(from);
    }

    public String[] getToAddresses() {
        return addresses(to);
    }

    public String[] getCcAddresses() {
        return addresses(cc);
    }

    public String[] getBccAddresses() {
        return addresses(bcc);
    }

    public String[] getReplyToAddresses() {
        return addresses(replyTo);
    }

    /** The entries of an address list, each as written ("Name &lt;a@b&gt;"). */
    private static String[] addresses(String list) {
        Address[] parsed = Address.parse(list);
        String[] result = new String[parsed.length];
        for (int i = 0; i < parsed.length; i++) {
            result[i] = parsed[i].toString();
        }
        return result;
    }

    /** Whether the message carries a meeting invite. */
    public boolean isFlaggedCalendarInvite() {
        return (messageFlags & UIProvider.MessageFlags.CALENDAR_INVITE) != 0;
    }

    /** The attachments of the attachments column, read once. */
    public synchronized List<Attachment> getAttachments() {
        if (mAttachments == null) {
            List<Attachment> list = new ArrayList<>();
            if (!TextUtils.isEmpty(attachmentsJson)) {
                try {
                    JSONArray array = new JSONArray(attachmentsJson);
                    for (int i = 0; i < array.length(); i++) {
                        list.add(new Attachment(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    list.clear();
                }
            }
            mAttachments = Collections.unmodifiableList(list);
        }
        return mAttachments;
    }

    /** The message as a row of MESSAGE_PROJECTION (what it parcels as). */
    private Object[] toRow() {
        return new Object[]{id, serverId, str(uri), str(conversationUri), subject, snippet, from, to,
                cc, bcc, replyTo, dateReceivedMs, bodyHtml, bodyText, hasAttachments ? 1 : 0,
                str(attachmentListUri), messageFlags, read ? 1 : 0, seen ? 1 : 0, starred ? 1 : 0,
                str(accountUri), str(eventIntentUri), meetingInfo, draftType, threadId, messageId,
                ewsMessageId, attachmentsJson, sendingState, spamWarningString, alwaysShowImages ? 1 : 0};
    }

    private static String str(Uri uri) {
        return uri == null ? null : uri.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Rows.write(dest, toRow());
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(Rows.readParcel(in, UIProvider.MESSAGE_PROJECTION));
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        return o instanceof Message && id == ((Message) o).id
                && (uri == null ? ((Message) o).uri == null : uri.equals(((Message) o).uri));
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }
}
