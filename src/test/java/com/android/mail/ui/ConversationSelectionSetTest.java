/*
 * Tests ConversationSelectionSet's observer notifications and its selection-mode flag, using
 * conversations built from one-row cursors. One test toggles two conversations in and out and
 * records each callback in order. The other checks that an explicitly started empty selection mode
 * stays on with no items until clear ends it.
 */
package com.android.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;

import com.android.mail.providers.Conversation;
import com.android.mail.providers.UIProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The selection rules multi-select rests on: observers hear populate, change and empty once each. */
@RunWith(RobolectricTestRunner.class)
public class ConversationSelectionSetTest {

    /**
     * Builds a Conversation from a one-row MatrixCursor with only the id, URI and subject set and
     * the other columns null; moveToFirst is needed so the constructor reads that row, and each id
     * gives a distinct URI.
     */
    private static Conversation conversation(long id) {
        final MatrixCursor c = new MatrixCursor(UIProvider.CONVERSATION_PROJECTION);
        final Object[] row = new Object[UIProvider.CONVERSATION_PROJECTION.length];
        row[UIProvider.CONVERSATION_ID_COLUMN] = id;
        row[UIProvider.CONVERSATION_URI_COLUMN] = "content://test/uiconversation/" + id;
        row[UIProvider.CONVERSATION_SUBJECT_COLUMN] = "s" + id;
        c.addRow(row);
        c.moveToFirst();
        return new Conversation(c);
    }

    @Test
    public void observersHearTheSetFillAndEmpty() {
        final ConversationSelectionSet set = new ConversationSelectionSet();
        final List<String> events = new ArrayList<>();
        // Each callback appends a tag, and onSetChanged adds the size, so the list records both
        // order and counts.
        set.addObserver(new ConversationSetObserver() {
            @Override
            public void onSetEmpty() {
                events.add("empty");
            }

            @Override
            public void onSetPopulated(ConversationSelectionSet s) {
                events.add("populated");
            }

            @Override
            public void onSetChanged(ConversationSelectionSet s) {
                events.add("changed" + s.size());
            }
        });
        final Conversation a = conversation(1);
        final Conversation b = conversation(2);

        // Trace: adding a gives changed1 then populated, adding b gives changed2, removing a gives
        // changed1, and removing b gives changed0 then empty; populated comes only with the first
        // item and empty only on reaching zero.
        set.toggle(a);
        set.toggle(b);
        set.toggle(a);
        set.toggle(b);

        assertEquals("[changed1, populated, changed2, changed1, changed0, empty]", events.toString());
        // Once emptied by toggling, the set leaves selection mode.
        assertFalse(set.isInSelectionMode());
    }

    @Test
    public void emptySelectionModeLastsUntilCleared() {
        final ConversationSelectionSet set = new ConversationSelectionSet();
        // Starting the mode adds no item, so the set is in selection mode while empty.
        set.startEmptySelectionMode();
        assertTrue(set.isInSelectionMode());
        assertTrue(set.isEmpty());
        set.clear();
        assertFalse(set.isInSelectionMode());
    }
}
