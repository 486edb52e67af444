/*
 * Adds a remote search request to the inherited suggestion query. For search text of at least two
 * characters it queues background work with the text and the stored organization address book id,
 * and it always returns the superclass's cursor.
 */
package com.android.mail.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.android.mail.providers.SuggestionsProvider;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.sync.RequestService;

public class RIQSuggestionsProvider extends SuggestionsProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder, CancellationSignal cancellationSignal) {
        // selectionArgs must hold at least one element, and the first one is the search text.
        String searchString = selectionArgs[0];
        // Example: "a" only queries locally, while "ab" also queues a request.
        if (searchString.length() >= 2) {
            Intent intent = new Intent(getContext().getApplicationContext(), RequestService.class);
            intent.putExtra("content", 14);
            intent.putExtra("search_query", searchString);
            intent.putExtra("address_book_id", RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationAddressBookId());
            RequestService.enqueueWork(getContext(), intent);

        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }
}
