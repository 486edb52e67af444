/*
 * Tracks which single mode the compose screen is in as an integer and tells registered listeners
 * whenever that value actually changes. Every enter method and a restore from a Bundle go through
 * setModeInternal, which updates mMode and then calls dispatchModeChange to call each listener
 * with the new value. The current mode and the listener list are the only state. The instance
 * is-checks read mMode and defer to the static is-checks, so callers holding only a mode number
 * from a callback can test it the same way.
 */
package com.android.mail.compose;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Defines the view modes that are present in the Compose screen.
 */
public class ComposeViewMode {
    private static final int UNKNOWN_MODE = 0;
    private static final int COMPOSE_MODE = 1;
    private static final int INSERT_MENU_MODE = 2;
    private static final int SMART_TOOLS_MODE = 3;
    private static final int INSERT_TEXT_SHORTCUT_LIST_MODE = 4;
    private static final int INSERT_TEXT_SHORTCUT_EDITOR_MODE = 5;
    private static final int INSERT_ATTACHMENT_MODE = 6;
    private static final int INSERT_LOCATION_MODE = 7;
    private static final int SALESFORCE_TEMPLATE_MODE = 9;

    private static final String EXTRA_KEY_COMPOSE_VIEW_MODE = "compose-view-mode";
    /**
     * Indexed directly by mode value, so entry 9 is the label used when the mode is 9.
     */
    private static final String[] MODE_NAMES = {
        "Unknown",
        "Compose",
        "Insert Menu",
        "Smart Tools",
        "Insert: Text Shortcut List",
        "Insert: Text Shortcut Editor",
        "Insert: Attachment",
        "Insert: Location",
        "Insert: Availability",
        "Insert: Salesforce Template"
    };
    /**
     * Starts at 0, so a fresh instance reports isUnknownMode() as true until a mode is entered or
     * restored.
     */
    private int mMode = UNKNOWN_MODE;
    private final ArrayList<ModeChangeListener> mListeners = new ArrayList<>();

    public int getMode() {
        return mMode;
    }

    @Override
    public String toString() {
        return "[mode=" + getModeString(mMode) + "]";
    }

    /**
     * For example, a mode of -3 is read at index 0 and printed as "Unknown".
     */
    private static String getModeString(int mode) {
        // Negative modes are reported as unknown.
        return MODE_NAMES[mode >= 0 ? mode : 0];
    }

    /**
     * The value is passed through unchecked, so listeners are only told if it differs from the
     * current mode.
     */
    public void enterMode(final int mode) {
        setModeInternal(mode);
    }

    public void enterComposeMode() {
        setModeInternal(COMPOSE_MODE);
    }

    public void enterInsertMenuMode() {
        setModeInternal(INSERT_MENU_MODE);
    }

    public void enterSmartToolsMode() {
        setModeInternal(SMART_TOOLS_MODE);
    }

    public void enterInsertTextShortcutListMode() {
        setModeInternal(INSERT_TEXT_SHORTCUT_LIST_MODE);
    }

    public void enterInsertTextShortcutEditorMode() {
        setModeInternal(INSERT_TEXT_SHORTCUT_EDITOR_MODE);
    }

    public void enterInsertAttachmentMode() {
        setModeInternal(INSERT_ATTACHMENT_MODE);
    }

    public void enterInsertLocationMode() {
        setModeInternal(INSERT_LOCATION_MODE);
    }

    public void enterSalesforceTemplateMode() {
        setModeInternal(SALESFORCE_TEMPLATE_MODE);
    }

    public boolean isUnknownMode() {
        return isUnknownMode(mMode);
    }

    public boolean isComposeMode() {
        return isComposeMode(mMode);
    }

    public boolean isInsertMenuMode() {
        return isInsertMenuMode(mMode);
    }

    public boolean isInsertTextShortcutEditorMode() {
        return isInsertTextShortcutEditorMode(mMode);
    }

    public boolean isInsertAttachmentMode() {
        return isInsertAttachmentMode(mMode);
    }

    public boolean isSalesforceTemplateMode() {
        return isSalesforceTemplateMode(mMode);
    }

    public void addListener(ModeChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Iterates over a copy, so a listener may add or remove listeners from inside its callback
     * without disturbing this loop; a null entry stops the dispatch with an AssertionError.
     */
    public void dispatchModeChange() {
        for (ModeChangeListener listener : new ArrayList<ModeChangeListener>(mListeners)) {
            if (listener == null) throw new AssertionError("listener can't be null");
            listener.onViewModeChanged(mMode);
        }
    }

    /**
     * A missing key reads as 0, and a saved 0 is skipped too, so restoring either leaves the
     * current mode alone and fires no callbacks. Any other saved value notifies listeners as it is
     * applied.
     */
    public void handleRestore(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        final int mode =
            savedInstanceState.getInt(EXTRA_KEY_COMPOSE_VIEW_MODE, UNKNOWN_MODE);
        if (mode != UNKNOWN_MODE) {
            setModeInternal(mode);
        }
    }

    /**
     * Writes under the same key that handleRestore reads, so a saved mode comes back after
     * recreation.
     */
    public void handleSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        outState.putInt(EXTRA_KEY_COMPOSE_VIEW_MODE, mMode);
    }

    /**
     * Returns false and skips notification when the mode is unchanged, so entering the current
     * mode again does not repeat callbacks; the field is set before dispatch so listeners calling
     * getMode() see the new value.
     */
    protected boolean setModeInternal(final int mode) {
        if (mMode == mode) {
            return false;
        }
        mMode = mode;
        dispatchModeChange();
        return true;
    }

    /**
     * Receives the raw mode number, which can be tested with the static is-checks below.
     */
    public static interface ModeChangeListener {
        public void onViewModeChanged(int newMode);
    }

    public static boolean isComposeMode(int mode) {
        return mode == COMPOSE_MODE;
    }

    public static boolean isInsertAttachmentMode(int mode) {
        return mode == INSERT_ATTACHMENT_MODE;
    }

    public static boolean isInsertMenuMode(int mode) {
        return mode == INSERT_MENU_MODE;
    }

    public static boolean isInsertTextShortcutEditorMode(int mode) {
        return mode == INSERT_TEXT_SHORTCUT_EDITOR_MODE;
    }

    public static boolean isSalesforceTemplateMode(int mode) {
        return mode == SALESFORCE_TEMPLATE_MODE;
    }

    public static boolean isUnknownMode(int mode) {
        return mode == UNKNOWN_MODE;
    }
}
