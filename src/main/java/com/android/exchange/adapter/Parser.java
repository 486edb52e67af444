/*
 * Decodes a WBXML byte stream into a flat sequence of events. The constructor consumes the header,
 * and next() turns each token into START, END, TEXT or END_DOCUMENT. It keeps a stack of open tags
 * so every END reports which tag closed. The public nextTag, getValue, getValueInt and skipTag
 * build on next() for subclasses. The field tag is shared state, set on each START and END, so
 * read it before the next call; code pages are folded into the tag values.
 */
package com.android.exchange.adapter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Pull parser for an EAS reply in WBXML. A subclass walks the reply in parse() with nextTag(),
 * reading values with getValue()/getValueInt() and passing over unknown elements with skipTag().
 * Malformed input (truncation, unbalanced tags, tokens EAS does not use, a non-number where a
 * number belongs) throws IOException.
 */
public abstract class Parser {
    public static final int START_DOCUMENT = 0;
    public static final int END_DOCUMENT = 1;
    public static final int START = 2;
    public static final int END = 3;
    public static final int TEXT = 4;

    private static final int SWITCH_PAGE = 0x00;
    private static final int END_TOKEN = 0x01;
    private static final int STR_I = 0x03;
    private static final int OPAQUE = 0xC3;
    private static final int CONTENT_BIT = 0x40;
    private static final int ATTRIBUTE_BIT = 0x80;
    private static final int FIRST_TAG_TOKEN = 0x05;

    /** The tag of the last element started or, after END, closed. */
    public int tag;

    private final InputStream mIn;
    /**
     * Tags still open, innermost on top; the stack size is the current depth used by skipTag.
     */
    private final Deque<Integer> mOpen = new ArrayDeque<>();
    private int mPage = 0;
    /**
     * Set when a tag without the content bit starts, so the next call reports its END without
     * reading input.
     */
    private boolean mPendingEnd;
    /**
     * Text of the last TEXT event, from either an inline string or opaque data.
     */
    private String mText;

    public Parser(InputStream in) throws IOException {
        mIn = in;
        readByte(); // version
        // Public id 0 means the id follows as a string table index, which is read and ignored.
        if (readMbInt() == 0) {
            readMbInt(); // public id given as a string table index
        }
        readMbInt(); // charset: EAS always sends UTF-8
        // The string table's contents are skipped byte by byte and never kept.
        final int stringTableLength = readMbInt();
        for (int i = 0; i < stringTableLength; i++) {
            readByte();
        }
    }

    /** Reads the whole reply; true when the server reported success. */
    public abstract boolean parse() throws IOException;

    /**
     * The next element started, or END once endingTag closes. endingTag START_DOCUMENT walks the
     * whole document and returns END_DOCUMENT at its end.
     */
    public int nextTag(int endingTag) throws IOException {
        while (true) {
            // TEXT events and the END of any tag other than endingTag are passed over, so text and
            // the ends of nested elements are skipped silently.
            final int event = next();
            if (event == START) {
                return tag;
            } else if (event == END) {
                if (tag == endingTag) {
                    return END;
                }
            } else if (event == END_DOCUMENT) {
                if (endingTag == START_DOCUMENT) {
                    return END_DOCUMENT;
                }
                // Any endingTag other than START_DOCUMENT must close before the input ends.
                throw new IOException("Document ended inside tag " + endingTag);
            }
        }
    }

    /** The text of the element just started ("" when empty), consuming its end. */
    public String getValue() throws IOException {
        // Saved because next() overwrites tag with the END it reads.
        final int startTag = tag;
        int event = next();
        // An element without the content bit returns its queued END here, giving an empty string.
        if (event == END) {
            return "";
        }
        if (event != TEXT) {
            throw new IOException("No value in tag " + startTag);
        }
        final String value = mText;
        if (next() != END) {
            throw new IOException("Value of tag " + startTag + " not followed by its end");
        }
        return value;
    }

    public int getValueInt() throws IOException {
        final String value = getValue();
        try {
            // Surrounding whitespace is trimmed, so " 12 " gives 12, while an empty value or 1.5
            // throws IOException.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Not a number in tag " + tag + ": " + value);
        }
    }

    /** Passes over the element just started, children included. */
    public void skipTag() throws IOException {
        // The depth is taken after the START pushed the element. The loop stops when that
        // element's END pops the stack below this depth, while the ENDs of nested elements leave
        // it at or above. With a queued end, the first next() already stops.
        final int depth = mOpen.size();
        while (!(next() == END && mOpen.size() < depth)) {
            // keep reading
        }
    }

    private int next() throws IOException {
        // The queued END is served before any further byte is read.
        if (mPendingEnd) {
            mPendingEnd = false;
            tag = mOpen.pop();
            return END;
        }
        while (true) {
            final int b = mIn.read();
            // End of input is only allowed with no tags open.
            if (b == -1) {
                if (!mOpen.isEmpty()) {
                    throw new IOException("Document ended with " + mOpen.size() + " open tag(s)");
                }
                return END_DOCUMENT;
            }
            switch (b) {
                case SWITCH_PAGE:
                    // The page only affects later tag tokens; each tag value keeps the page it was
                    // read on.
                    mPage = readByte();
                    break;
                case END_TOKEN:
                    if (mOpen.isEmpty()) {
                        throw new IOException("End token without an open tag");
                    }
                    tag = mOpen.pop();
                    return END;
                case STR_I:
                    mText = readInlineString();
                    return TEXT;
                case OPAQUE:
                    // Opaque data has a multi-byte length prefix and is decoded as UTF-8 text, the
                    // same as an inline string.
                    final byte[] data = new byte[readMbInt()];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) readByte();
                    }
                    mText = new String(data, StandardCharsets.UTF_8);
                    return TEXT;
                default:
                    // Tokens with attributes are rejected, as are global tokens below
                    // FIRST_TAG_TOKEN that the cases above do not handle.
                    if ((b & ATTRIBUTE_BIT) != 0 || (b & Tags.PAGE_MASK) < FIRST_TAG_TOKEN) {
                        throw new IOException("Unsupported WBXML token " + b);
                    }
                    // The page goes into the high bits, so the same token on different pages gives
                    // different tags.
                    tag = (mPage << Tags.PAGE_SHIFT) | (b & Tags.PAGE_MASK);
                    mOpen.push(tag);
                    mPendingEnd = (b & CONTENT_BIT) == 0;
                    return START;
            }
        }
    }

    private String readInlineString() throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        // An inline string ends at a zero byte, which is not part of the value.
        while ((b = readByte()) != 0) {
            out.write(b);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private int readMbInt() throws IOException {
        int result = 0;
        // Each byte adds seven bits, and the high bit is set on all but the last byte: bytes 0x81
        // 0x20 give 1*128 + 32 = 160. More than five bytes throws.
        for (int i = 0; i < 5; i++) {
            final int b = readByte();
            result = (result << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IOException("Multi-byte integer too long");
    }

    private int readByte() throws IOException {
        final int b = mIn.read();
        // Unlike in next(), any end of input here means a token was cut short.
        if (b == -1) {
            throw new IOException("Unexpected end of document");
        }
        return b;
    }
}
