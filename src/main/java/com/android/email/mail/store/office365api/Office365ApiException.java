/*
 * IOException subtype that records the URL, HTTP status, status text and optional error body of a
 * failed request. getMessage joins them into one line, and callers branch on the status through
 * getResponseCode.
 */
package com.android.email.mail.store.office365api;

import android.text.TextUtils;

import java.io.IOException;

public class Office365ApiException extends IOException {

    private final int mResponseCode;
    private final String mResponseMessage;

    private final String mUrl;
    private final String mErrorMessage;

    Office365ApiException(final String url, final int responseCode, final String responseMessage,
                final String errorMessage) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
        mUrl = url;
        mErrorMessage = errorMessage;
    }

    /**
     * Gives "url: code - message" and adds ": error" only when the error text is non-empty, e.g.
     * ".../events/x: 404 - Not Found" when there is no body.
     */
    @Override
    public String getMessage() {
        return
                mUrl + ": " + mResponseCode + " - " + mResponseMessage +
                (TextUtils.isEmpty(mErrorMessage) ? "" : ": " + mErrorMessage)
        ;
            }

    public int getResponseCode() {
        return mResponseCode;
    }
}
