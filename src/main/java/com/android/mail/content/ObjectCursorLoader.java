package com.android.mail.content;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Loads an ObjectCursor in the background and reloads it when its rows change. */
public class ObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {
    final ForceLoadContentObserver mObserver;
    protected Uri mUri;
    final String[] mProjection;
    final CursorCreator<T> mFactory;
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
        final Cursor inner = getContext().getContentResolver().query(mUri, mProjection, null, null, null);
        if (inner == null) {
            return null;
        }
        inner.getCount();
        inner.registerContentObserver(mObserver);
        final ObjectCursor<T> cursor = new ObjectCursor<>(inner, mFactory);
        cursor.fillCache();
        return cursor;
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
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
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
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
