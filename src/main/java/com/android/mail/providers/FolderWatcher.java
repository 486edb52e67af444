package com.android.mail.providers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.mail.ui.ControllableActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the default inbox of each account up to date (for its unread count in the drawer): reads
 * each inbox row off the main thread and again whenever it changes, then tells the listener.
 */
public class FolderWatcher {
    /** Told when an unread count the watcher holds has changed. */
    public interface UnreadCountChangedListener {
        void onUnreadCountChange();
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final Context mContext;
    private final UnreadCountChangedListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<Uri, Folder> mInboxes = new HashMap<>();
    private final Map<Uri, ContentObserver> mObservers = new HashMap<>();

    public FolderWatcher(ControllableActivity activity, UnreadCountChangedListener listener) {
        mContext = activity.getActivityContext().getApplicationContext();
        mListener = listener;
    }

    /** Watches the inboxes of these accounts, and stops watching those of accounts gone. */
    public void updateAccountList(Account[] accounts) {
        final Map<Uri, ContentObserver> stale = new HashMap<>(mObservers);
        if (accounts != null) {
            for (Account account : accounts) {
                final Uri inbox = account.settings.defaultInbox;
                if (inbox == null) {
                    continue;
                }
                if (stale.remove(inbox) == null) {
                    startWatching(inbox);
                }
            }
        }
        for (Map.Entry<Uri, ContentObserver> e : stale.entrySet()) {
            mContext.getContentResolver().unregisterContentObserver(e.getValue());
            mObservers.remove(e.getKey());
            mInboxes.remove(e.getKey());
        }
    }

    private void startWatching(final Uri inbox) {
        ContentObserver observer = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                load(inbox);
            }
        };
        mObservers.put(inbox, observer);
        mContext.getContentResolver().registerContentObserver(inbox, false, observer);
        load(inbox);
    }

    private void load(final Uri inbox) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Folder folder = null;
                try (Cursor c = mContext.getContentResolver().query(inbox,
                        UIProvider.FOLDERS_PROJECTION, null, null, null)) {
                    if (c != null && c.moveToFirst()) {
                        folder = new Folder(c);
                    }
                }
                final Folder result = folder;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && mObservers.containsKey(inbox)) {
                            mInboxes.put(inbox, result);
                            if (mListener != null) {
                                mListener.onUnreadCountChange();
                            }
                        }
                    }
                });
            }
        });
    }

    /** The account's default inbox, or null before it is read. */
    public Folder getDefaultInbox(Account account) {
        return account == null || account.settings.defaultInbox == null ? null
                : mInboxes.get(account.settings.defaultInbox);
    }

    /** The unread count of the account's default inbox, 0 before it is read. */
    public int getUnreadCount(Account account) {
        Folder inbox = getDefaultInbox(account);
        return inbox == null ? 0 : inbox.unreadCount;
    }
}
