/*
 * Builds a message body by appending text parts in order, creating the buffer on the first part
 * that is not null.
 */
package com.android.emailcommon.utility;

/** Joins the text parts of a MIME message into one body. */
public class ConversionUtilities {
    /** Appends the part to the body (a new one when null), parts separated by a line break. */
    public static StringBuffer appendTextPart(StringBuffer sb, String newText) {
        if (newText == null) {
            return sb;
        }
        if (sb == null) {
            sb = new StringBuffer(newText);
        } else {
            // No separator goes before the first part: a then b gives a, a line break, then b. A
            // null part leaves the buffer unchanged, even a null buffer.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(newText);
        }
        return sb;
    }
}
