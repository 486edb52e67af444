/*
 * A read-only provider that answers the search box with sender names. It queries stored messages
 * whose from list contains the typed text, newest first, and parses each from list into addresses.
 * It keeps the friendly name of every address whose name or address contains the text, ignoring
 * case. Insert, delete and update always throw.
 */
package com.android.mail.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.provider.EmailContent;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Search suggestions for the mail search box: the senders of stored messages whose name or
 * address contains the typed text (selectionArgs[0]).
 */
public class SuggestionsProvider extends ContentProvider {
    private static final String[] COLUMNS = {"_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_QUERY};
    /**
     * Checked before each message row is read, so a single row with several matching senders can
     * add more than one name past this count.
     */
    private static final int MAX_SUGGESTIONS = 10;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The older signature forwards here with no cancellation signal.
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, CancellationSignal cancellationSignal) {
        final MatrixCursor result = new MatrixCursor(COLUMNS);
        // Missing or empty text returns an empty cursor that still has the suggestion columns,
        // without touching the message store.
        final String query = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
        if (TextUtils.isEmpty(query)) {
            return result;
        }
        // A LinkedHashSet drops repeated names and keeps the newest-first order of the query.
        final Set<String> suggestions = new LinkedHashSet<>();
        // LIKE with % on both sides matches the text anywhere in the raw from list. The
        // per-address check below then keeps only the senders that match, and the cursor closes
        // when the block ends.
        try (Cursor c = getContext().getContentResolver().query(EmailContent.Message.CONTENT_URI,
                new String[]{"fromList"}, "fromList LIKE ?", new String[]{"%" + query + "%"},
                "timeStamp DESC")) {
            // Lower-cased once and compared against lower-cased names and addresses, so typing
            // "Ann" matches the name "Joanne".
            final String lower = query.toLowerCase();
            while (c != null && c.moveToNext() && suggestions.size() < MAX_SUGGESTIONS) {
                for (Address a : Address.parse(c.getString(0))) {
                    final String name = a.toFriendly();
                    if ((name != null && name.toLowerCase().contains(lower))
                            || a.getAddress().toLowerCase().contains(lower)) {
                        suggestions.add(name);
                    }
                }
            }
        }
        int id = 0;
        for (String s : suggestions) {
            // Ids count up from 0 in set order. Each name fills both the shown text and the query
            // the search box runs when that suggestion is picked.
            result.addRow(new Object[]{id++, s, s});
        }
        return result;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
