/*
 * Turns a flat attendee list into rows grouped by status for a RecyclerView, with an optional
 * checkbox mode. Adapter position 0 is always the fixed top label, and position p maps to mItems[p
 * - 1], so every item lookup subtracts one. setAttendeesList sorts the attendees, inserts a header
 * item before each run of equal status, and records header positions and per-status counts; in
 * checked mode it also resets mCheckedPositions. Check changes arrive from EmailAttendeeViewHolder
 * through the listener methods here. These update the states of the row, its group header and the
 * top select-all row, then report the checked attendees through Listener.
 */
package com.android.calendar.event;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.event.model.EventAttendeeAdapterItem;
import com.calvovik.android.R;
import com.calvovik.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EventAttendeesAdapter extends RecyclerView.Adapter<AbstractEventAttendeesViewHolder> implements EmailAttendeeViewHolder.Listener {

    private List<EventAttendeeItem> mItems = new ArrayList<>();
    /**
     * Adapter positions (not mItems indexes) of each header, in ascending order. Used to find a
     * row's group and to skip headers when counting.
     */
    private List<Integer> mHeaderPositions = new ArrayList<>();
    private Context mContext;
    private Listener mCheckedAttendeesChangedListener;
    private boolean mShouldUseCheckedViews;
    /**
     * Maps adapter position to 1 (checked), -1 (unchecked) or 0 (mixed, from
     * getSelectAllStatusFromCheckedSet); missing keys are read as -1. It exists only in checked
     * mode, and only after setAttendeesList has run with a non-empty list.
     */
    private SparseIntArray mCheckedPositions;
    private EventAttendeeViewHolder.Listener mAttendeeViewHolderListener;
    /**
     * Per-status attendee counts filled by setAttendeesList. Header titles show them, and
     * onHeaderClicked uses them as group lengths.
     */
    private int mPendingAttendeesCount;
    private int mAcceptedAttendeesCount;
    private int mDeclinedAttendeesCount;
    private int mTentativeAttendeesCount;

    EventAttendeesAdapter(Context context, Listener listener, EventAttendeeViewHolder.Listener attendeeViewHolderListener, boolean shouldUseCheckedViews) {
        mContext = context;
        mCheckedAttendeesChangedListener = listener;
        mAttendeeViewHolderListener = attendeeViewHolderListener;
        mShouldUseCheckedViews = shouldUseCheckedViews;
    }

    @Override
    public AbstractEventAttendeesViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        switch (viewType) {
            case 0: // attendee item
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_attendee_item, viewGroup, false);
                // For each view type, checked mode gets the checkable holder; otherwise the plain
                // holder gets the row-tap listener.
                if (mShouldUseCheckedViews) {
                    return new EmailAttendeeViewHolder(view, viewType, this);
                }
                return new EventAttendeeViewHolder(mContext, mAttendeeViewHolderListener, view, viewType);
            case 1: // header item
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_attendee_header_item, viewGroup, false);
                if (mShouldUseCheckedViews) {
                    return new EmailAttendeeViewHolder(view, viewType, this);
                }
                return new EventAttendeeViewHolder(mContext, mAttendeeViewHolderListener, view, viewType);
            case 2: // fixed top label item
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.event_attendees_fixed_top_label_item, viewGroup, false);
                if (mShouldUseCheckedViews) {
                    return new EmailAttendeeViewHolder(view, viewType, this);
                }
                return new EventAttendeeViewHolder(mContext, mAttendeeViewHolderListener, view, viewType);
            default:
                throw new IllegalArgumentException("Cannot create view holder for unknown type");
        }
    }

    @Override
    public void onBindViewHolder(AbstractEventAttendeesViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: // attendee item
                // position - 1 because position 0 is the top label, which has no item.
                CalendarEventModel.Attendee attendee = mItems.get(position - 1).getAttendee();
                if (attendee != null) {
                    EventAttendeeAdapterItem adapterItem = new EventAttendeeAdapterItem();
                    // The displayed name comes from StringUtil.firstNonEmpty, given the name first
                    // and then the email.
                    adapterItem.mAttendeeName = StringUtil.firstNonEmpty(attendee.mName, attendee.mEmail);
                    adapterItem.mAttendeeEmail = attendee.mEmail;
                    // Relationship 2 is what turns on the organizer pill.
                    adapterItem.mIsOrganizer = attendee.mRelationship == 2;
                    adapterItem.mViewType = 0;
                    if (mShouldUseCheckedViews) {
                        // Unset positions read as -1, so rows start unchecked.
                        adapterItem.mCheckedState = mCheckedPositions.get(position, -1);
                    }
                    viewHolder.bindAdapterItem(adapterItem);
                }
                break;
            case 1: // header item
                EventAttendeeAdapterItem headerAdapterItem = new EventAttendeeAdapterItem();
                headerAdapterItem.mHeaderTitle = getTitleForHeader(mItems.get(position - 1).getAttendeeGroupHeaderStatus());
                headerAdapterItem.mViewType = 1;
                headerAdapterItem.mHeaderStatus = mItems.get(position - 1).getAttendeeGroupHeaderStatus();
                if (mShouldUseCheckedViews) {
                    headerAdapterItem.mCheckedState = mCheckedPositions.get(position, -1);
                    // The header offers Unselect only when its own state is exactly 1; unchecked
                    // and mixed both show Select.
                    headerAdapterItem.mSelectHeaderTitle = mContext.getString(headerAdapterItem.mCheckedState == 1 ? R.string.unselect : R.string.select);
                }
                viewHolder.bindAdapterItem(headerAdapterItem);
                break;
            case 2: // fixed top label item
                EventAttendeeAdapterItem fixedTopLabelAdapterItem = new EventAttendeeAdapterItem();
                fixedTopLabelAdapterItem.mViewType = 2;
                fixedTopLabelAdapterItem.mFixedTopLabel = getTitleForFixedTopLabel(mShouldUseCheckedViews);
                if (mShouldUseCheckedViews) {
                    fixedTopLabelAdapterItem.mCheckedState = mCheckedPositions.get(position, -1);
                }
                viewHolder.bindAdapterItem(fixedTopLabelAdapterItem);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The top label row is counted only when there are items, so an empty list shows no rows
        // at all.
        return mItems.size() + ((!mItems.isEmpty()) ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return 2;
        }

        return mItems.get(position - 1).getViewType();
    }

    private String getTitleForHeader(int headerStatus) {
        switch (headerStatus) {
            case 3: // pending
                return mContext.getString(R.string.event_attendees_header_count_pending, mPendingAttendeesCount);
            case 1: // accepted
                return mContext.getString(R.string.event_attendees_header_count_accepted, mAcceptedAttendeesCount);
            case 2: // declined
                return mContext.getString(R.string.event_attendees_header_count_declined, mDeclinedAttendeesCount);
            case 4: // tentative
                return mContext.getString(R.string.event_attendees_header_count_maybe, mTentativeAttendeesCount);
        }
        return "";
    }

    private String getTitleForFixedTopLabel(boolean shouldUseCheckedViews) {
        if(shouldUseCheckedViews) {
            return mContext.getString(R.string.select_all);
        }
        return mContext.getString(R.string.email_attendees_label);
    }

    void setAttendeesList(List<CalendarEventModel.Attendee> attendeesList) {
        // A null or empty list returns before anything is cleared, so the previous rows stay on
        // screen.
        if (attendeesList == null || attendeesList.isEmpty()) {
            return;
        }

        mItems.clear();
        mHeaderPositions.clear();

        mPendingAttendeesCount = 0;
        mAcceptedAttendeesCount = 0;
        mDeclinedAttendeesCount = 0;
        mTentativeAttendeesCount = 0;

        // Sorts the caller's list in place. A header is added whenever an attendee's status
        // differs from the one before it, so the groups depend on this sort placing equal statuses
        // next to each other.
        Collections.sort(attendeesList);
        int currPosition = 0;

        if (!attendeesList.isEmpty()) {
            // currPosition tracks the size of mItems, so currPosition + 1 is the adapter position
            // of the header being added. Example: sorted statuses 1, 1, 2 give mItems header(1),
            // A, B, header(2), C; header positions 1 and 4; an accepted count of 2 and a declined
            // count of 1.
            int lastStatus = attendeesList.get(0).getAttendeeStatus();
            mItems.add(new EventAttendeeItem(lastStatus, 1));
            // mHeaderPositions is cleared above, so each call starts from an empty list.
            mHeaderPositions.add(currPosition + 1);
            currPosition++;

            for (CalendarEventModel.Attendee attendee : attendeesList) {
                if (attendee.getAttendeeStatus() != lastStatus) {
                    lastStatus = attendee.getAttendeeStatus();
                    mItems.add(new EventAttendeeItem(lastStatus, 1));
                    mHeaderPositions.add(currPosition + 1);
                    currPosition++;
                }

                mItems.add(new EventAttendeeItem(attendee, 0));
                currPosition++;
                // Statuses outside 1 to 4 still get rows and headers but add to no count.
                switch (attendee.getAttendeeStatus()) {
                    case 1: // accepted
                        mAcceptedAttendeesCount++;
                        break;
                    case 3: // pending
                        mPendingAttendeesCount++;
                        break;
                    case 4: // tentative
                        mTentativeAttendeesCount++;
                        break;
                    case 2: // declined
                        mDeclinedAttendeesCount++;
                }
            }
        }

        if(mShouldUseCheckedViews) {
            // Rebuilt on every list change, so all earlier checks are lost. Keys 0 to size - 1 are
            // written as -1; the last position is left to the -1 default.
            mCheckedPositions = new SparseIntArray(mItems.size() + 1);
            for (int i = 0; i < mItems.size(); i++) {
                mCheckedPositions.put(i, -1);
            }
        }

        notifyDataSetChanged();
    }

    @Override
    public void onSelectAllClicked(boolean isChecked) {
        // Covers every position, including the top label and headers, then reports the new count.
        updateCheckedSparseArray(0, getItemCount(), isChecked ? 1 : -1);
        onAttendeeCountChanged();
    }

    @Override
    public void onAttendeeClicked(int position, boolean isChecked) {
        // The row's state is stored first so the group scan below sees it.
        mCheckedPositions.put(position, isChecked ? 1 : -1);
        notifyItemChanged(position);
        updateRangeFromCheckedAttendee(position);
        onAttendeeCountChanged();
    }

    private void updateRangeFromCheckedAttendee(int currentPosition) {
        int headerIndex = 0;
        int endPosition = getItemCount();

        // Walks back from the row to the nearest header position. In the example above, a row at
        // position 5 stops at 4, giving headerIndex 1.
        while (currentPosition > 0) {
            if (mHeaderPositions.contains(currentPosition)) {
                headerIndex = mHeaderPositions.indexOf(currentPosition);
                break;
            }
            currentPosition--;
        }

        // The group ends at the next header, or at getItemCount for the last group. With headers
        // at 1 and 4 and six rows, group 0 spans positions 2 to 3, and group 1 spans only position
        // 5.
        if (headerIndex > -1 && mHeaderPositions.get(headerIndex) > 0 && mHeaderPositions.size() > headerIndex + 1) {
            endPosition = mHeaderPositions.get(headerIndex + 1);
        }

        Set<Integer> checkedSet = new HashSet<>();
        for (int i = mHeaderPositions.get(headerIndex) + 1; i < endPosition; i++) {
            checkedSet.add(mCheckedPositions.get(i, -1));
        }

        // The group's row states collapse to -1 (none checked), 0 (mixed) or 1 (all checked).
        int status = getSelectAllStatusFromCheckedSet(checkedSet);
        switch (status) {
            // None checked: both the header and the top label become unchecked.
            case -1:
                updateCheckedSparseArray(mHeaderPositions.get(headerIndex), mHeaderPositions.get(headerIndex) + 1, status); // header check
                updateCheckedSparseArray(0, 1, status); // top select all check
                break;
            // Mixed: only the top label becomes 0; the header keeps its current value.
            case 0:
                updateCheckedSparseArray(0, 1, status); // top select all check
                break;
            // All checked: reuses onHeaderClicked to check the header and its group and to
            // recompute the top label. The header's mItems index is its position - 1.
            case 1:
                onHeaderClicked(mItems.get(mHeaderPositions.get(headerIndex) - 1).getAttendeeGroupHeaderStatus(),
                        mHeaderPositions.get(headerIndex), status);
                break;
        }
    }

    @Override
    public void onHeaderClicked(int headerGroup, int position, int isChecked) {
        // Writes isChecked to the header and to the next count positions, treating the status
        // count as the group length. For example, a header at 1 with two accepted attendees sets
        // positions 1 to 3. An unknown group writes nothing but still refreshes the top label.
        switch (headerGroup) {
            case 3: // pending
                updateCheckedSparseArray(position, position + mPendingAttendeesCount + 1, isChecked);
                break;
            case 1: // accepted
                updateCheckedSparseArray(position, position + mAcceptedAttendeesCount + 1, isChecked);
                break;
            case 2: // declined
                updateCheckedSparseArray(position, position + mDeclinedAttendeesCount + 1, isChecked);
                break;
            case 4: // tentative
                updateCheckedSparseArray(position, position + mTentativeAttendeesCount + 1, isChecked);
                break;
        }

        // The top label is derived from header states alone: all headers at 1 gives 1, none at 1
        // gives -1, and a mix of 1 and -1 gives 0.
        Set<Integer> checkedSet = new HashSet<>();
        for (int headerPosition : mHeaderPositions) {
            checkedSet.add(mCheckedPositions.get(headerPosition, -1));
        }

        updateCheckedSparseArray(0, 1, getSelectAllStatusFromCheckedSet(checkedSet));
        onAttendeeCountChanged();
    }

    private void updateCheckedSparseArray(int startPosition, int endPosition, int isChecked) {
        for (int i = startPosition; i < endPosition; i++) {
            mCheckedPositions.put(i, isChecked);
        }

        // The changed rows redraw through onBindViewHolder, which reads the new states.
        notifyItemRangeChanged(startPosition, endPosition - startPosition);
    }

    private void onAttendeeCountChanged() {
        if (mCheckedAttendeesChangedListener != null) {
            int checkedAttendeesCount = 0;
            ArrayList<CalendarEventModel.Attendee> checkedAttendees = new ArrayList<>();
            // Counts only checked attendee rows: position 0 and headers are skipped, and i <=
            // mItems.size() keeps the mItems[i - 1] lookup in range.
            for (int i = 1; i <= mCheckedPositions.size(); i++) {
                if(!mHeaderPositions.contains(i) && mCheckedPositions.get(i, -1) == 1 && i <= mItems.size()) {
                    checkedAttendeesCount++;
                    checkedAttendees.add(mItems.get(i - 1).getAttendee());
                }
            }
            mCheckedAttendeesChangedListener.onCheckedAttendeesChanged(checkedAttendeesCount, checkedAttendees);
        }
    }

    private int getSelectAllStatusFromCheckedSet(Set<Integer> checkedSet) {
        if (!checkedSet.contains(1)) {
            return -1;
        }
        // A set of 0 and 1 with no -1 still counts as 1, and an empty set falls into the -1 case
        // above.
        if (checkedSet.size() > 1 && checkedSet.contains(1) && checkedSet.contains(-1)) {
            return 0;
        }
        return 1;
    }

    /**
     * Receives the number of checked attendee rows and those attendees after every check change.
     */
    interface Listener {
        void onCheckedAttendeesChanged(int count, ArrayList<CalendarEventModel.Attendee> checkedAttendees);
    }
}
