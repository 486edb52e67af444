/*
 * Sends a stored email through the Office 365 REST API. sendMessage loads the message, its body
 * and attachments from the email provider, adds smart-send tracking info when it is enabled, gets
 * an access token and hands everything to doSendMessage. That method first tries to update and
 * send an existing server draft. If there is no server draft, or the server no longer has it, it
 * posts a new message to sendmail, or to the reply endpoint when the message is a reply whose
 * original can be found. buildMessage turns the provider message into the Office365Message that
 * both paths use.
 */
package com.android.email.mail.transport;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.email.mail.Sender;
import com.android.email.mail.internet.AuthenticationCache;
import com.android.email.mail.internet.EmailJSONParseUtil;
import com.android.email.mail.store.Office365Store;
import com.android.email.mail.store.office365api.Office365ApiException;
import com.android.email.mail.store.office365api.Office365Message;
import com.android.email.mail.store.office365api.Office365Message.BodyData;
import com.android.email.mail.store.office365api.Office365Utils;
import com.android.emailcommon.mail.Address;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent.Attachment;
import com.android.emailcommon.provider.EmailContent.Body;
import com.android.emailcommon.provider.EmailContent.Message;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.utils.RIQSmartSendProvider;
import com.calvovik.android.utils.SmartSendData;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * The account, context and store are set once at construction and read by every send.
 */
public class RIQOfficeSender extends Sender {

    /** The REST API base; a run may point it at a stand-in on this machine. */
    public static String API_BASE_URL = "https://outlook.office.com/api/beta";

    private Account mAccount;
    private Context mContext;
    /**
     * Its API updates and sends drafts and maps MIME Message-IDs to server message ids.
     */
    private Office365Store mStore;

    /**
     * Delegates to the constructor, so every call builds a new sender and store.
     */
    public static RIQOfficeSender newInstance(Account account, Context context)
            throws MessagingException {
        return new RIQOfficeSender(account, context);
    }

    public RIQOfficeSender(Account account, Context context) throws MessagingException {
        mAccount = account;
        mContext = context;
        // The cast requires newInstance to return an Office365Store; any other Store type throws
        // ClassCastException here.
        mStore = (Office365Store) Office365Store.newInstance(account, context);
    }

    /**
     * Nothing is held open between sends, because doSendMessage opens its own HttpURLConnection
     * and disconnects it in its finally block.
     */
    @Override
    public void open() throws MessagingException {
    }

    @Override
    public void sendMessage(long messageId) throws MessagingException {
        // look up specified message
        Message message = Message.restoreMessageWithId(mContext, messageId);
        // An unknown id fails before any smart-send or network work is done.
        if (message == null) {
            throw new MessagingException("Trying to send non-existent message id="
                    + Long.toString(messageId));
        }

        // Figure out details about smart send for this message
        SmartSendData data = RIQSmartSendProvider.getInstance().prepareSmartSendData(mContext, message);
        // The smart-send info travels with the message; the post-send handling, which records the
        // message as sent, runs only once the send below succeeded.
        if (data.mIsEmailTrackingEnabled && data.mMessagePixelKey != null) {
            // This runs before the message is built, so anything it records on the message object
            // is in place when buildMessage reads mEwsSmartSendInfo.
            RIQSmartSendProvider.getInstance().setEwsSmartSendInfo(mContext, message, data.mMessagePixelKey, mAccount.getEmailAddress());
        }

        // The body may be null; buildMessage then sends a one-space HTML body.
        Body body = Body.restoreBodyWithMessageId(mContext, messageId);
        Attachment[] attachments = Attachment.restoreAttachmentsWithMessageId(mContext, messageId);

        String authHeader = null;
        // A token failure is reported to CrashLogger and wrapped, so nothing is sent and the
        // post-send step is skipped.
        try {
            authHeader = getOAuthToken();
        } catch (IOException e) {
            CrashLogger.reportException(e);
            throw new MessagingException("OAuth token failure", e);
        }

        try {
            doSendMessage(message, body, attachments, authHeader);
        } catch (IOException e) {
            // IOExceptions from the send are wrapped with code 1 and are not reported to
            // CrashLogger. MessagingException and AuthenticationFailedException pass through
            // unchanged.
            throw new MessagingException(1, "Send error", e);
        }
        // This is reached only when doSendMessage returned without throwing, so only sent messages
        // get post-send handling.
        RIQSmartSendProvider.getInstance().handlePostSmartSend(mContext, message, data, mAccount.getEmailAddress(), null, null);
    }

    @Override
    public void close() {
    }

    private String getOAuthToken() throws MessagingException, IOException {
        String access_token = AuthenticationCache.getInstance().retrieveAccessToken(
                mContext, mAccount);

        Uri.encode(access_token);
        // The percent-encoded token becomes the Bearer value in doSendMessage.
        access_token = Uri.encode(access_token);

        return access_token;
    }

    private void doSendMessage(Message message, Body body,
            Attachment[] attachments, String authHeader)
            throws IOException, MessagingException {
        // isDraft is false, so a ConversationId can be set and IsDraft is sent as false on both
        // paths.
        Office365Message emessage = buildMessage(message, body, false);
        HttpURLConnection uc = null;
        OutputStream os = null;

        // Message already exists on the server: try sending it as a draft
        if (!TextUtils.isEmpty(message.mServerId) && doSendDraftMessage(message.mServerId, emessage, attachments)) {
            // doSendDraftMessage returns false only on a 404, so the code falls through to a fresh
            // send only when the draft is gone.
            return;
        }
        try {
            String sendUrl = API_BASE_URL + "/me/sendmail";
            // Flag bit 1 marks a reply
            boolean isReply = (message.mFlags & 1) == 1;
            // Only the lowest flag bit counts. For example, mFlags 5 (binary 101) gives 5 & 1 = 1,
            // a reply, while mFlags 4 gives 0, not a reply.
            if (isReply && !TextUtils.isEmpty(message.mInReplyTo)) {
                // If the original message can't be mapped to a server id, sendUrl stays at
                // sendmail and the message is sent as a new one.
                String inReplyId = mStore.getApi().getMessageIdFromMimeMessageId(message.mInReplyTo);
                if (!TextUtils.isEmpty(inReplyId)) {
                    // The id is encoded so it stays a single path segment in the reply URL.
                    sendUrl = String.format("%s/me/messages/%s/reply", API_BASE_URL, Uri.encode(inReplyId));
                }
            }
            URL url = new URL(sendUrl);
            uc = (HttpURLConnection) url.openConnection();
            uc.addRequestProperty("Authorization", "Bearer " + authHeader);
            uc.addRequestProperty("Content-Type", "application/json");
            uc.setRequestMethod("POST");

            // Default timeout of 30 seconds
            uc.setConnectTimeout(30000);
            // Connect and read each time out after 30000 ms, and a timeout reaches sendMessage as
            // an IOException.
            uc.setReadTimeout(30000);

            // Output must be enabled for the POST body. With chunked streaming (chunk length 0
            // means the default size), the body is sent without a known length instead of first
            // being buffered in full.
            uc.setDoOutput(true);

            // Set chunked streaming mode.
            uc.setChunkedStreamingMode(0);

            // connect and write contents
            os = new BufferedOutputStream(uc.getOutputStream());
            // Writes the JSON message together with the attachment data to the request stream.
            Office365Utils.writeMessageToStream(mContext, os, emessage, attachments);
            os.flush();
            // the request body is complete before the response is read
            os.close();
            // Clearing os stops the finally block from closing the stream a second time.
            os = null;

            int responseCode = uc.getResponseCode();
            // 202 Accepted counts as success. For example, a 400 with status "Bad Request" becomes
            // a MessagingException with code 0 and text "400 Bad Request".
            if (responseCode != 202) {
                String responseStatus = uc.getResponseMessage();

                // Consolidate authentication failure results
                if (responseCode == 401) {
                    // A 401 is raised as AuthenticationFailedException, so callers can tell a
                    // rejected token from other send errors.
                    throw new AuthenticationFailedException(responseStatus);
                } else {
                    throw new MessagingException(0, responseCode + " " + responseStatus);
                }
            }
        } finally {
            // os is still set only if an exception happened before the stream was closed above.
            if (os != null) {
                os.close();
            }
            if (uc != null) {
                uc.disconnect();
            }
        }
    }

    /**
     * Try to send a draft message, return success/failure
     * @param serverId Server ID
     * @param office365Message Office 365 API message object
     * @param attachments Attachments
     * @return true on success
     */
    private boolean doSendDraftMessage(String serverId, Office365Message office365Message, Attachment[] attachments)
            throws IOException, MessagingException {
        try {
            // The draft is first updated with the current local content, so the sent draft matches
            // the provider copy.
            mStore.getApi().modifyDraft(office365Message, serverId, attachments);
            mStore.getApi().sendDraft(serverId);
            return true;
        } catch (Office365ApiException e) {
            // If the draft can't be found, send a new message
            // Anything else is a real error, and propagate it up
            if (e.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                throw e;
            }
            return false;
        }
    }

    /**
     * Build an Office365 API message object with the message information
     * @param message EmailProvider Message
     * @param body Message body, may be null
     * @param isDraft Set 'IsDraft' flag
     * @return Office365Message object with all relevant information
     */
    private static Office365Message buildMessage(Message message, Body body,
                                                 boolean isDraft) {
        Office365Message office365Message = new Office365Message();
        office365Message.Subject = message.mSubject;
        office365Message.BodyPreview = message.mSnippet;
        // HTML content takes precedence over text, and a null body skips both branches.
        if (body != null && !TextUtils.isEmpty(body.mHtmlContent)) {
            BodyData bodyData = new BodyData();
            office365Message.Body = bodyData;
            bodyData.ContentType = "HTML";
            bodyData.Content = body.mHtmlContent;
        } else if (body != null && !TextUtils.isEmpty(body.mTextContent)) {
            BodyData bodyData = new BodyData();
            office365Message.Body = bodyData;
            bodyData.ContentType = "Text";
            bodyData.Content = body.mTextContent;
        } else {
            // With no content at all, a single-space HTML body is sent.
            BodyData bodyData = new BodyData();
            office365Message.Body = bodyData;
            bodyData.ContentType = "HTML";
            bodyData.Content = " ";
        }

        // Empty To, Cc and Bcc strings leave those recipient fields unset.
        if (!TextUtils.isEmpty(message.mTo)) {
            office365Message.ToRecipients = Office365Message.emailsFromAddresses(Address.parse(message.mTo));
        }

        if (!TextUtils.isEmpty(message.mCc)) {
            office365Message.CcRecipients = Office365Message.emailsFromAddresses(Address.parse(message.mCc));
        }

        if (!TextUtils.isEmpty(message.mBcc)) {
            office365Message.BccRecipients = Office365Message.emailsFromAddresses(Address.parse(message.mBcc));
        }

        if (!TextUtils.isEmpty(message.mFrom)) {
            // From goes through emailFromAddresses and becomes a single sender value, not a list.
            office365Message.From = Office365Message.emailFromAddresses(Address.parse(message.mFrom));
        }
        if (!isDraft && !TextUtils.isEmpty(message.mThreadId)) {
            // A thread id equal to the message's own id is not sent. For example, mId 42 with
            // mThreadId "42" leaves ConversationId unset, while "17" sets it.
            if (!message.mThreadId.equals(String.valueOf(message.mId))) {
                office365Message.ConversationId = message.mThreadId;
            }
        }
        office365Message.IsDraft = isDraft;
        // Sent messages are always marked read.
        office365Message.IsRead = true;
        if (message.mEwsSmartSendInfo != null) {
            // When smart-send info is present, it is serialized to JSON and sent as the only
            // single-value extended property.
            office365Message.SingleValueExtendedProperties = new ArrayList<>();
            Office365Message.SingleValueExtendedProperty smartSendProperty = Office365Message.forSmartSend(
                    EmailJSONParseUtil.toJson(message.mEwsSmartSendInfo));
            office365Message.SingleValueExtendedProperties.add(smartSendProperty);
        }
        return office365Message;
    }
}
