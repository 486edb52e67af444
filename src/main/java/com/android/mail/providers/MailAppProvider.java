package com.android.mail.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The list of all mail accounts (content://AUTHORITY/): the accounts EmailProvider serves at
 * uiaccts, kept in a cache keyed by account uri. Accounts whose first sync has not yet run are
 * left out unless the query asks for includeUnsynced=true.
 */
public class MailAppProvider extends ContentProvider {
    public static final String AUTHORITY = "com.calvovik.android.mail.accountcache";
    private static final Uri ACCOUNTS_URI = Uri.parse("content://" + AUTHORITY + "/");
    /** The accounts of the email provider. */
    private static final Uri SOURCE_URI = Uri.parse(
            com.android.emailcommon.provider.EmailContent.CONTENT_URI + "/uiaccts");
    private static final String PREFS_NAME = "MailAppProvider";

    private static MailAppProvider sInstance;

    private final Map<Uri, Account> mAccountCache = new LinkedHashMap<>();
    private ContentObserver mSourceObserver;

    public static Uri getAccountsUri() {
        return ACCOUNTS_URI;
    }

    public static MailAppProvider getInstance() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        sInstance = this;
        mSourceObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                getContext().getContentResolver().notifyChange(ACCOUNTS_URI, null);
            }
        };
        getContext().getContentResolver().registerContentObserver(SOURCE_URI, true, mSourceObserver);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final boolean includeUnsynced = Boolean.parseBoolean(uri.getQueryParameter("includeUnsynced"));
        final String[] columns = projection != null ? projection : UIProvider.ACCOUNTS_PROJECTION;
        final MatrixCursor result = new MatrixCursor(columns);
        try (Cursor source = getContext().getContentResolver().query(SOURCE_URI,
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            synchronized (mAccountCache) {
                mAccountCache.clear();
                while (source != null && source.moveToNext()) {
                    final Account account = Account.builder().buildFrom(source);
                    mAccountCache.put(account.uri, account);
                    if (!includeUnsynced && !account.isAccountReady()) {
                        continue;
                    }
                    final Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        final int index = source.getColumnIndex(columns[i]);
                        row[i] = index < 0 ? null : valueOf(source, index);
                    }
                    result.addRow(row);
                }
            }
        }
        result.setNotificationUri(getContext().getContentResolver(), ACCOUNTS_URI);
        return result;
    }

    private static Object valueOf(Cursor c, int index) {
        switch (c.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return c.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return c.getBlob(index);
            case Cursor.FIELD_TYPE_STRING:
                return c.getString(index);
            default:
                return null;
        }
    }

    /** The account of the account uri: from the cache, else read from the uri. */
    public static Account getAccountFromAccountUri(Uri accountUri) {
        final MailAppProvider provider = sInstance;
        if (provider == null || accountUri == null) {
            return null;
        }
        synchronized (provider.mAccountCache) {
            final Account cached = provider.mAccountCache.get(accountUri);
            if (cached != null) {
                return cached;
            }
        }
        try (Cursor c = provider.getContext().getContentResolver().query(accountUri,
                UIProvider.ACCOUNTS_PROJECTION, null, null, null)) {
            return c != null && c.moveToFirst() ? Account.builder().buildFrom(c) : null;
        }
    }

    /** Forgets the cached accounts and this provider's preferences (sign-out). */
    public void clearPreferences() {
        synchronized (mAccountCache) {
            mAccountCache.clear();
        }
        getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    @Override
    public String getType(Uri uri) {
        return null;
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
