/*
 * The values passed to Folder.setFlags and returned by getPermanentFlags.
 */
package com.android.emailcommon.mail;

/** Flags a server keeps on a message. */
public enum Flag {
    DELETED, SEEN, ANSWERED, FLAGGED, DRAFT, RECENT
}
