package com.calvovik.android.data.security;

import java.io.IOException;

/**
 * Any error loading a database decryption key.
 */
public class RIQDatabaseKeyException extends IOException {

    RIQDatabaseKeyException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
