/*
 * Concatenates child list adapters so a ListView sees one list. A merged position is walked
 * through the children in order, subtracting each child's count until it falls inside one child,
 * which then answers for its local position. View types are moved into separate ranges by adding
 * the total type count of the earlier children. One shared observer, registered on every child,
 * forwards their change and invalidation events as the merged adapter's own.
 */
package com.android.mail.browse;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows several adapters one after the other as one list. A change in any of them is a change
 * of the whole.
 */
public class MergedAdapter<T extends ListAdapter> extends BaseAdapter {
    private final List<T> mAdapters = new ArrayList<>();
    /**
     * Shared by all children, so setAdapters must unregister it from the old set before
     * registering it on the new one.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    /** The adapter and the position inside it of a position of the whole. */
    private static final class LocalAdapterPosition<T> {
        final T mAdapter;
        final int mLocalPosition;

        LocalAdapterPosition(T adapter, int localPosition) {
            mAdapter = adapter;
            mLocalPosition = localPosition;
        }
    }

    @SafeVarargs
    public final void setAdapters(T... adapters) {
        // Unregistering the old children first stops adapters that are no longer shown from
        // triggering refreshes of this list.
        for (T adapter : mAdapters) {
            adapter.unregisterDataSetObserver(mObserver);
        }
        mAdapters.clear();
        mAdapters.addAll(Arrays.asList(adapters));
        for (T adapter : mAdapters) {
            adapter.registerDataSetObserver(mObserver);
        }
        notifyDataSetChanged();
    }

    /**
     * Example: children with counts 3 and 5, position 4. Since 4 is not below 3, remaining becomes
     * 1, which is below 5, giving the second child at local position 1.
     */
    private LocalAdapterPosition<T> getAdapterOffsetForItem(int position) {
        int remaining = position;
        for (T adapter : mAdapters) {
            final int count = adapter.getCount();
            if (remaining < count) {
                return new LocalAdapterPosition<>(adapter, remaining);
            }
            remaining -= count;
        }
        // Reached when the position is at or beyond the summed counts, including any position when
        // there are no children.
        throw new IllegalArgumentException("position " + position + " is past the end");
    }

    @Override
    public int getCount() {
        int count = 0;
        for (T adapter : mAdapters) {
            count += adapter.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        final LocalAdapterPosition<T> result = getAdapterOffsetForItem(position);
        return result.mAdapter.getItem(result.mLocalPosition);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the merged positions themselves, not ids from the children.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int count = 0;
        for (T adapter : mAdapters) {
            count += adapter.getViewTypeCount();
        }
        // A ListView needs at least one view type, so an empty merge still reports 1.
        return Math.max(count, 1);
    }

    @Override
    public int getItemViewType(int position) {
        // Each adapter's types follow the types of the adapters before it.
        int typeOffset = 0;
        int remaining = position;
        for (T adapter : mAdapters) {
            final int count = adapter.getCount();
            if (remaining < count) {
                final int type = adapter.getItemViewType(remaining);
                // Negative types such as IGNORE_ITEM_VIEW_TYPE pass through unshifted. Example: if
                // the first child has two types, the second child's type 1 becomes 3.
                return type < 0 ? type : typeOffset + type;
            }
            remaining -= count;
            typeOffset += adapter.getViewTypeCount();
        }
        // A position beyond every child gets a view type that is never recycled, instead of
        // failing.
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        for (T adapter : mAdapters) {
            if (!adapter.areAllItemsEnabled()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        final LocalAdapterPosition<T> result = getAdapterOffsetForItem(position);
        return result.mAdapter.isEnabled(result.mLocalPosition);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final LocalAdapterPosition<T> result = getAdapterOffsetForItem(position);
        return result.mAdapter.getView(result.mLocalPosition, convertView, parent);
    }
}
