/*
 * Caps reads at mLength bytes of the wrapped stream, tracking bytes handed out in mCount. Every
 * read form stops with -1 once the cap is reached, even if more data follows in the underlying
 * stream.
 */
package com.android.email;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * An InputStream wrapper that only reads a fixed number of bytes
 */
public class FixedLengthInputStream extends InputStream {

    private final InputStream mIn;
    private final int mLength;
    private int mCount;

    public FixedLengthInputStream(InputStream in, int length) {
        super();
        mIn = in;
        mLength = length;
    }

    @Override
    public int available() throws IOException {
        // This is the bytes left under the cap, not what the wrapped stream can deliver without
        // blocking.
        return mLength - mCount;
    }

    @Override
    public int read() throws IOException {
        if (mCount < mLength) {
            // The byte is counted before the read, so the count also advances when the wrapped
            // stream returns -1.
            mCount++;
            return mIn.read();
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // The request is clamped to the remaining allowance. With mLength 10, mCount 8 and a
        // requested length of 5, at most 2 bytes are read.
        length = mLength - mCount < length ? mLength - mCount : length;
        if (mCount < mLength) {
            int read = mIn.read(buffer, offset, length);
            // End of the wrapped stream returns -1 and leaves mCount unchanged.
            if (read == -1) {
                return -1;
            }
            mCount += read;
            return read;
        } else {
            return -1;
        }
    }

    @Override
    public int read(byte buffer[]) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    public int getLength() {
        return mLength;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "FixedLengthInputStream(in=%s, length=%d)",
                mIn.toString(), mLength);
    }
}
