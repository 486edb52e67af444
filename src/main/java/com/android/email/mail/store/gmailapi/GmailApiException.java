package com.android.email.mail.store.gmailapi;

import android.text.TextUtils;

import java.io.IOException;

/**
 * Custom exception class for representing errors from the Gmail API
 */
public class GmailApiException extends IOException {
    /**
     * Contains the HTTP response code for the given API request
     */
    final int mResponseCode;
    /**
     * Contains the HTTP response message for the given API request
     */
    final String mResponseMessage;
    /**
     * Contains the URL which resulted in an error
     */
    final String mUrl;
    /**
     * Some error messages might include more details about the error. If it is present,
     * we include that extra, more detailed information in the exception message.
     */
    final String mErrorMessage;

    /**
     * Puts the URL, status and optional detail into one message. The detail part is left out when
     * it is null or empty.
     */
    @Override
    public String getMessage() {
        // "<url>: 400 - Bad request: Invalid query"
        return mUrl + ": " + mResponseCode + " - "
                + mResponseMessage
                + (TextUtils.isEmpty(mErrorMessage) ? "" : (": " + mErrorMessage));
    }

    /**
     * The URL is included in the message text, so any query parameters it carries appear in logs.
     */
    public GmailApiException(final String url, final int responseCode,
            final String responseMessage, final String errorMessage) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
        mUrl = url;
        mErrorMessage = errorMessage;
    }

    public int getResponseCode() {
        return mResponseCode;
    }
}
