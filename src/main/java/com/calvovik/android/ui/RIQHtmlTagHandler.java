package com.calvovik.android.ui;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;

import org.xml.sax.XMLReader;

/**
 * Handles Html list tag <br>
 * Usage <br>
 * - Html.fromHtml(rs, null, new RIQHtmlTagHandler()); <br>
 */
public class RIQHtmlTagHandler implements Html.TagHandler {
    /**
     * Html.fromHtml passes the list tags here. Only closing ul and opening li produce output; all
     * other tags are left untouched.
     */
    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (TextUtils.equals(tag, "ul") && !opening) {
            // Ends the list with a newline, so any following text starts on its own line.
            output.append("\n");
        }

        if (TextUtils.equals(tag, "li") && opening) {
            // Each item starts on a new line with a tab and a bullet character.
            output.append("\n\t\u2022");
        }
    }
}
