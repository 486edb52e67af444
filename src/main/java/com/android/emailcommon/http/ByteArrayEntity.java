/*
 * Wraps a caller's byte array as a request body. The length is the array length, and the body can
 * be read or written any number of times.
 */
package com.android.emailcommon.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A request body held in memory. */
public class ByteArrayEntity implements HttpEntity {
    private final byte[] mContent;

    public ByteArrayEntity(byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("Source byte array may not be null");
        }
        // The array is kept as given, not copied, so later changes by the caller show up in the
        // body.
        mContent = content;
    }

    @Override
    public long getContentLength() {
        return mContent.length;
    }

    @Override
    public InputStream getContent() {
        // Each call makes a fresh stream over the same array, which is why isRepeatable can return
        // true.
        return new ByteArrayInputStream(mContent);
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        outstream.write(mContent);
        outstream.flush();
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }
}
