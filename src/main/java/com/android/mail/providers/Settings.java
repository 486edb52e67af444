/*
 * Reads the settings columns of one account row into fields once, at construction. Boolean columns
 * are stored as integers and Uri columns as strings, so they go through Rows. swipe and
 * autoAdvance stay private and are reached only through the two accessors, which supply defaults.
 */
package com.android.mail.providers;

import android.database.Cursor;
import android.net.Uri;

/** The per-account settings an account row carries. */
public class Settings {
    public final String signature;
    private final int autoAdvance;
    /** 0: reply, 1: reply all. */
    public final int replyBehavior;
    /** 0: none, 1: sender images. */
    public final int convListIcon;
    public final boolean confirmDelete;
    public final boolean confirmArchive;
    public final boolean confirmSend;
    public final Uri defaultInbox;
    public final boolean importanceMarkersEnabled;
    /** 0: always show images, 1: ask. */
    public final int showImages;
    public final Uri moveToInbox;
    /** 0: swipe archives, 1: swipe deletes, 2: no swipe. */
    private final int swipe;

    /**
     * The cursor must already sit on the account row; only the settings columns from 14 to 25 are
     * read.
     */
    Settings(Cursor c) {
        signature = c.getString(UIProvider.ACCOUNT_SETTINGS_SIGNATURE_COLUMN);
        autoAdvance = c.getInt(UIProvider.ACCOUNT_SETTINGS_AUTO_ADVANCE_COLUMN);
        replyBehavior = c.getInt(UIProvider.ACCOUNT_SETTINGS_REPLY_BEHAVIOR_COLUMN);
        convListIcon = c.getInt(UIProvider.ACCOUNT_SETTINGS_CONV_LIST_ICON_COLUMN);
        confirmDelete = Rows.bool(c, UIProvider.ACCOUNT_SETTINGS_CONFIRM_DELETE_COLUMN);
        confirmArchive = Rows.bool(c, UIProvider.ACCOUNT_SETTINGS_CONFIRM_ARCHIVE_COLUMN);
        confirmSend = Rows.bool(c, UIProvider.ACCOUNT_SETTINGS_CONFIRM_SEND_COLUMN);
        // A null string in the column gives a null Uri, not an empty one.
        defaultInbox = Rows.uri(c, UIProvider.ACCOUNT_SETTINGS_DEFAULT_INBOX_COLUMN);
        importanceMarkersEnabled = Rows.bool(c, UIProvider.ACCOUNT_SETTINGS_IMPORTANCE_MARKERS_COLUMN);
        showImages = c.getInt(UIProvider.ACCOUNT_SETTINGS_SHOW_IMAGES_COLUMN);
        moveToInbox = Rows.uri(c, UIProvider.ACCOUNT_SETTINGS_MOVE_TO_INBOX_COLUMN);
        swipe = c.getInt(UIProvider.ACCOUNT_SETTINGS_SWIPE_COLUMN);
    }

    /** The swipe setting of the settings; "archive" (0) without settings. */
    public static int getSwipeSetting(Settings settings) {
        // Lets callers pass a missing Settings object without their own null check.
        return settings == null ? 0 : settings.swipe;
    }

    /** The auto-advance setting, DEFAULT when the account has none. */
    public int getAutoAdvanceSetting() {
        // Example: a stored 0 (UNSET) yields LIST, which is 3, while 1 or 2 pass through
        // unchanged.
        return autoAdvance == UIProvider.AutoAdvance.UNSET ? UIProvider.AutoAdvance.DEFAULT : autoAdvance;
    }
}
