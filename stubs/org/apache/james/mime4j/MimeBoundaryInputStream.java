// Stand-in for org.apache.james.mime4j.MimeBoundaryInputStream of the old mime4j copy bundled
// with the Android mail app: reads one part of a multipart stream, up to the next boundary.
// Hands on to the served mime4j-core org.apache.james.mime4j.io.MimeBoundaryInputStream; the
// instances made one after another on the same stream share one line buffer, so each new
// instance reads the next part.
package org.apache.james.mime4j;

import org.apache.james.mime4j.io.BufferedLineReaderInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

public class MimeBoundaryInputStream extends InputStream {
    private static final Map<InputStream, BufferedLineReaderInputStream> sBuffers =
            new WeakHashMap<>();

    private final org.apache.james.mime4j.io.MimeBoundaryInputStream mPart;

    public MimeBoundaryInputStream(InputStream s, String boundary) throws IOException {
        BufferedLineReaderInputStream buffer;
        synchronized (sBuffers) {
            buffer = sBuffers.get(s);
            if (buffer == null) {
                buffer = new BufferedLineReaderInputStream(s, 4096);
                sBuffers.put(s, buffer);
            }
        }
        mPart = new org.apache.james.mime4j.io.MimeBoundaryInputStream(buffer, boundary);
    }

    @Override
    public int read() throws IOException {
        return mPart.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return mPart.read(b, off, len);
    }

    /** Reads the rest of this part. */
    public void consume() throws IOException {
        byte[] buf = new byte[4096];
        while (mPart.read(buf, 0, buf.length) != -1) {
            // skip
        }
    }

    /** Whether a part follows this one (reads the rest of this part to find out). */
    public boolean hasMoreParts() throws IOException {
        consume();
        return !mPart.isLastPart() && !mPart.eof();
    }
}
