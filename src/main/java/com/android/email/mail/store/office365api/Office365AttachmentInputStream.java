/*
 * Pulls the string value of the "ContentBytes" key out of a JSON reader one character per read()
 * call, without building a parse tree. The first read() scans forward to that key, its colon and
 * its opening quote. Later calls return value characters until the closing quote, and from then on
 * -1 is returned. Every character taken from the reader is also kept in content, so parse errors
 * can show the input seen so far.
 */
package com.android.email.mail.store.office365api;

import android.util.Log;

import com.android.emailcommon.Logging;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Streams the characters of the "ContentBytes" value out of an attachment JSON response,
 * without parsing the whole document.
 */
public class Office365AttachmentInputStream extends InputStream {
    public InputStreamReader mIn;
    /**
     * mInData turns true once the value's opening quote is consumed; mFinishedData turns true at
     * the closing quote, or at once if the reader could not be created.
     */
    public boolean mInData = false;
    public boolean mFinishedData = false;
    StringBuilder content = new StringBuilder();

    public Office365AttachmentInputStream(final InputStream in) {
        try {
            mIn = new InputStreamReader(in, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(Logging.LOG_TAG, "Error creating input stream");
            mFinishedData = true;
        }
    }

    @Override
    public int read() throws IOException {
        if (mFinishedData) {
            return -1;
        }

        // Key skipping expects each non-matching member to be a quoted key followed by a quoted
        // value: after readTo eats the key's closing quote, the three consumeTo calls pass the
        // value's opening quote, its closing quote and the next key's opening quote.
        if (!mInData) {
            consumeTo('"');
            while(true) {
                final String key = readTo('"');
                if ("ContentBytes".equals(key)) {
                    break;
                }
                consumeTo('"');
                consumeTo('"');
                consumeTo('"');
            }
            // Only spaces may sit between the key and the colon; any other character is rejected
            // with the input read so far.
            while (true) {
                final char c = readChar();
                if (c == ':') {
                    break;
                }
                if (c != ' ') {
                    throw new IOException("Malformed input, expected : or SPACE but got " + c + "\n" +
                    "Content: " + content);
                }
            }
            readTo('"'); //consume first quote
            mInData = true;
        }

        //we are in data mode
        final char c = readChar();
        // The value ends at the next quote character, which is not returned.
        if (c == '"') {
            mFinishedData = true;
            return -1;
        }
        return c;
    }

    private void consumeTo(char c) throws IOException {
        while (true) {
            char read = readChar();
            if (read == c) {
                return;
            }
        }
    }

    private char readChar() throws IOException {
        final int c = mIn.read();
        if (c == -1) {
            throw new IOException("Malformed input, EOF" + "\n" + "Content: " + content);
        }
        content.append((char) c);
        return (char) c;
    }

    private String readTo(char c) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            char read = readChar();
            if (read == c) {
                return sb.toString();
            }
            sb.append(read);
        }
    }

    @Override
    public int available() throws IOException {
        return mFinishedData ? -1 : 0;
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
