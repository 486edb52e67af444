/*
 * Sends a stored message through the Gmail API's resumable upload in two HTTP requests. The first
 * POST to sUploadUrl carries optional JSON metadata and opens a session whose upload URL comes
 * back in the Location header. The RFC 822 message is then streamed by chunked POST to that URL.
 * sendMessage loads the message, prepares smart-send data, fetches an OAuth token, runs both
 * requests, reads the new message id and threadId from the reply, and passes them with the
 * smart-send data to the post-send handler; open and close do nothing.
 */
package com.android.email.mail.transport;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.email.mail.Sender;
import com.android.email.mail.internet.AuthenticationCache;
import com.android.emailcommon.internet.Rfc822Output;
import com.android.emailcommon.mail.AuthenticationFailedException;
import com.android.emailcommon.mail.MessagingException;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.EmailContent;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.utils.RIQSmartSendProvider;
import com.calvovik.android.utils.SmartSendData;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RIQGmailSender extends Sender {
    /** Where an upload session is opened; a run may point it at a stand-in on this machine. */
    public static String sUploadUrl = "https://www.googleapis.com/upload/gmail/v1/users/me/messages/send?uploadType=resumable";

    private final Context mContext;
    private Account mAccount;

    /**
     * Builds a sender for the given account; the shown body never throws the declared
     * MessagingException.
     */
    public static Sender newInstance(Account account, Context context) throws MessagingException {
        final RIQGmailSender sender = new RIQGmailSender(context, account);
        return sender;
    }

    public RIQGmailSender(Context context, Account account) {
        mContext = context;
        mAccount = account;
    }

    @Override
    public void open() throws MessagingException {
    }

    @Override
    public void sendMessage(long messageId) throws MessagingException {
        HttpURLConnection uploadConnection = null;
        StopWatch timer = new StopWatch("gmail_send");
        timer.start();
        EmailContent.Message message = EmailContent.Message.restoreMessageWithId(mContext, messageId);
        if (message == null) {
            throw new MessagingException("Trying to send non-existent message id=" + Long.toString(messageId));
        }

        // Prepared before the token fetch and any network call, then passed unchanged to
        // handlePostSmartSend at the end.
        final SmartSendData smartSendData = RIQSmartSendProvider.getInstance().prepareSmartSendData(mContext, message);

        String oauthToken = null;
        // An IOException from token retrieval is reported to the crash logger and rethrown as
        // MessagingException.
        try {
            oauthToken = getOAuthToken();
        }
        catch (IOException e) {
            CrashLogger.reportException(e);
            throw new MessagingException("OAuth token failure", e);
        }

        try {
            URL gmailUploadUrl = new URL(sUploadUrl);
            HttpURLConnection connection = (HttpURLConnection) gmailUploadUrl.openConnection();
            // The token arrives already URL-encoded from getOAuthToken.
            connection.addRequestProperty("Authorization", "Bearer " + oauthToken);
            connection.addRequestProperty("Content-Type", "application/json");
            connection.addRequestProperty("X-Upload-Content-Type", "message/rfc822");

            connection.setRequestMethod("POST");
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);

            final OutputStream gmailUploadSessionOuputStream = new BufferedOutputStream(connection.getOutputStream());
            // The thread id is sent only when it is non-empty, differs from the local id and has
            // no hyphen; e.g. mId 42 with thread id "42" or "abc-1" gives an empty body, while
            // "18f3a" gives {"threadId":"18f3a"}.
            if (!TextUtils.isEmpty(message.mThreadId) && !(message.mThreadId.equals(String.valueOf(message.mId)) || message.mThreadId.contains("-"))) {
                gmailUploadSessionOuputStream.write("{\"threadId\":\"".getBytes());
                gmailUploadSessionOuputStream.write(message.mThreadId.getBytes());
                gmailUploadSessionOuputStream.write("\"}".getBytes());
            }

            // Closing the stream ends the request body; getResponseCode then completes the request
            // and waits for the reply.
            gmailUploadSessionOuputStream.flush();
            gmailUploadSessionOuputStream.close();

            int responseCode = connection.getResponseCode();

            // Both 401 and 403 become AuthenticationFailedException; any other non-200 status
            // becomes MessagingException with code 0 and text such as "500 Internal Server Error".
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final String responseMessage = connection.getResponseMessage();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new AuthenticationFailedException(responseMessage);
                }
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new AuthenticationFailedException(responseMessage);
                }
                else {
                    throw new MessagingException(0, responseCode + " " + responseMessage);
                }
            }

            // If the Location header is absent, new URL(null) throws MalformedURLException, which
            // the catch below turns into MessagingException.
            URL url = new URL(connection.getHeaderField("Location"));
            uploadConnection = (HttpURLConnection) url.openConnection();
            uploadConnection.addRequestProperty("Authorization", "Bearer " + oauthToken);
            uploadConnection.addRequestProperty("Content-Type", "message/rfc822");

            uploadConnection.setRequestMethod("POST");
            // Chunked mode with 0 uses the default chunk size, so the message body need not be
            // buffered to compute a Content-Length.
            uploadConnection.setChunkedStreamingMode(0);
            uploadConnection.setConnectTimeout(30000);
            uploadConnection.setReadTimeout(30000);
            uploadConnection.setDoOutput(true);

            final OutputStream uploadOutputStream = new BufferedOutputStream(uploadConnection.getOutputStream());
            Rfc822Output.writeTo(mContext, message, uploadOutputStream, false, true, null);
            uploadOutputStream.flush();
            uploadOutputStream.close();

            responseCode = uploadConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                final String uploadResponseMessage = uploadConnection.getResponseMessage();
                if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new AuthenticationFailedException(uploadResponseMessage);
                }
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new AuthenticationFailedException(uploadResponseMessage);
                }
                else {
                    throw new MessagingException(0, responseCode + " " + uploadResponseMessage);
                }
            }
        }
        catch (SocketTimeoutException e) {
            Log.e("RIQGmailSender", "Socket Timeout error", e);
            throw new MessagingException(1, "Socket timeout failure", e);
        }
        catch (MalformedURLException e) {
            Log.e("RIQGmailSender", "Malformed error", e);
            CrashLogger.reportException(e);
            throw new MessagingException("Malformed URL, connection can't be opened", e);
        }
        catch (IOException e) {
            Log.e("RIQGmailSender", "Send failure", e);
            throw new MessagingException(1, "Message send failure", e);
        }

        // The ids start as empty strings so handlePostSmartSend still receives non-null values
        // when reading or parsing fails.
        BufferedReader bufferedReader = null;
        String receivedGmailMessageId = "";
        String receivedGmailThreadId = "";
        String result = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(uploadConnection.getInputStream()), 1024);
            char[] buf = new char[1024];
            final StringBuilder builder = new StringBuilder();
            int read;
            while ((read = bufferedReader.read(buf)) != -1) {
                builder.append(buf, 0, read);
            }
            bufferedReader.close();
            result = builder.toString();
            result = result.trim();

            // The reply must be a JSON object with string fields "id" and "threadId"; a missing
            // field throws JSONException, and the timer is stopped and logged only when both are
            // read.
            JSONObject jObject = new JSONObject(result);
            receivedGmailMessageId = jObject.getString("id");
            receivedGmailThreadId = jObject.getString("threadId");
            timer.stop();
            TrackingClient.logTimeMeasurement(timer);
        }
        catch (IOException e) {
            Log.e("RIQGmailSender", "Input stream response exception", e);
            CrashLogger.reportException(e);
        }
        catch (JSONException e) {
            Log.e("RIQGmailSender", "JSON parse failure: " + result, e);
            CrashLogger.reportException(e);
        }
        finally {
            // Covers exceptions thrown before the close in the try block; closing an already
            // closed reader again is harmless.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                }
            }

            // uploadConnection is non-null here because every earlier failure path threw before
            // reaching this point.
            uploadConnection.disconnect();
        }

        RIQSmartSendProvider.getInstance().handlePostSmartSend(mContext, message, smartSendData, mAccount.getEmailAddress(), receivedGmailMessageId, receivedGmailThreadId);
    }

    @Override
    public void close() {
    }

    /**
     * Fetches the account's access token from the authentication cache and returns it URL-encoded
     * for the Bearer header.
     */
    private String getOAuthToken() throws MessagingException, IOException {
        //fetch oauth2 access token
        final String accessToken = AuthenticationCache.getInstance().retrieveAccessToken(mContext, mAccount);
        Uri.encode(accessToken);
        return Uri.encode(accessToken);
    }
}
