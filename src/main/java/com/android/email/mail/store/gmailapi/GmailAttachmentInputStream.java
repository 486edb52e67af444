package com.android.email.mail.store.gmailapi;

import android.util.Log;

import com.android.emailcommon.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * A GmailAttachmentInputStream extracts the attachment data from the way Gmail returns it.
 *
 * The wrapped stream is skipped up to the first colon (":"), which must be followed by a space
 * and a double quote ("""). The characters after that quote are returned as the data, up to the
 * next double quote, which ends the stream.
 */
public class GmailAttachmentInputStream extends InputStream {

    /**
     * Contains the InputStream to wrap.
     */
    public InputStreamReader mIn;

    /**
     * Contains the content of the current attachment.
     */
    public String content = "";

    /**
     * Is {@code TRUE} in the middle of reading data, {@code FALSE} otherwise.
     */
    public boolean mInData = false;

    /**
     * Is {@code TRUE} when the final double quote ends the data, {@code FALSE} otherwise.
     */
    public boolean mFinishedData = false;

    /**
     * Constructor.
     *
     * @param in - the original Inputstream
     */
    public GmailAttachmentInputStream(InputStream in) {
        // The UTF-8 charset is always available, so in practice the catch is never reached. If it
        // were, mIn would be null and read would throw a NullPointerException.
        try {
            mIn = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Logging.LOG_TAG, "Error creating InputStreamReader", e);
        }
    }

    /**
     * On the first call it skips to the first colon and requires a space and a quote after it. For
     * example, for {"data": "abc"} the reads return 'a', 'b', 'c' and then -1. Escaped quotes
     * inside the data are not handled, and the first quote ends it.
     */
    @Override
    public int read()
            throws IOException {
        if (mFinishedData) {
            return -1;
        }
        if (!mInData) {
            // A read of -1 is cast to the char 0xFFFF, so the loop still checks for -1 before
            // reading again.
            int ich = mIn.read();
            while (((char) ich) != ':') {
                if (ich == -1) {
                    throw new IOException("Malformed input, expected colon: " + content);
                }
                ich = mIn.read();
            }
            char expect;
            // A -1 here, at end of input, also fails the check and is reported as malformed input.
            expect = ((char) mIn.read());
            // Expect space to follow the colon.
            if (expect != ' ') {
                throw new IOException("Malformed input, expected space: " + content);
            }
            expect = ((char) mIn.read());
            // Expect double-quote starting the attachment data to follow
            if (expect != '"') {
                throw new IOException("Malformed input, expected \": " + content);
            }
            mInData = true;
        }
        int ch = mIn.read();
        // Hitting end of input before the closing quote is treated as a normal end, not as an
        // error.
        if (ch == '"' || ch == -1) {
            // Got to the final double-quote or the end of the input
            mFinishedData = true;
            return -1;
        } else {
            return ch;
        }
    }

    @Override
    public int available()
            throws IOException {
        // Returns -1 when finished, which is outside the usual non-negative contract of available.
        if (mFinishedData) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public void close()
            throws IOException {
        mIn.close();
    }
}
