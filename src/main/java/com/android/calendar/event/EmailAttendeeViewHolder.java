/*
 * A single view holder class serves three row kinds, chosen by viewType: an attendee row with a
 * checkbox (0), a section header with a select label (1) and a fixed select-all row (2). The
 * constructor looks up only the views for its type, so the fields for the other types stay null.
 * bindAdapterItem must therefore get an item whose mViewType matches the type the holder was built
 * with. onClick turns each tap into a Listener call that carries the adapter position or the new
 * check state.
 */
package com.android.calendar.event;

import android.view.View;
import android.widget.TextView;

import com.android.calendar.event.model.EventAttendeeAdapterItem;
import com.calvovik.android.R;
import com.calvovik.android.ui.RIQTriStateCheckBox;

public class EmailAttendeeViewHolder extends AbstractEventAttendeesViewHolder implements View.OnClickListener {

    private TextView mHeaderTitleLabel;
    private TextView mHeaderTitleSelectLabel;
    private RIQTriStateCheckBox mCheckBox;
    private TextView mEmailLabel;
    private TextView mNameLabel;
    private TextView mSelectAllLabel;
    private RIQTriStateCheckBox mSelectAllCheckBox;
    private Listener mListener;
    /**
     * A blank default, so the header click path has an item to read even before the first bind.
     */
    private EventAttendeeAdapterItem mAdapterItem = new EventAttendeeAdapterItem();

    EmailAttendeeViewHolder(View itemView, int viewType, Listener listener) {
        super(itemView);
        this.mListener = listener;
        switch (viewType) {
            case 0: // attendee row
                mCheckBox = itemView.findViewById(R.id.event_attendee_check_box);
                mNameLabel = itemView.findViewById(R.id.event_attendee_name);
                mEmailLabel = itemView.findViewById(R.id.event_attendee_secondary_info);
                // Hides the icon and shows the checkbox, which puts the shared attendee layout
                // into selection mode.
                itemView.findViewById(R.id.event_attendee_icon).setVisibility(View.GONE);
                mCheckBox.setVisibility(View.VISIBLE);
                mCheckBox.setOnClickListener(this);
                // Both the checkbox and the whole row take clicks; onClick tells them apart by
                // view id.
                itemView.setOnClickListener(this);
                break;
            case 1: // section header
                mHeaderTitleLabel = itemView.findViewById(R.id.event_attendee_header_label);
                mHeaderTitleSelectLabel = itemView.findViewById(R.id.event_attendees_header_select_label);
                mHeaderTitleSelectLabel.setVisibility(View.VISIBLE);
                mHeaderTitleSelectLabel.setOnClickListener(this);
                break;
            case 2: // fixed top "select all" label
                mSelectAllLabel = itemView.findViewById(R.id.event_attendees_fixed_top_label);
                mSelectAllCheckBox = itemView.findViewById(R.id.event_attendees_fixed_top_label_checkbox);
                itemView.findViewById(R.id.event_attendees_fixed_top_label_image).setVisibility(View.GONE);
                mSelectAllCheckBox.setVisibility(View.VISIBLE);
                mSelectAllCheckBox.setOnClickListener(this);
                // As with attendee rows, both the checkbox and its container respond to taps.
                itemView.findViewById(R.id.event_attendees_fixed_top_label_container).setOnClickListener(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void bindAdapterItem(EventAttendeeAdapterItem adapterItem) {
        this.mAdapterItem = adapterItem;
        switch (adapterItem.mViewType) {
            case 0:
                mNameLabel.setText(adapterItem.mAttendeeName);
                mEmailLabel.setText(adapterItem.mAttendeeEmail);
                // The tri-state check value; the header toggle in onClick treats 1 as fully
                // checked.
                mCheckBox.setState(adapterItem.mCheckedState);
                break;
            case 1:
                mHeaderTitleLabel.setText(adapterItem.mHeaderTitle.toUpperCase());
                mHeaderTitleSelectLabel.setText(adapterItem.mSelectHeaderTitle);
                break;
            case 2:
                mSelectAllLabel.setText(adapterItem.mFixedTopLabel);
                mSelectAllCheckBox.setState(adapterItem.mCheckedState);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_attendee_item:
                // A row tap toggles the box itself before reporting. The checkbox case below
                // reports isChecked as read after the box handled its own click.
                mCheckBox.toggle();
                mListener.onAttendeeClicked(getAdapterPosition(), mCheckBox.isChecked());
                break;
            case R.id.event_attendee_check_box:
                mListener.onAttendeeClicked(getAdapterPosition(), mCheckBox.isChecked());
                break;
            case R.id.event_attendees_header_select_label:
                // toggle: a fully checked header (1) unchecks (-1), anything else checks
                int selectionValue = mAdapterItem.mCheckedState == 1 ? -1 : 1;
                // mHeaderStatus is passed through unchanged. For example, a header whose state is
                // 1 sends -1, and a header whose state is 0 sends 1.
                mListener.onHeaderClicked(mAdapterItem.mHeaderStatus, getAdapterPosition(), selectionValue);
                break;
            case R.id.event_attendees_fixed_top_label_container:
                // Same pattern as attendee rows: a container tap toggles the box first, while a
                // checkbox tap reports the state directly.
                mSelectAllCheckBox.toggle();
                mListener.onSelectAllClicked(mSelectAllCheckBox.isChecked());
                break;
            case R.id.event_attendees_fixed_top_label_checkbox:
                mListener.onSelectAllClicked(mSelectAllCheckBox.isChecked());
                break;
            default:
                break;
        }

    }

    /**
     * The owner receives the adapter positions and check states, and each callback is invoked only
     * from the matching row kind.
     */
    interface Listener {
        void onAttendeeClicked(int adapterPosition, boolean isChecked);
        void onHeaderClicked(int headerStatus, int adapterPosition, int selectionValue);
        void onSelectAllClicked(boolean isChecked);
    }
}
