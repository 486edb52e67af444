/*
 * Wraps an HttpURLConnection after its request has been sent. The constructor reads the response
 * code once, the status tests classify it, getInputStream opens the body lazily, and close
 * releases both the stream and the connection. Callers read the status, read the body through
 * getInputStream, then call close.
 */
package com.android.exchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * The reply to one Exchange request: its HTTP status and body. A reply that is not 2xx gives its
 * error body from getInputStream.
 */
public class EasResponse {
    public static final int HTTP_NEED_PROVISIONING = 449;

    private final HttpURLConnection mConnection;
    private final int mStatus;
    private InputStream mInputStream;
    private boolean mClosed;

    public EasResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        // getResponseCode() waits for the reply, so constructing this can block, and it throws
        // IOException on a network failure.
        mStatus = connection.getResponseCode();
    }

    public int getStatus() {
        return mStatus;
    }

    public boolean isAuthError() {
        return mStatus == HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /** 449, or 403 on an EAS command: the server wants the device provisioned first. */
    public boolean isProvisionError(boolean eas) {
        return mStatus == HTTP_NEED_PROVISIONING
                || (eas && mStatus == HttpURLConnection.HTTP_FORBIDDEN);
    }

    public String getHeader(String name) {
        return mConnection.getHeaderField(name);
    }

    /** The body; an empty stream when the server sent none. */
    public InputStream getInputStream() throws IOException {
        if (mInputStream == null) {
            // A status below 400 reads the normal stream and 400 or above reads the error stream,
            // which HttpURLConnection returns as null when there is no body.
            InputStream is = mStatus < 400 ? mConnection.getInputStream()
                    : mConnection.getErrorStream();
            // The stream is cached, so repeated calls return the same one and close() can shut it.
            mInputStream = is != null ? is : new ByteArrayInputStream(new byte[0]);
        }
        return mInputStream;
    }

    public void close() {
        // A second close() returns at once, so the connection is disconnected only once.
        if (mClosed) {
            return;
        }
        mClosed = true;
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
        mConnection.disconnect();
    }
}
