package com.android.mail.browse;

/**
 * Run when the user undoes an action.
 */
public interface UndoCallback {
    void performUndoCallback();
}
