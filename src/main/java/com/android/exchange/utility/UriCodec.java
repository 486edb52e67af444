package com.android.exchange.utility;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Percent-encodes URI parts. Letters and digits are always kept, and subclasses choose any other
 * kept characters through isRetained.
 */
public abstract class UriCodec {

    // Append the given string to StringBuilder, encoding any characters
    // that are not retained with the given charset. If partiallyEncoded is true, we'll
    // preserve any pre-existing percent-encoded sequences.
    private void appendEncoded(
            StringBuilder builder, String oPart,
            Charset charset, boolean partiallyEncoded) {
        // A null part throws before anything is appended, so the builder is left unchanged.
        Objects.requireNonNull(oPart);

        boolean encodingNeeded = false;
        int indexOfStartOfChars = NOT_FOUND;
        for (int i = 0; i < oPart.length(); i++) {
            char c = oPart.charAt(i);
            // '%' counts as kept only in partially encoded mode. Otherwise it is escaped like any
            // other character.
            if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || '0' <= c
                    && c <= '9' || isRetained(c)
                    || PERCENT_SIGN == c && partiallyEncoded) {
                // A run of escaped characters is encoded as one chunk, so surrogate pairs and
                // multi-byte sequences go through getBytes together.
                if (encodingNeeded) {
                    String oPartChunk = oPart.substring(indexOfStartOfChars, i);
                    appendHex(builder, oPartChunk, charset);
                    encodingNeeded = false;
                    indexOfStartOfChars = NOT_FOUND;
                }
                if ((PERCENT_SIGN == c) && partiallyEncoded) {
                    // Append the tuple as is
                    builder.append(oPart, i, Math.min(i + 3, oPart.length()));
                    i += 2;
                } else {
                    // A space reaches this point only if isRetained(' ') is true. Otherwise it is
                    // percent-encoded.
                    if (SPACE_CHARACTER == c) {
                        // Spaces are encoded as a plus sign
                        builder.append(PLUS_SIGN);
                    } else {
                        builder.append(c);
                    }
                }
            } else {
                if (!encodingNeeded) {
                    indexOfStartOfChars = i;
                    encodingNeeded = true;
                }
            }
        }
        // Flushes a run that extends to the end of the string.
        if (encodingNeeded) {
            // We have reached the end of the string, append the hex bytes
            String oPartChunk = oPart.substring(indexOfStartOfChars, oPart.length());
            appendHex(builder, oPartChunk, charset);
        }
    }

    // Append the given string to the StringBuilder, preserving any
    // pre-existing percent-encoded tuples, and encoding any characters
    // that are not retained as UTF-8.
    public final void appendPartiallyEncoded(
            StringBuilder builder, String oPart) {
        appendEncoded(builder, oPart, Misc.UTF_8, true);
    }

    private static void appendHex(StringBuilder builder, String oPart,
            Charset charset) {
        // Each byte becomes one escape, so "é" in UTF-8 produces two bytes and therefore two %XX
        // triples.
        byte[] octets = oPart.getBytes(charset);
        for (byte octet : octets) {
            appendHex(builder, octet);
        }
    }

    private static void appendHex(StringBuilder builder, byte b) {
        builder.append(PERCENT_SIGN);
        builder.append(Misc.byteToHexString(b));
    }
    protected abstract boolean isRetained(char c);

    private final static char PERCENT_SIGN = '%';
    private final static char PLUS_SIGN = '+';
    private final static char SPACE_CHARACTER = ' ';
    private final static int NOT_FOUND = -1;
}
