/*
 * Keeps several all-day rows at one shared height: the largest height any registered client wants
 * in the current expanded state, with the arrow shown if any client asks for it. When either value
 * changes, it updates the arrow icon, the dividers and the upper-left container, then pushes the
 * height to every client through setHeight. Clients join through add and leave through remove;
 * toggleExpanded flips the mode and recomputes.
 */
package com.android.calendar.day;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;

public class DayViewAllDayManager implements AllDayManager {

    private List<AllDayNotifier> mAllDayClients = new ArrayList<>(3);
    private List<View> mDividers = new ArrayList<>(3);

    boolean mHideDividers;
    private boolean mExpanded = false;

    ImageView mAllDayArrowImageView;
    View mUpperLeftContainer;

    int mMaxHeight;
    protected boolean mLastShowArrow;
    int mLastHeight;

    protected DayViewAllDayManager(Context context, ImageView allDayArrowImageView, View upperLeftContainer,
            boolean hideDividers, View initialDivider) {
        mMaxHeight = context.getResources().getDimensionPixelSize(R.dimen.all_day_section_max_height);

        mAllDayArrowImageView = allDayArrowImageView;
        mUpperLeftContainer = upperLeftContainer;
        mHideDividers = hideDividers;
        // The initial divider goes first in mDividers and follows the same visibility rule as the
        // rest.
        initialDivider.setVisibility(mHideDividers ? View.GONE : View.VISIBLE);
        mDividers.add(initialDivider);
    }

    @Override
    public void eventsChanged() {
        final boolean expanded = mExpanded;
        boolean newShowArrow = false;
        int newAllDayMax = 0;
        for (AllDayNotifier allDayClient : mAllDayClients) {
            int clientIdealHeight;
            if (expanded) {
                clientIdealHeight = allDayClient.desiredExpandedHeight();
            } else {
                clientIdealHeight = allDayClient.desiredCollapsedHeight();
            }

            newAllDayMax = Math.max(newAllDayMax, clientIdealHeight);

            newShowArrow = newShowArrow || allDayClient.shouldShowArrow();
        }
        // Nothing is updated when both the height and the arrow flag match the last values.
        if (mLastHeight != newAllDayMax || mLastShowArrow != newShowArrow) {
            mLastHeight = newAllDayMax;
            mLastShowArrow = newShowArrow;
            handleUpperLeftCorner();
            notifyAllClients();
        }
    }
    protected void handleUpperLeftCorner() {
        if (mLastShowArrow) {
            final int iconResId = mExpanded ? R.drawable.ic_arrow_up_16_biscay :
                    R.drawable.ic_arrow_down_16_biscay;

            mAllDayArrowImageView.setImageResource(iconResId);
            mAllDayArrowImageView.setVisibility(View.VISIBLE);
        } else {
            mAllDayArrowImageView.setVisibility(View.GONE);
        }

        // Dividers hide only when hiding is enabled and no client has any all-day rows.
        final int visibility = (!mHideDividers || mLastHeight > 0) ? View.VISIBLE : View.GONE;
        for (View divider : mDividers) {
            divider.setVisibility(visibility);
        }

        // The resize is posted to run later on the UI thread; the height is capped, so a shared
        // height of 500 with a maximum of 300 gives 300.
        mUpperLeftContainer.post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup.LayoutParams layoutParams = mUpperLeftContainer.getLayoutParams();
                layoutParams.height = Math.min(mLastHeight, mMaxHeight);
                mUpperLeftContainer.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void add(AllDayNotifier view, View divider) {
        final boolean showArrow = view.shouldShowArrow();
        int clientHeight;
        if (mExpanded) {
            clientHeight = view.desiredExpandedHeight();
        } else {
            clientHeight = view.desiredCollapsedHeight();
        }

        mAllDayClients.add(view);
        mDividers.add(divider);
        view.setAllDayManager(this);
        // A taller client raises the shared height, so every client, not only the new one, must be
        // resized.
        if (clientHeight > mLastHeight) {
            mLastHeight = clientHeight;
            mLastShowArrow |= showArrow;
            handleUpperLeftCorner();
            notifyAllClients();
        } else {
            // Otherwise the shared height stands and only the new client is sized; the corner, and
            // with it every divider, is refreshed only when this client is the first to need the
            // arrow.
            boolean changeShowArrow = showArrow && !mLastShowArrow;
            if (changeShowArrow) {
                mLastShowArrow = showArrow;
                handleUpperLeftCorner();
                view.setHeight(mLastHeight, mExpanded);
            } else {
                view.setHeight(mLastHeight, mExpanded);
                final int visibility = (!mHideDividers || mLastHeight > 0) ? View.VISIBLE : View.GONE;
                divider.setVisibility(visibility);
            }
        }
    }

    @Override
    public void remove(AllDayNotifier view, View divider) {
        mAllDayClients.remove(view);
        mDividers.remove(divider);
        view.setAllDayManager(null);
        // Recomputes from the remaining clients, so removing the tallest one can shrink the shared
        // height.
        eventsChanged();
    }

    private void notifyAllClients() {
        for (AllDayNotifier allDayClient : mAllDayClients) {
            allDayClient.setHeight(mLastHeight, mExpanded);
        }
    }

    public void toggleExpanded() {
        // Flipping the mode changes which desired height each client reports, and eventsChanged
        // applies the result.
        mExpanded = !mExpanded;
        eventsChanged();
    }
}
