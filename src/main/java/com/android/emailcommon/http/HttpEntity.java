/*
 * Defines a request body by four things: its length, a readable stream, a way to write its bytes
 * to an output stream, and whether it can be used more than once.
 */
package com.android.emailcommon.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The body of an HTTP request the Exchange operations send. */
public interface HttpEntity {
    /** The length in bytes, or a negative number when unknown. */
    long getContentLength();

    InputStream getContent() throws IOException;

    void writeTo(OutputStream outstream) throws IOException;

    boolean isRepeatable();
}
