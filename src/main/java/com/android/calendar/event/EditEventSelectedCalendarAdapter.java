/*
 * A RecyclerView adapter that shows one calendar per row, with a color swatch, the calendar name
 * and the account name. It forwards row taps to a listener supplied by the owning screen. Each
 * view holder remembers the item it last bound, so a tap reports the calendar currently shown in
 * that recycled row.
 */
package com.android.calendar.event;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarItem;
import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;

public class EditEventSelectedCalendarAdapter extends RecyclerView.Adapter<EditEventSelectedCalendarAdapter.SelectedCalendarViewHolder> {

    /**
     * The adapter's own list; setCalendarItems replaces its contents, so later changes to the
     * caller's list are not seen.
     */
    private List<CalendarItem> mCalendarItems = new ArrayList<>();
    private SelectedCalendarViewHolder.Listener mListener;

    EditEventSelectedCalendarAdapter(SelectedCalendarViewHolder.Listener listener) {
        this.mListener = listener;
    }

    @NonNull
    @Override
    public SelectedCalendarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.selected_calendar_item, parent, false);
        return new SelectedCalendarViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull SelectedCalendarViewHolder holder, int position) {
        holder.bind(mCalendarItems.get(position));
    }

    @Override
    public int getItemCount() {
        return mCalendarItems.size();
    }

    /**
     * Clears the list, then copies the given elements, so the old rows never mix with the new
     * ones. notifyDataSetChanged redraws every row because no finer change is computed.
     */
    public void setCalendarItems(List<CalendarItem> calendarItems) {
        this.mCalendarItems.clear();
        this.mCalendarItems.addAll(calendarItems);
        notifyDataSetChanged();
    }

    public static class SelectedCalendarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Listener mListener;
        private ImageView mColorView;
        private TextView mCalendarName;
        private TextView mAccountName;
        /**
         * Set in bind, so a click reports the calendar currently bound to this recycled row.
         */
        private CalendarItem mCalendarItem;

        SelectedCalendarViewHolder(View itemView, Listener listener) {
            super(itemView);
            this.mListener = listener;
            this.mColorView = itemView.findViewById(R.id.selected_calendar_item_color);
            this.mCalendarName = itemView.findViewById(R.id.selected_calendar_calendar_name);
            this.mAccountName = itemView.findViewById(R.id.selected_calendar_account_name);
            itemView.setOnClickListener(this);
        }

        public void bind(CalendarItem item) {
            this.mCalendarItem = item;
            this.mColorView.setBackgroundColor(item.mCalendarColor);
            this.mCalendarName.setText(item.mCalendarName);
            this.mAccountName.setText(item.mAccountName);
        }

        @Override
        public void onClick(View v) {
            // The click listener sits on itemView, so a tap is forwarded only if the row's root
            // view carries the id selected_calendar_item_container.
            if(v.getId() == R.id.selected_calendar_item_container) {
                if (this.mListener != null) {
                    this.mListener.onCalendarSelected(mCalendarItem);
                }
            }
        }

        /**
         * Package-private; EditEventSelectCalendarFragment implements it.
         */
        interface Listener {
            void onCalendarSelected(CalendarItem calendarItem);
        }
    }
}
