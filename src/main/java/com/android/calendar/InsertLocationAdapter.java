/*
 * Feeds the location picker's RecyclerView. When a location is already chosen, it takes position 0
 * and every place shifts down by one. Callers set the places and the chosen location. Each change
 * triggers a full rebind, and getItemViewType, getItemCount and onBindViewHolder all apply the
 * same one-row offset. Rows are built in code by InsertLocationViewHolder, which reports a tapped
 * place or a tap on the remove icon to the shared Listener.
 */
package com.android.calendar;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * The location picker's list: the location already chosen (with a button to remove it) on top,
 * then recent places or search results.
 */
public class InsertLocationAdapter extends RecyclerView.Adapter<InsertLocationAdapter.InsertLocationViewHolder> {
    /**
     * View types: the chosen-location row with its remove icon, and an ordinary place row.
     */
    private static final int TYPE_SELECTED = 0;
    private static final int TYPE_PLACE = 1;

    private final InsertLocationViewHolder.Listener mListener;
    private String mSelectedLocation;
    private final List<Place> mPlaces = new ArrayList<>();
    /**
     * Only stored for callers through isShowingSearchResults; it does not change how rows are
     * drawn.
     */
    private boolean mIsSearchResults;

    public InsertLocationAdapter(InsertLocationViewHolder.Listener listener, String selectedLocation) {
        mListener = listener;
        mSelectedLocation = selectedLocation;
    }

    /**
     * Empties the places but keeps the chosen-location row, if there is one.
     */
    public void clear() {
        mPlaces.clear();
        notifyDataSetChanged();
    }

    /**
     * A null list yields no places. The entries are copied into the adapter's own list, so later
     * changes to the caller's list do not change the rows.
     */
    public void setPlacesList(List<Place> places, boolean isSearchResults) {
        mPlaces.clear();
        if (places != null) {
            mPlaces.addAll(places);
        }
        mIsSearchResults = isSearchResults;
        notifyDataSetChanged();
    }

    public boolean isShowingSearchResults() {
        return mIsSearchResults;
    }

    /**
     * A null or empty value removes the top row, and every place moves up one position.
     */
    public void updateSelectedPlace(String selectedLocation) {
        mSelectedLocation = selectedLocation;
        notifyDataSetChanged();
    }

    private boolean hasSelected() {
        return !TextUtils.isEmpty(mSelectedLocation);
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with a chosen location and 3 places, getItemCount is 4, position 0 is
        // TYPE_SELECTED, and positions 1 to 3 show places 0 to 2.
        return hasSelected() && position == 0 ? TYPE_SELECTED : TYPE_PLACE;
    }

    @Override
    public int getItemCount() {
        return mPlaces.size() + (hasSelected() ? 1 : 0);
    }

    @NonNull
    @Override
    public InsertLocationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new InsertLocationViewHolder(parent, viewType == TYPE_SELECTED, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull InsertLocationViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_SELECTED) {
            holder.bindSelected(mSelectedLocation);
        } else {
            // Subtracts the chosen-location row so place positions line up with mPlaces.
            holder.bindPlace(mPlaces.get(position - (hasSelected() ? 1 : 0)));
        }
    }

    /** A row: a place (name and address) or the selected location with its remove button. */
    public static class InsertLocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * onPlaceItemClick comes from a tap on a place row; onSelectedPlaceRemoved comes from the
         * chosen row's remove icon.
         */
        public interface Listener {
            void onPlaceItemClick(Place place);

            void onSelectedPlaceRemoved();
        }

        private final Listener mListener;
        private final TextView mName;
        private final TextView mAddress;
        private final ImageView mRemove;
        /**
         * The bound place, or null on the chosen-location row; onClick uses it to decide whether
         * to report a place.
         */
        private Place mPlace;

        /**
         * The row kind is fixed when the holder is created. The chosen row makes only its remove
         * icon clickable, while a place row makes the whole row clickable. The adapter creates
         * holders per view type, so a holder is never bound as the other kind.
         */
        InsertLocationViewHolder(ViewGroup parent, boolean selected, Listener listener) {
            super(new LinearLayout(parent.getContext()));
            mListener = listener;
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setGravity(Gravity.CENTER_VERTICAL);
            int padding = parent.getResources().getDimensionPixelSize(com.calvovik.android.R.dimen.padding_medium);
            row.setPadding(padding, padding, padding, padding);
            LinearLayout texts = new LinearLayout(parent.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            mName = new TextView(parent.getContext());
            mAddress = new TextView(parent.getContext());
            texts.addView(mName);
            texts.addView(mAddress);
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (selected) {
                mRemove = new ImageView(parent.getContext());
                mRemove.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
                mRemove.setOnClickListener(this);
                row.addView(mRemove);
            } else {
                mRemove = null;
                row.setOnClickListener(this);
            }
        }

        void bindSelected(String location) {
            // Clears the place so a click on this row can never report a place.
            mPlace = null;
            mName.setText(location);
            mAddress.setVisibility(View.GONE);
        }

        void bindPlace(Place place) {
            mPlace = place;
            mName.setText(place.getName());
            mAddress.setText(place.getAddress());
            // The address line is hidden when the place has no address, so the name sits alone.
            mAddress.setVisibility(TextUtils.isEmpty(place.getAddress()) ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View v) {
            // With no listener, clicks are ignored.
            if (mListener == null) {
                return;
            }
            // Compared by identity. On place rows mRemove is null and the clicked view is the row,
            // so they never match.
            if (v == mRemove) {
                mListener.onSelectedPlaceRemoved();
            } else if (mPlace != null) {
                mListener.onPlaceItemClick(mPlace);
            }
        }
    }
}
