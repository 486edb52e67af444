package com.android.mail.browse;

/**
 * Handed along with an action on conversations, for the caller to be told of an undo.
 */
public interface UndoCallback {
}
