/*
 * Adapts a Cursor to a RecyclerView adapter, one item per row, with stable item IDs read from the
 * cursor's "_id" column. Subclasses bind a row through the two-argument onBindViewHolder after the
 * cursor has been moved to that position. swapCursor replaces the data and returns the old cursor
 * for the caller to handle.
 */
package com.android.mail.ui;

import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewCursorAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {

    private Cursor mCursor;
    private int mRowIDColumn;

    public RecyclerViewCursorAdapter(final Cursor cursor) {
        this.mCursor = cursor;
        // getColumnIndexOrThrow throws if the cursor has no "_id" column; -1 marks that there is
        // no cursor.
        mRowIDColumn = cursor != null ? cursor.getColumnIndexOrThrow("_id") : -1;
        // Stable IDs rely on getItemId returning each row's "_id".
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        if (mCursor == null) {
            throw new IllegalStateException("This should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("Couldn't move cursor to position " + position);
        }

        onBindViewHolder(holder, mCursor);
    }

    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public int getItemCount() {
        if (mCursor != null) {
            return mCursor.getCount();
        }
        return 0;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    @Override
    public long getItemId(final int position) {
        if (mCursor != null && mCursor.moveToPosition(position)) {
            return mCursor.getLong(mRowIDColumn);
        }
        // Returns 0 when there is no cursor or the position is out of range.
        return 0;
    }

    public Cursor getItem(int position) {
        if(mCursor != null && mCursor.moveToPosition(position)) {
            // The shared cursor is returned positioned at the row, so its position changes with
            // the next bind or lookup.
            return mCursor;
        }else {
            return null;
        }
    }

    public Cursor swapCursor(final Cursor newCursor) {
        if (newCursor == mCursor) {
            // Swapping in the same cursor returns null rather than the current one, so a caller
            // that closes the returned cursor does not close the one in use.
            return null;
        }
        final Cursor oldCursor = mCursor;
        mCursor = newCursor;
        mRowIDColumn = newCursor != null ? newCursor.getColumnIndexOrThrow("_id") : -1;
        notifyDataSetChanged();
        return oldCursor;

    }

    public Cursor getCursor() {
        return mCursor;
    }
}
