package com.android.mail.ui;

/**
 * A message that can be rendered as HTML.
 */
public interface HtmlMessage {
    /** Returns the ID of this message */
    long getId();

    /** Returns the body as HTML text */
    String getBodyAsHtml();

    /**
     * Returns whether this HTML message is capable of loading external resources.
     */
    boolean embedsExternalResources();
}
