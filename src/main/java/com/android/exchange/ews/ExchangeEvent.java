/*
 * Holds one meeting's server-side state, keyed by a UID that never changes; the response starts as
 * null and the cancelled flag as false until they are set after construction.
 */
package com.android.exchange.ews;

/**
 * The server's state of one meeting (by UID): this account's response type ("Accept",
 * "Tentative", "Decline", "Organizer", ...) and whether the meeting is cancelled.
 */
public class ExchangeEvent {
    public final String mUid;
    public String mResponse;
    public boolean mCancelled;

    public ExchangeEvent(String uid) {
        mUid = uid;
    }
}
