package com.android.email.mail.store.gmailapi;

import android.util.Log;

import com.android.email.mail.internet.EmailJSONParseUtil;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;

/**
 * Utility class facilitating common log message behavior.
 */
public class LogUtil {

    private static final String TAG = "GoogleAPILogUtil";

    /**
     * SOURCE retention, so the annotation is dropped at compile time and has no members.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogMessagePrefixGoogleApiType {
    }

    /**
     * Log the given HttpUrlConnection request/response data, prefixed with the given String.
     *
     * @param prefix The String indicating the type of event to log.
     * @param conn   The HttpUrlConnection object representing the network connection - we will log
     *               both request and response metadata such as the URL.
     * @param req    The request entity - if not null, we will log this request as well
     * @param res    The response entity - if not null, we will log this response as well
     * @param <REQ>  The type of the request POJO
     * @param <RES>  The type of the HTTP body response POJO
     */
    public static <REQ, RES> void logNetworkInfo(String prefix, HttpURLConnection conn,
            REQ req, RES res) {
        // The request line is logged even when the connection is null, so every call leaves a
        // record.
        if (conn != null) {
            Log.i(TAG, prefix + "Request: " + conn.getRequestMethod() + " "
                    + conn.getURL());
        } else {
            Log.i(TAG, prefix + "Request: HttpURLConnection is null");
        }

        // Log request data
        if (req != null) {
            // The whole request body is logged as JSON, including any message content it carries.
            Log.i(TAG, prefix + "Request Data: "
                    + EmailJSONParseUtil.toJson(req));
        }

        try {
            if (conn != null) {
                // getResponseCode may send the request or block until a response arrives, so this
                // should only be called after the exchange has finished.
                Log.i(TAG, prefix + "Response: " + conn.getResponseCode()
                        + " " + conn.getResponseMessage());
            }
        } catch (IOException e) {
            // The exception is added to the message by string concatenation, not passed as a
            // throwable, so no stack trace is logged.
            Log.e(TAG, prefix + "Failed to get response code or message" + e);
        }

        // Log response data
        if (res != null) {
            Log.i(TAG, prefix + "Response Data: "
                    + EmailJSONParseUtil.toJson(res));
        } else {
            Log.i(TAG, prefix + "No Response Data");
        }
    }
}
