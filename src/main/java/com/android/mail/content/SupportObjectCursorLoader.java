/*
 * Follows the same load, delivery and close rules as ObjectCursorLoader, but is built on the
 * androidx AsyncTaskLoader so it works with the support LoaderManager. The query itself goes
 * through ObjectCursorLoader.loadCursor. The wrap step is an overridable method, and the URI can
 * be changed after construction.
 */
package com.android.mail.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

/** ObjectCursorLoader for the support (androidx) loader manager; subclasses may wrap the cursor. */
public class SupportObjectCursorLoader<T> extends AsyncTaskLoader<ObjectCursor<T>> {
    final ForceLoadContentObserver mObserver;
    protected Uri mUri;
    final String[] mProjection;
    final CursorCreator<T> mFactory;
    ObjectCursor<T> mCursor;

    public SupportObjectCursorLoader(Context context, Uri uri, String[] projection, CursorCreator<T> factory) {
        super(context);
        if (factory == null) {
            throw new NullPointerException("The factory cannot be null");
        }
        mObserver = new ForceLoadContentObserver();
        mUri = uri;
        mProjection = projection;
        mFactory = factory;
    }

    /**
     * Override this to return an ObjectCursor subclass; it is called on the background thread with
     * the freshly queried cursor, before fillCache runs.
     */
    protected ObjectCursor<T> getObjectCursor(Cursor inner) {
        return new ObjectCursor<>(inner, mFactory);
    }

    @Override
    public ObjectCursor<T> loadInBackground() {
        // Same load path as ObjectCursorLoader; only the wrap step differs.
        return ObjectCursorLoader.loadCursor(getContext(), mUri, mProjection, mObserver,
                this::getObjectCursor);
    }

    @Override
    public void deliverResult(ObjectCursor<T> cursor) {
        // Results that arrive after reset are closed, because no one will receive them.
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
            // Closing the replaced cursor only after delivery means the consumer never sees a
            // closed cursor.
            oldCursor.close();
        }
    }

    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        // Reloads on a pending content change or when nothing is held yet.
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
        // Closes the cursor last delivered to the consumer; the consumer must not use it after
        // reset.
        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }

    public Uri getUri() {
        return mUri;
    }

    public void setUri(Uri uri) {
        // Changes only what the next load queries; the held cursor stays until a new load is
        // started.
        mUri = uri;
    }
}
