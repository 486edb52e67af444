/*
 * Keeps the selected conversations in insertion order, keyed by id, and tells observers after each
 * change. toggle and clear fire onSetChanged first, then onSetEmpty when the set empties, or
 * onSetPopulated when it goes from empty to non-empty. Selection mode stays on while anything is
 * selected and can be switched on with nothing selected; emptying the set turns it off. A static
 * snooze-time map is shared by all instances.
 */
package com.android.mail.ui;

import com.android.mail.providers.Conversation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The conversations selected in the list, keyed by conversation id, with observers told of each
 * change. The list can also be in selection mode while nothing is selected yet.
 */
public class ConversationSelectionSet {
    /** Snooze times by the list's snooze key, as the server last reported them. */
    public static final Map<String, Long> sIdToSnoozeTimeHashMap = new HashMap<String, Long>();

    /**
     * Keyed by conversation id, so a second object with the same id counts as the same selection.
     */
    private final LinkedHashMap<Long, Conversation> mInternalMap =
            new LinkedHashMap<Long, Conversation>();
    private final ArrayList<ConversationSetObserver> mObservers =
            new ArrayList<ConversationSetObserver>();
    private boolean mSelectionMode;

    public static void updateIdToSnoozeTimeHashMap(Map<String, Long> idToTime) {
        // The same map object is refilled rather than replaced, so code holding it sees the new
        // contents.
        sIdToSnoozeTimeHashMap.clear();
        sIdToSnoozeTimeHashMap.putAll(idToTime);
    }

    public void addObserver(ConversationSetObserver observer) {
        synchronized (mObservers) {
            mObservers.add(observer);
        }
    }

    public void removeObserver(ConversationSetObserver observer) {
        synchronized (mObservers) {
            mObservers.remove(observer);
        }
    }

    private ArrayList<ConversationSetObserver> observers() {
        synchronized (mObservers) {
            // Callbacks iterate over this copy, so an observer may add or remove observers while
            // it is being notified.
            return new ArrayList<ConversationSetObserver>(mObservers);
        }
    }

    /** Enters selection mode with nothing selected; observers are not told. */
    public void startEmptySelectionMode() {
        mSelectionMode = true;
    }

    public boolean isInSelectionMode() {
        // True with nothing selected after startEmptySelectionMode, and whenever at least one
        // conversation is selected.
        return mSelectionMode || !mInternalMap.isEmpty();
    }

    public void clear() {
        final boolean wasEmpty = mInternalMap.isEmpty();
        mInternalMap.clear();
        mSelectionMode = false;
        if (!wasEmpty) {
            for (ConversationSetObserver observer : observers()) {
                observer.onSetChanged(this);
            }
        }
        // onSetEmpty is sent even when the set was already empty, so observers hear of every
        // clear.
        for (ConversationSetObserver observer : observers()) {
            observer.onSetEmpty();
        }
    }

    public boolean contains(Conversation conversation) {
        return mInternalMap.containsKey(conversation.id);
    }

    public boolean isEmpty() {
        return mInternalMap.isEmpty();
    }

    public int size() {
        return mInternalMap.size();
    }

    /** Adds the conversation if it is not selected, else removes it. */
    public void toggle(Conversation conversation) {
        final long id = conversation.id;
        final boolean wasEmpty = mInternalMap.isEmpty();
        // Example: selecting A and then toggling A again leaves the set empty, so observers get
        // onSetChanged, then onSetEmpty, and selection mode ends.
        if (mInternalMap.containsKey(id)) {
            mInternalMap.remove(id);
        } else {
            mInternalMap.put(id, conversation);
        }
        for (ConversationSetObserver observer : observers()) {
            observer.onSetChanged(this);
        }
        if (mInternalMap.isEmpty()) {
            mSelectionMode = false;
            for (ConversationSetObserver observer : observers()) {
                observer.onSetEmpty();
            }
        } else if (wasEmpty) {
            for (ConversationSetObserver observer : observers()) {
                observer.onSetPopulated(this);
            }
        }
    }

    /** A copy of the selected conversations, in the order they were selected. */
    public Collection<Conversation> values() {
        // A conversation that is deselected and selected again moves to the end, because removing
        // it drops it from the insertion order.
        return new ArrayList<Conversation>(mInternalMap.values());
    }

    @Override
    public String toString() {
        return "{ConversationSelectionSet size=" + mInternalMap.size() + "}";
    }
}
