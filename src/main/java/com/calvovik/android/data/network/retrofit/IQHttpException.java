/*
 * Carries one of the negative category codes plus either a parsed Error or a message and cause. It
 * extends IOException so it can be thrown from converters and propagate through Retrofit as a call
 * failure.
 */
package com.calvovik.android.data.network.retrofit;

import java.io.IOException;

/**
 * Signals that an HTTP request resulted in an {Error}.
 */
public class IQHttpException extends IOException {

    public static final int ERROR_UNAUTHENTICATED_CODE = -200;
    public static final int ERROR_CLIENT_CODE = -300;
    public static final int ERROR_SERVER_CODE = -400;
    public static final int ERROR_NETWORK_CODE = -500;
    public static final int ERROR_OTHER_CODE = -600;
    public static final int ERROR_NO_NETWORK_CODE = -100;

    private int mExceptionType;
    private Error mError;

    /**
     * Carries an Error with no message or cause, so getMessage() returns null.
     */
    IQHttpException(int exceptionType, Error error) {
        mExceptionType = exceptionType;
        mError = error;
    }

    /**
     * getError() returns null for exceptions built this way.
     */
    IQHttpException(int exceptionType, String message, Throwable cause) {
        super(message, cause);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }

    public Error getError() {
        return mError;
    }
}
