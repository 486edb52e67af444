/*
 * Holds the shared UTF-8 charset and byteToHexString, which formats one byte as two upper-case hex
 * digits.
 */
package com.android.exchange.utility;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Small shared helpers of the Exchange code. */
public class Misc {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** The two upper-case hex digits of a byte, e.g. (byte) 0xC3 gives "C3". */
    public static String byteToHexString(byte b) {
        // The & 0x0F after the shift drops the sign bits that a negative byte carries, so (byte)
        // 0xC3, which is -61, still indexes 12 and 3.
        return new String(new char[] {HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }
}
