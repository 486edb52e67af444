/*
 * Holds the screen's single current mode as an int constant and notifies registered listeners
 * whenever it changes. Every enter method goes through setModeInternal, which skips notification
 * when the mode is unchanged. Static helpers group the modes into list, conversation and search
 * modes, so callers can test a mode they were given.
 */
package com.android.mail.ui;

import java.util.ArrayList;

/**
 * The current mode of the mail screen: the conversation list, one conversation, search results
 * and the account-initialization wait. Listeners are told of every change.
 */
public class ViewMode {
    /**
     * The mode values double as indexes into MODE_NAMES, so a new constant must be added in the
     * same position of that array.
     */
    public static final int UNKNOWN = 0;
    public static final int CONVERSATION = 1;
    public static final int CONVERSATION_LIST = 2;
    public static final int SEARCH_RESULTS_LIST = 3;
    public static final int SEARCH_RESULTS_CONVERSATION = 4;
    public static final int WAITING_FOR_ACCOUNT_INITIALIZATION = 5;

    private static final String[] MODE_NAMES = {"Unknown", "Conversation", "Conversation list",
            "Search results list", "Search results conversation", "Waiting for sync"};

    /** Told when the mode changes. */
    public interface ModeChangeListener {
        void onViewModeChanged(int newMode);
    }

    private final ArrayList<ModeChangeListener> mListeners = new ArrayList<ModeChangeListener>();
    /**
     * Starts as UNKNOWN, so the first enter call always counts as a change and notifies the
     * listeners.
     */
    private int mMode = UNKNOWN;

    public void addListener(ModeChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * Removes only the first registration if the same listener was added twice, since the list
     * allows duplicates.
     */
    public void removeListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    public int getMode() {
        return mMode;
    }

    public void enterConversationListMode() {
        setModeInternal(CONVERSATION_LIST);
    }

    public void enterConversationMode() {
        setModeInternal(CONVERSATION);
    }

    public void enterSearchResultsListMode() {
        setModeInternal(SEARCH_RESULTS_LIST);
    }

    public void enterSearchResultsConversationMode() {
        setModeInternal(SEARCH_RESULTS_CONVERSATION);
    }

    public void enterWaitingForInitializationMode() {
        setModeInternal(WAITING_FOR_ACCOUNT_INITIALIZATION);
    }

    /**
     * Sets the mode and tells the listeners; setting the current mode again tells nobody.
     * @return true if the mode changed
     */
    protected boolean setModeInternal(int mode) {
        if (mMode == mode) {
            return false;
        }
        mMode = mode;
        // A copy, so a listener may remove itself while being told.
        for (ModeChangeListener listener : new ArrayList<ModeChangeListener>(mListeners)) {
            // Every listener gets the new mode, in the order the listeners were added.
            listener.onViewModeChanged(mode);
        }
        return true;
    }

    public boolean isListMode() {
        return isListMode(mMode);
    }

    public boolean isConversationMode() {
        return isConversationMode(mMode);
    }

    public boolean isSearchMode() {
        return mMode == SEARCH_RESULTS_LIST || mMode == SEARCH_RESULTS_CONVERSATION;
    }

    /**
     * Search results count as a list mode, so a search screen answers true both here and to
     * isSearchMode.
     */
    public static boolean isListMode(int mode) {
        return mode == CONVERSATION_LIST || mode == SEARCH_RESULTS_LIST;
    }

    public static boolean isConversationMode(int mode) {
        return mode == CONVERSATION || mode == SEARCH_RESULTS_CONVERSATION;
    }

    public String getModeString() {
        // A mode outside the array, such as 7, prints as "Mode 7" instead of throwing.
        return mMode >= 0 && mMode < MODE_NAMES.length ? MODE_NAMES[mMode] : "Mode " + mMode;
    }

    @Override
    public String toString() {
        return "[mode=" + getModeString() + "]";
    }
}
