/*
 * Holds error details parsed from error bodies or built by the converters; toString gives e.g.
 * "StatusCode: '500 null', Message: 'x'" when errorCode is unset.
 */
package com.calvovik.android.data.network.retrofit;

public class Error {
    public String statusCode;
    public String errorCode;
    public String message;

    @Override public String toString() {
        return "StatusCode: " + "'" + statusCode + " " + errorCode + "'" + ", " + "Message: " + "'" + message + "'";
    }
}
