/*
 * A single deferred step; performAction carries out the removal.
 */
package com.android.mail.ui;

/**
 * An action that removes conversations from the list; run once the list has animated them out.
 */
public interface DestructiveAction {
    void performAction();
}
