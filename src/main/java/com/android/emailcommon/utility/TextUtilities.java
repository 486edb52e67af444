/*
 * Turns HTML bodies into plain text and one-line snippets; makeSnippetFromHtmlText strips tags
 * with whitespace folding and then cuts to MAX_SNIPPET_LENGTH.
 */
package com.android.emailcommon.utility;

import android.text.Html;
import android.text.TextUtils;

/** Plain text from HTML bodies. */
public class TextUtilities {
    public static final int MAX_SNIPPET_LENGTH = 200;

    /**
     * The text of the HTML with the tags taken out; style and script blocks go with their
     * contents. stripWhitespace folds runs of white space to one space and trims.
     */
    public static String stripTagsFromHtmlText(String html, boolean stripWhitespace) {
        if (html == null) {
            return null;
        }
        // The match ignores case and lets dot cross newlines. The back-reference makes a style
        // block end only at its own closing tag, and the replacement space keeps words on either
        // side apart.
        String s = html.replaceAll("(?is)<(style|script)[^>]*>.*?</\\1\\s*>", " ");
        // Embedded objects such as images come back as U+FFFC, which is replaced by a space.
        s = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY).toString().replace('\uFFFC', ' ');
        if (stripWhitespace) {
            s = s.replaceAll("[\\s\u00A0]+", " ").trim();
        }
        return s;
    }

    /** A one-line snippet of an HTML (or plain) text, at most MAX_SNIPPET_LENGTH characters. */
    public static String makeSnippetFromHtmlText(String text) {
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String s = stripTagsFromHtmlText(text, true);
        // The cut happens after stripping, so a 250-character result keeps its first 200
        // characters.
        return s.length() > MAX_SNIPPET_LENGTH ? s.substring(0, MAX_SNIPPET_LENGTH) : s;
    }
}
