/*
 * Holds the current view mode as an int, together with the mode before it, and tells registered
 * listeners about every change. All the enter methods go through setModeInternal, which saves the
 * old mode as the previous one before switching. The static is* checks let callers test a mode
 * value, such as one from a listener callback or from getPreviousMode, without an instance.
 */
package com.android.mail.insertavailability;

import java.util.ArrayList;

/**
 * Defines the view modes of the Insert Availability screen, and remembers the mode entered before
 * the current one so a sub-screen can return to where it was opened from.
 */
public class InsertAvailabilityViewMode {
    /**
     * The starting value of both fields; no enter method other than enterMode(0) can set it again.
     * No constant here uses the value 1.
     */
    private static final int UNKNOWN_MODE = 0;
    private static final int INSERT_AVAILABILITY_MODE = 2;
    private static final int INSERT_AVAILABILITY_MEETING_DETAILS_MODE = 3;
    private static final int INSERT_AVAILABILITY_ADD_ATTENDEE_MODE = 4;
    private static final int INSERT_AVAILABILITY_CHANGE_MEETING_OWNER_MODE = 5;
    private static final int INSERT_LOCATION_MODE = 6;

    private int mMode = UNKNOWN_MODE;
    /**
     * Only one step of history is kept. Example: starting from 2, entering 3 and then 4 leaves
     * previous at 3, not 2.
     */
    private int mPreviousMode = UNKNOWN_MODE;
    /**
     * Listeners stay referenced until removed, so each one added needs a matching removeListener.
     */
    private final ArrayList<ModeChangeListener> mListeners = new ArrayList<>();

    public int getMode() {
        return mMode;
    }

    public int getPreviousMode() {
        return mPreviousMode;
    }

    /**
     * Accepts any int without checking it against the constants; an unlisted value makes every is*
     * check false, and 0 makes isUnknownMode true.
     */
    public void enterMode(final int mode) {
        setModeInternal(mode);
    }

    public void enterInsertAvailabilityMode() {
        setModeInternal(INSERT_AVAILABILITY_MODE);
    }

    public void enterInsertAvailabilityMeetingDetailsMode() {
        setModeInternal(INSERT_AVAILABILITY_MEETING_DETAILS_MODE);
    }

    public void enterInsertAvailabilityAddAttendeeMode() {
        setModeInternal(INSERT_AVAILABILITY_ADD_ATTENDEE_MODE);
    }

    public void enterInsertAvailabilityChangeMeetingOwnerMode() {
        setModeInternal(INSERT_AVAILABILITY_CHANGE_MEETING_OWNER_MODE);
    }

    public void enterInsertLocationMode() {
        setModeInternal(INSERT_LOCATION_MODE);
    }

    public boolean isUnknownMode() {
        return mMode == UNKNOWN_MODE;
    }

    public boolean isInsertAvailabilityMode() {
        return isInsertAvailabilityMode(mMode);
    }

    public boolean isInsertAvailabilityMeetingDetailsMode() {
        return isInsertAvailabilityMeetingDetailsMode(mMode);
    }

    public boolean isInsertAvailabilityAddAttendeeMode() {
        return isInsertAvailabilityAddAttendeeMode(mMode);
    }

    public boolean isInsertAvailabilityChangeMeetingOwnerMode() {
        return isInsertAvailabilityChangeMeetingOwnerMode(mMode);
    }

    public boolean isInsertLocationMode() {
        return isInsertLocationMode(mMode);
    }

    public static boolean isInsertAvailabilityMode(int mode) {
        return mode == INSERT_AVAILABILITY_MODE;
    }

    public static boolean isInsertAvailabilityMeetingDetailsMode(int mode) {
        return mode == INSERT_AVAILABILITY_MEETING_DETAILS_MODE;
    }

    public static boolean isInsertAvailabilityAddAttendeeMode(int mode) {
        return mode == INSERT_AVAILABILITY_ADD_ATTENDEE_MODE;
    }

    public static boolean isInsertAvailabilityChangeMeetingOwnerMode(int mode) {
        return mode == INSERT_AVAILABILITY_CHANGE_MEETING_OWNER_MODE;
    }

    public static boolean isInsertLocationMode(int mode) {
        return mode == INSERT_LOCATION_MODE;
    }

    public void addListener(ModeChangeListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ModeChangeListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Re-entering the current mode changes nothing, so the previous mode is kept.
     */
    private void setModeInternal(final int mode) {
        if (mMode == mode) {
            return;
        }
        mPreviousMode = mMode;
        mMode = mode;
        // Loops over a copy, so a listener can add or remove listeners inside the callback without
        // a ConcurrentModificationException; a listener removed mid-loop still gets this call.
        for (ModeChangeListener listener : new ArrayList<>(mListeners)) {
            // Listeners get only the new mode; getPreviousMode already returns the old one by this
            // point.
            listener.onViewModeChanged(mMode);
        }
    }

    public interface ModeChangeListener {
        void onViewModeChanged(int newMode);
    }
}
