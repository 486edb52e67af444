/*
 * Thrown by the base client's interceptor when no network is available, before a request is sent.
 */
package com.calvovik.android.data.network.retrofit;

import java.io.IOException;

public class OfflineException extends IOException {
    OfflineException(String message) {
        super(message);
    }
}
