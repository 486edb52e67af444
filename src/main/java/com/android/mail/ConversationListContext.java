/*
 * An immutable value of an account, a folder and an optional search query. It is made through
 * forFolder or forSearchQuery, and carried in a Bundle by toBundle and read back by forBundle. A
 * context counts as a search result only when its query is non-empty.
 */
package com.android.mail;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.mail.providers.Account;
import com.android.mail.providers.Folder;

/** What a conversation list shows: an account's folder, or the results of a search in it. */
public class ConversationListContext {
    /**
     * Keys shared by toBundle and forBundle; the two methods must use the same keys for a bundle
     * to read back.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_FOLDER = "folder";
    private static final String EXTRA_SEARCH_QUERY = "query";

    public final Account account;
    public final Folder folder;
    public final String searchQuery;

    private ConversationListContext(Account account, Folder folder, String searchQuery) {
        this.account = account;
        this.folder = folder;
        this.searchQuery = searchQuery;
    }

    public static ConversationListContext forFolder(Account account, Folder folder) {
        // A null query marks a plain folder view for isSearchResult.
        return new ConversationListContext(account, folder, null);
    }

    public static ConversationListContext forSearchQuery(Account account, Folder folder, String query) {
        // An empty or null query gives a context that isSearchResult treats as a plain folder.
        return new ConversationListContext(account, folder, query);
    }

    /** The context of a toBundle() bundle, or null for null. */
    public static ConversationListContext forBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // The class loader must be set before getParcelable so that Account and Folder can be
        // unparcelled; the bundle's default loader need not find the app's classes.
        bundle.setClassLoader(ConversationListContext.class.getClassLoader());
        return new ConversationListContext((Account) bundle.getParcelable(EXTRA_ACCOUNT),
                (Folder) bundle.getParcelable(EXTRA_FOLDER), bundle.getString(EXTRA_SEARCH_QUERY));
    }

    public static boolean isSearchResult(ConversationListContext context) {
        // A null context is not a search, and neither is a context whose query is "".
        return context != null && !TextUtils.isEmpty(context.searchQuery);
    }

    public Bundle toBundle() {
        Bundle result = new Bundle();
        result.putParcelable(EXTRA_ACCOUNT, account);
        result.putParcelable(EXTRA_FOLDER, folder);
        result.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return result;
    }
}
