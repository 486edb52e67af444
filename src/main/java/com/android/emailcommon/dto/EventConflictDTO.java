/*
 * Immutable id and title pair. Because equals and hashCode read only the id, a HashSet keeps one
 * entry per event id, whatever the titles.
 */
package com.android.emailcommon.dto;

import android.text.TextUtils;

/** A calendar event that overlaps a meeting invite; two are equal when their event ids are. */
public class EventConflictDTO {
    public final String mEventId;
    public final String mEventTitle;

    public EventConflictDTO(String eventId, String eventTitle) {
        mEventId = eventId;
        mEventTitle = eventTitle;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals counts two null ids as equal, so all events without ids are equal to
        // each other.
        return o instanceof EventConflictDTO && TextUtils.equals(mEventId, ((EventConflictDTO) o).mEventId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which matches equals treating null ids as equal.
        return mEventId == null ? 0 : mEventId.hashCode();
    }
}
