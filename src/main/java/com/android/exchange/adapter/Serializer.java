/*
 * Builds an EAS request body in memory as WBXML. Callers nest start(tag), text or data, and end()
 * calls, then call done() to check balance and toByteArray() for the bytes. Each started tag is
 * held back until the next call shows whether it has content. A child or text writes it with the
 * content bit; an immediate end() writes it without one and adds no END token. A page switch is
 * written only when a tag's page differs from the last one written.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes an EAS request as WBXML 1.3 (UTF-8, no string table). A tag is written when its first
 * child or text arrives, so an element closed at once goes out without the content bit.
 */
public class Serializer {
    static final int SWITCH_PAGE = 0x00;
    static final int END = 0x01;
    static final int STR_I = 0x03;
    static final int CONTENT_BIT = 0x40;

    private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
    private final Deque<Integer> mOpen = new ArrayDeque<>();
    /**
     * Started tag not yet written, or -1; when set, it is always the top of mOpen.
     */
    private int mPendingTag = -1;
    /**
     * Code page last written, starting at 0 as the WBXML default.
     */
    private int mPage = 0;

    public Serializer() {
        mOut.write(0x03); // version 1.3
        mOut.write(0x01); // unknown public id
        mOut.write(106);  // UTF-8
        mOut.write(0x00); // empty string table
    }

    public Serializer start(int tag) {
        // The parent now has a child, so it goes out with the content bit.
        flushPending(true);
        mPendingTag = tag;
        mOpen.push(tag);
        return this;
    }

    public Serializer end() throws IOException {
        if (mOpen.isEmpty()) {
            throw new IOException("end() without an open tag");
        }
        mOpen.pop();
        // A pending tag here means the element got no child or text, so its single token without
        // the content bit stands for the whole element.
        if (mPendingTag >= 0) {
            flushPending(false);
        } else {
            mOut.write(END);
        }
        return this;
    }

    public Serializer text(String text) {
        flushPending(true);
        mOut.write(STR_I);
        // The bytes follow STR_I and end with a zero byte.
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        mOut.write(bytes, 0, bytes.length);
        mOut.write(0);
        return this;
    }

    /** An element holding just the given text. */
    public Serializer data(int tag, String value) throws IOException {
        return start(tag).text(value).end();
    }

    /** Checks every tag is closed; the document is then complete. */
    public void done() throws IOException {
        // This only checks balance; toByteArray() can be called without it and returns whatever
        // has been written.
        if (!mOpen.isEmpty()) {
            throw new IOException(mOpen.size() + " tag(s) left open");
        }
    }

    public byte[] toByteArray() {
        return mOut.toByteArray();
    }

    private void flushPending(boolean withContent) {
        if (mPendingTag < 0) {
            return;
        }
        // The page comes from the high bits and the token from the low bits, the same tag layout
        // Parser builds.
        final int page = mPendingTag >> Tags.PAGE_SHIFT;
        if (page != mPage) {
            mOut.write(SWITCH_PAGE);
            mOut.write(page);
            mPage = page;
        }
        mOut.write((mPendingTag & Tags.PAGE_MASK) | (withContent ? CONTENT_BIT : 0));
        mPendingTag = -1;
    }
}
