/*
 * Wraps a caller's stream as a one-shot request body. writeTo copies it in 4 KB chunks and stops
 * after the declared length, or at end of stream when the length is negative.
 */
package com.android.emailcommon.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A request body read once from a stream; length < 0 reads the stream to its end. */
public class InputStreamEntity implements HttpEntity {
    private final InputStream mContent;
    private final long mLength;

    public InputStreamEntity(InputStream instream, long length) {
        if (instream == null) {
            throw new IllegalArgumentException("Source input stream may not be null");
        }
        mContent = instream;
        mLength = length;
    }

    @Override
    public long getContentLength() {
        return mLength;
    }

    @Override
    public InputStream getContent() {
        return mContent;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        byte[] buffer = new byte[4096];
        long remaining = mLength;
        int l;
        // Worked example: length 10000 reads 4096, then 4096, then min(4096, 1808) = 1808, and
        // stops when remaining hits 0. A negative length keeps remaining negative, so full buffers
        // are read until read returns -1. A stream that ends early also ends the loop. A length of
        // 0 writes nothing.
        while ((remaining < 0 || remaining > 0)
                && (l = mContent.read(buffer, 0, remaining < 0 ? buffer.length : (int) Math.min(buffer.length, remaining))) != -1) {
            outstream.write(buffer, 0, l);
            if (remaining > 0) {
                remaining -= l;
            }
        }
        outstream.flush();
    }

    @Override
    public boolean isRepeatable() {
        // The stream is used up by writeTo and never reset, so a second write would find nothing.
        return false;
    }
}
