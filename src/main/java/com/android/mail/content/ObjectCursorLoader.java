/*
 * Runs a content-resolver query on a background thread, wraps the rows in an ObjectCursor with
 * every model already built, and keeps the last delivered cursor in mCursor. A content observer
 * registered on the raw cursor forces a reload when its data changes. Each new delivery closes the
 * cursor it replaces, and a reset closes the one still held. loadCursor is shared with
 * SupportObjectCursorLoader.
 */
package com.android.mail.content;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

/** Loads an ObjectCursor in the background and reloads it when its rows change. */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {
    /**
     * Registered on every loaded cursor; a change notification forces a new load.
     */
    final ForceLoadContentObserver mObserver;
    protected Uri mUri;
    final String[] mProjection;
    final CursorCreator<T> mFactory;
    /**
     * Last delivered cursor; the loader closes it when it is replaced or the loader is reset.
     */
    ObjectCursor<T> mCursor;

    public ObjectCursorLoader(Context context, Uri uri, String[] projection, CursorCreator<T> factory) {
        super(context);
        if (factory == null) {
            throw new NullPointerException("The factory cannot be null");
        }
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mFactory = factory;
    }

    @Override
    public ObjectCursor<T> loadInBackground() {
        return loadCursor(getContext(), mUri, mProjection, mObserver,
                inner -> new ObjectCursor<>(inner, mFactory));
    }

    /** Makes the ObjectCursor over the rows read. */
    interface Wrapper<T> {
        ObjectCursor<T> wrap(Cursor inner);
    }

    /**
     * Reads the rows into the cursor wrap makes, watched by observer; null without rows. Both
     * loaders (framework and support) load this way.
     */
    static <T> ObjectCursor<T> loadCursor(Context context, Uri uri, String[] projection,
            ContentObserver observer, Wrapper<T> wrap) {
        final Cursor inner = context.getContentResolver().query(uri, projection, null, null, null);
        if (inner == null) {
            return null;
        }
        // Asking for the count makes the cursor read its rows now, on the loader thread rather
        // than later on the main thread.
        inner.getCount();
        inner.registerContentObserver(observer);
        final ObjectCursor<T> cursor = wrap.wrap(inner);
        // Builds every row's model while still off the main thread, so getModel on the UI side
        // reads from the cache.
        cursor.fillCache();
        return cursor;
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        // A result that arrives after reset has no one to receive it, so it is closed here.
        if (isReset()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (isStarted()) {
            super.deliverResult(cursor);
        }
        // The old cursor is closed only after the new one is delivered, so the consumer never
        // holds a closed cursor. The identity check keeps onStartLoading's redelivery of mCursor
        // from closing the cursor it just handed out.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads when content changed while the loader was stopped, or when nothing has been
        // loaded yet; otherwise the held cursor alone is shown.
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // The result of a cancelled load comes back through onCanceled, which closes it.
        cancelLoad();
    }

    @Override
    public void onCanceled(ObjectCursor<T> cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
