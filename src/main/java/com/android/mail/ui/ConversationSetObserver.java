package com.android.mail.ui;

/**
 * Told when the set of selected conversations changes.
 */
public interface ConversationSetObserver {
    /** The set has become empty. */
    void onSetEmpty();

    /** The set had been empty and now holds one conversation. */
    void onSetPopulated(ConversationSelectionSet set);

    /** A conversation was added or removed. */
    void onSetChanged(ConversationSelectionSet set);
}
