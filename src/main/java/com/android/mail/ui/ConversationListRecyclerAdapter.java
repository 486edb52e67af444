/*
 * Feeds a RecyclerView of conversations from a ConversationCursor, laying rows out as headers,
 * then special item views, then one row per cursor entry, then an optional footer. The position
 * methods convert between list and cursor positions by subtracting the header count and the number
 * of placed special views. updateSpecialViews places the special views into a SparseArray keyed by
 * slot. It runs after construction, after each cursor swap and on every full data-set change seen
 * by the registered observer. An AccountObserver keeps the account current and refreshes the whole
 * list when row-affecting settings change.
 */
package com.android.mail.ui;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.bitmap.BitmapCache;
import com.android.mail.analytics.Analytics;
import com.android.mail.bitmap.ContactResolver;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View types: 0 = conversation, 1 = footer, 2 = header, 3 = fleeting special view.
 */
public class ConversationListRecyclerAdapter
        extends RecyclerViewCursorAdapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    private final BitmapCache mSendersImagesCache;
    private final ControllableActivity mActivity;
    private final LayoutInflater mLayoutInflater;
    private final ContactResolver mContactResolver;
    /**
     * Passed to every ConversationItemView created in onCreateViewHolder.
     */
    private final boolean mIsExchangeOrOffice365Account;
    /**
     * Receives clicks, long clicks and a callback after every bind.
     */
    private final OnItemListener mItemListener;

    /**
     * Headers fill positions 0 to size-1; the same View objects are moved into holder containers
     * when bound.
     */
    private List<View> mHeaders = new ArrayList<>();
    /**
     * When true, one extra row at the last position is the footer.
     */
    private boolean mShowFooter;

    /**
     * mFleetingViews holds every special view the adapter manages, shown or not. mSpecialViews
     * holds only the placed ones, keyed by slot counted from the first position after the headers.
     */
    private ArrayList<ConversationSpecialItemView> mFleetingViews = new ArrayList<>();
    private SparseArray<ConversationSpecialItemView> mSpecialViews = new SparseArray<>();

    private Account mAccount;
    private Folder mFolder;
    /**
     * The selection set passed into every conversation bind.
     */
    private ConversationSelectionSet mBatchConversations;


    /**
     * Refreshes the whole list only when setAccount reports a change that affects how rows look.
     */
    private final AccountObserver mAccountListener = new AccountObserver() {
        @Override
        public void onChanged(Account newAccount) {
            if (ConversationListRecyclerAdapter.this.setAccount(newAccount)) {
                // If there were changes that we need to update our UI for do it here and notify
                // down.
                ConversationListRecyclerAdapter.this.notifyDataSetChanged();
            }
        }
    };
    /**
     * Registered only while the adapter is attached to a RecyclerView.
     */
    private final RecyclerViewDataObserver mRecyclerDataObserver;

    public ConversationListRecyclerAdapter(Context context, ConversationCursor c,
            ConversationSelectionSet selectedConversations, ControllableActivity activity,
            List<ConversationSpecialItemView> specialViews, boolean isExchangeOrOffice365Account,
            OnItemListener itemListener) {
        super(c);
        mContext = context;
        mBatchConversations = selectedConversations;
        // setAccount runs with the controller's current account before the remaining fields are
        // set, and its return value is ignored here.
        setAccount(mAccountListener.initialize(activity.getAccountController()));
        mActivity = activity;

        mIsExchangeOrOffice365Account = isExchangeOrOffice365Account;
        mItemListener = itemListener;
        mSendersImagesCache = activity.getSenderImageCache();
        mContactResolver = activity
                .getContactResolver(context.getContentResolver(), mSendersImagesCache);

        // The caller's list is copied, so later changes to that list are not seen here.
        mFleetingViews = new ArrayList<>(specialViews);
        mSpecialViews = new SparseArray<>(mFleetingViews.size());

        mLayoutInflater = LayoutInflater.from(context);
        mRecyclerDataObserver = new RecyclerViewDataObserver();

        // Each special view gets a reference to this adapter.
        for (ConversationSpecialItemView view : mFleetingViews) {
            view.setAdapter(this);
        }

        // Placement reads the cursor, so it must run after super(c) has stored it.
        updateSpecialViews();
    }

    /**
     * A conversation takes its id from its cursor row. A header or special view gets
     * -(position+1), so position 0 gives -1 and position 2 gives -3. The footer gets -10, and any
     * other type gets 0.
     */
    @Override
    public long getItemId(int position) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 0: // conversation
                // Conversation items take their id from the cursor
                return super.getItemId(position - getHeaderViewsCount() - getSpecialViewsCount());
            case 2: // header
            case 3: // fleeting special view
                return -(position + 1);
            case 1: // footer
                return -10;
        }
        return 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Registering here makes updateSpecialViews run on each notifyDataSetChanged while
        // attached. The observer handles only onChanged, so item-range notifications do not
        // re-place special views.
        registerAdapterDataObserver(mRecyclerDataObserver);
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        unregisterAdapterDataObserver(mRecyclerDataObserver);
        super.onDetachedFromRecyclerView(recyclerView);
    }

    /**
     * Clear our old list of special items and walk our set of special views to figure out where
     * they should go in the list.
     */
    private void updateSpecialViews() {
        // Clearing first means a cursor that is not ready leaves no special views, so every offset
        // that uses their count drops to 0.
        mSpecialViews.clear();
        // Special views are only shown once the cursor is ready to show.
        if (!ConversationCursor.isCursorReadyToShow(getConversationCursor())) {
            return;
        }

        for (ConversationSpecialItemView specialView : mFleetingViews) {
            // onUpdate runs on every special view, hidden ones included, before its display flag
            // is read.
            specialView.onUpdate(mFolder, getConversationCursor());

            if (!specialView.getShouldDisplayInList()) {
                continue;
            }

            // Insert at the requested position, shifting any occupants down by one
            int position = specialView.getPosition();
            // Shift example: A asks for slot 0 and is stored there. B then asks for slot 0, takes
            // it, and A moves to slot 1. The chain stops at the first empty slot.
            while (specialView != null) {
                final ConversationSpecialItemView oldItem = mSpecialViews.get(position);
                mSpecialViews.put(position, specialView);
                specialView = oldItem;
                ++position;
            }
        }
    }

    /**
     * Cursor readiness and each view's onUpdate depend on the cursor, so placement is redone for
     * the new one.
     */
    @Override
    public Cursor swapCursor(Cursor c) {
        final Cursor oldCursor = super.swapCursor(c);
        updateSpecialViews();
        return oldCursor;
    }

    /**
     * Reports a change for the first account, or when the URI, importance markers, capability
     * 16384 or list icon setting differ. The new account is stored either way, and the analytics
     * dimensions are refreshed from it.
     */
    private boolean setAccount(Account newAccount) {
        boolean changed = false;
        if (mAccount == null
                || !mAccount.uri.equals(newAccount.uri)
                || mAccount.settings.importanceMarkersEnabled != newAccount.settings.importanceMarkersEnabled
                || mAccount.supportsCapability(16384) != newAccount.supportsCapability(16384)
                || mAccount.settings.convListIcon != newAccount.settings.convListIcon) {
            changed = true;
        }

        mAccount = newAccount;

        // Dimension 3 gets "true" only when convListIcon is 1; dimension 7 gets "reply" for
        // replyBehavior 0 and "reply_all" otherwise.
        Analytics.getInstance().setCustomDimension(3, Boolean.toString
                (mAccount.settings.convListIcon == 1));
        Analytics.getInstance().setCustomDimension(7, mAccount
                .settings.replyBehavior == 0 ?
                "reply" : "reply_all");
        Analytics.getInstance().setCustomDimension(8, UIProvider
                .AutoAdvance.getAutoAdvanceStr(
                mAccount.settings.getAutoAdvanceSetting()));
        return changed;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            // The inflated container also holds the swipe icon and background that the holder
            // finds by id.
            case 0: // conversation
                // Inflates the conversation item view in a container for swiping.
                final ViewGroup convItemContainer =
                        (ViewGroup) mLayoutInflater
                                .inflate(R.layout.swipe_conversation_list_item, parent, false);

                final ConversationItemView conversationItemView =
                        new ConversationItemView(mContext, mAccount.getEmailAddress(),
                                mIsExchangeOrOffice365Account);
                // The item view is added as the container's last child, so it is drawn over the
                // swipe background until onChildDraw translates it.
                convItemContainer.addView(conversationItemView);

                return new ConversationItemViewHolder(convItemContainer, conversationItemView,
                        mItemListener);
            case 1: // footer
                return new ConversationListFooterViewHolder(
                        mLayoutInflater.inflate(R.layout.conversation_list_footer_view, parent,
                                false));
            // Headers and special views share an empty FrameLayout holder, and their content is
            // attached at bind.
            case 3: // fleeting special view
            case 2: // header
                final FrameLayout view = new FrameLayout(mContext);
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return new ConversationSpecialViewHolder(view);
        }
        // Any other view type yields null.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0: // conversation
                // Conversation rows come after the headers and placed special views; with 1 header
                // and 2 special views, position 5 maps to cursor row 2.
                super.onBindViewHolder(holder, position - getHeaderViewsCount() -
                        getSpecialViewsCount());
                break;
            case 2: // header
                final ConversationSpecialViewHolder headerViewHolder =
                        (ConversationSpecialViewHolder) holder;
                headerViewHolder.mContainer.removeAllViews();
                // The header index equals the position, because headers start at position 0.
                final View convListHeader = mHeaders.get(position);
                // A View can have only one parent, and addView throws for a child that still has
                // one. The header is therefore detached from whichever container last held it.
                final ViewParent viewParentHeader = convListHeader.getParent();
                if (viewParentHeader != null) {
                    ((ViewGroup) viewParentHeader).removeView(convListHeader);
                }
                headerViewHolder.mContainer.addView(convListHeader);
                break;
            case 3: // fleeting special view
                final ConversationSpecialViewHolder fleetingViewHolder =
                        (ConversationSpecialViewHolder) holder;
                fleetingViewHolder.mContainer.removeAllViews();
                // The slot key is the position minus the header count.
                final ConversationSpecialItemView convListSpecialItem =
                        mSpecialViews.get(getSpecialViewsPos(position));
                // onGetView is called before the view is attached to the recycled container.
                convListSpecialItem.onGetView();
                final View convSpecialListView = (View) convListSpecialItem;
                final ViewParent viewParentSpecial = convSpecialListView.getParent();
                if (viewParentSpecial != null) {
                    ((ViewGroup) viewParentSpecial).removeView(convSpecialListView);
                }
                fleetingViewHolder.mContainer.addView(convSpecialListView);
        }
        // Called for every row type, the footer included.
        mItemListener.onItemBind(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Only conversation rows use the cursor. Without a folder the view keeps whatever content
        // it had before.
        ConversationCursor cursorForConversation = (ConversationCursor) cursor;
        Conversation conversation = cursorForConversation.getConversation();

        if (holder.getItemViewType() == 0) {
            ConversationItemViewHolder conversationItemViewHolder =
                    (ConversationItemViewHolder) holder;
            ConversationItemView view = conversationItemViewHolder.mConversationItemView;
            if (mFolder != null) {
                view.bind(conversation, mBatchConversations, mFolder, getCheckboxSetting(),
                        mSendersImagesCache, mContactResolver);
            }
            // -1 matches no action code, so the first swipe frame after a rebind repaints the
            // leave-behind for this reused holder.
            conversationItemViewHolder.currentLeaveBehind = -1;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in order: header, footer, special, conversation. Example: 1 header, 2
        // special views, 5 conversations and a footer give 9 rows. Position 0 is the header, 1-2
        // are special, 3-7 are conversations and 8 is the footer.
        if (mHeaders.size() > position) {
            return 2;
        }
        int itemCount = getItemCount();
        if (mShowFooter && position == itemCount - 1) {
            return 1;
        }

        // The test uses the number of placed views, so it treats slots 0 to size-1 as the special
        // rows.
        if (mSpecialViews.size() > getSpecialViewsPos(position)) {
            return 3;
        }
        return 0;
    }

    /**
     * Do any clean up on the adapter in the case we are destroying. This releases the cursor and
     * unregisters the account listener.
     */
    public final void destroy() {
        // Passing null through swapCursor also reruns updateSpecialViews.
        swapCursor(null);
        mAccountListener.unregisterAndDestroy();
    }

    /**
     * No notification is sent here, and every later position shifts by one.
     */
    public void addHeader(View view) {
        mHeaders.add(view);
    }

    public void removeHeader(View view) {
        mHeaders.remove(view);
    }

    public int getHeaderViewsCount() {
        return mHeaders.size();
    }

    public interface OnItemListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);

        void onItemBind(int position);
    }

    public class ConversationSpecialViewHolder extends RecyclerView.ViewHolder {
        /**
         * Cleared and refilled with the header or special view on each bind.
         */
        FrameLayout mContainer;

        public ConversationSpecialViewHolder(FrameLayout view) {
            super(view);
            mContainer = view;
        }
    }

    /**
     * Pairs the swipe container with its ConversationItemView and the indicator views that the
     * touch helper callback draws into.
     */
    public static class ConversationItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public ConversationItemView mConversationItemView;

        public TextView mSwipeIcon;
        public RelativeLayout mSwipeBackground;
        /**
         * The leave-behind currently shown behind the list item: 0 archive, 1 delete,
         * 2 snooze, -1 if it's unknown
         */
        int currentLeaveBehind;
        private OnItemListener mItemListener;

        public ConversationItemViewHolder(View itemView,
                                          ConversationItemView conversationItemView,
                                          OnItemListener itemListener) {
            super(itemView);
            mConversationItemView = conversationItemView;

            mSwipeIcon = (TextView) itemView.findViewById(R.id.conversation_swipe_action_icon);
            mSwipeBackground =
                    (RelativeLayout) itemView.findViewById(R.id.conversation_swipe_action_bg);

            // Clicks on the item and on its RSVP button both reach onItemClick with the current
            // adapter position; the View argument tells them apart.
            mConversationItemView.setOnClickListener(this);
            mConversationItemView.setOnLongClickListener(this);
            mConversationItemView.mRsvpButton.setOnClickListener(this);

            mItemListener = itemListener;
        }

        @Override
        public void onClick(View v) {
            mItemListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            return mItemListener.onItemLongClick(v, getAdapterPosition());
        }

        /**
         * Clean up the view. Resets the x position and alpha left over from a swipe.
         */
        public void cleanView() {
            mConversationItemView.setX(0);
            mConversationItemView.setAlpha(1f);
        }
    }

    public static class ConversationListFooterViewHolder extends RecyclerView.ViewHolder {

        public ConversationListFooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Keeps special view placement in step with full data-set changes while the adapter is
     * attached.
     */
    public class RecyclerViewDataObserver extends RecyclerView.AdapterDataObserver {
        @Override
        public void onChanged() {
            updateSpecialViews();
        }
    }

    private int getCheckboxSetting() {
        // Falls back to setting 1 when no account is set.
        return mAccount != null ? mAccount.settings.convListIcon
                : 1;
    }

    public ConversationCursor getConversationCursor() {
        return (ConversationCursor) getCursor();
    }

    public void setFolder(Folder folder) {
        mFolder = folder;
    }

    @Override
    public int getItemCount() {
        int cursorCount = super.getItemCount();
        // The base count covers only cursor rows. The example above sums 1+2+5+1 = 9, while an
        // empty cursor hides the footer as well.
        if (cursorCount > 0) {
            return getHeaderViewsCount() + getSpecialViewsCount()
                    + super.getItemCount() + getFooterViewsCount();
        }

        // With an empty cursor neither the headers nor the special views are counted.
        return 0;
    }

    public void onCabModeEntered() {
        // Indexes are read before updateSpecialViews rebuilds the array, because afterwards the
        // removed views are gone. indexOfValue gives the array index in key order, and the header
        // count turns it into a list position.
        final List<Integer> removedIndexes = new ArrayList<>();
        for (ConversationSpecialItemView view : mFleetingViews) {
            if (view.onCabModeEntered()) {
                removedIndexes.add(mSpecialViews.indexOfValue(view));
            }
        }
        updateSpecialViews();
        for (Integer i : removedIndexes) {
            notifyItemRemoved(i + getHeaderViewsCount());
        }
    }

    public void notifySpecialViewRemoved(ConversationSpecialItemView view) {
        // The position is computed before the rebuild, for the same reason as in onCabModeEntered.
        final int position = mSpecialViews.indexOfValue(view) + getHeaderViewsCount();
        updateSpecialViews();
        notifyItemRemoved(position);
    }

    public void onCabModeExited() {
        for (ConversationSpecialItemView view : mFleetingViews) {
            view.onCabModeExited();
        }
        // This reaches the registered observer, which re-places the special views after each has
        // reacted to leaving the mode.
        notifyDataSetChanged();
    }

    /**
     * Inform any special item views that are present in the list whether they are visible to the
     * user. This will be called when the list is shown and hidden and can be used by views to know
     * they are visible or not.
     *
     * @param isVisible when true, the special item is visible to the user
     *                  false when the special item is not visible
     */
    public void onConversationListVisibilityChanged(boolean isVisible) {
        for (ConversationSpecialItemView view : mFleetingViews) {
            view.onConversationListVisibilityChanged(isVisible);
        }
    }

    /**
     * Adds instance state data to the bundle that each special item view can use to save state data
     * when the application is placed in the background.
     *
     * @param outState the bundle the special item views write their state to
     */
    public void saveSpecialItemInstanceState(Bundle outState) {
        for (ConversationSpecialItemView view : mFleetingViews) {
            view.saveInstanceState(outState);
        }
    }

    public int getSpecialViewsCount() {
        return mSpecialViews.size();
    }

    public int getSpecialViewsPos(int position) {
        return position - mHeaders.size();
    }


    public int getPositionOffset(int position) {
        // Counts the rows ahead of conversations up to a position: all headers, plus every placed
        // special view whose slot is at or below the position minus the header count. Example: 1
        // header and slots 0 and 3, position 2, relative position 1, offset 2.
        int offset = getHeaderViewsCount();
        position -= offset;

        final int count = mSpecialViews.size();
        for (int i = 0; i < count; i++) {
            if (mSpecialViews.keyAt(i) <= position) {
                offset++;
            }
        }
        return offset;
    }

    public void setFooterVisibility(boolean visible) {
        // The flag changes before the notification so getItemCount already reflects the new state.
        // Hiding leaves a count equal to the old footer's index, and showing makes count-1 the new
        // footer. For example, with 10 other rows both cases use index 10.
        if (mShowFooter && !visible) {
            mShowFooter = false;
            notifyItemRemoved(getItemCount());
        } else if (!mShowFooter && visible) {
            mShowFooter = true;
            notifyItemInserted(getItemCount() - 1);
        }
    }

    /**
     * Adds one row at the end of getItemCount when the footer is shown.
     */
    public int getFooterViewsCount() {
        return mShowFooter ? 1 : 0;
    }
}
