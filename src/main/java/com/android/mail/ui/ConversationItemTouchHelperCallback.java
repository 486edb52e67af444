/*
 * Drives swipe gestures on conversation list rows through RecyclerView's ItemTouchHelper. It
 * decides which rows and directions may be swiped, paints a colored leave-behind with an icon and
 * label while a row slides, and reports a finished swipe to an ItemSwipeListener. Only view type 0
 * rows take part; other rows get no movement flags and the default drawing. The setters store the
 * action, direction inversion, snooze switch and swipe setting, and getMovementFlags, onChildDraw
 * and onSwiped read them as they stand at each call. The chosen leave-behind is cached per holder
 * in its currentLeaveBehind field, which the adapter resets to -1 on every bind.
 */
package com.android.mail.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;

public class ConversationItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives a finished swipe with the holder, its adapter position and either the configured
     * action or R.id.snooze.
     */
    public interface ItemSwipeListener {
        void onListItemSwiped(ConversationListRecyclerAdapter.ConversationItemViewHolder viewHolder,
                              int position, int action);
    }

    /**
     * Icons for the leave-behind indicator, loaded once from resources in the constructor.
     */
    private final Drawable mDeleteDrawable;
    private final Drawable mArchiveDrawable;
    private final Drawable mSnoozeDrawable;

    /**
     * Resolved color ints for the leave-behind background, one per action code.
     */
    private final int mDeleteBackgroundColor;
    private final int mArchiveBackgroundColor;
    private final int mSnoozeBackgroundColor;

    // Action to be performed on item swipe
    private int mAction;
    // 1 = swipe to trash, 2 = swiping disabled, anything else = swipe to archive
    private int mSwipeSetting;
    /**
     * When true, the two sides trade places: snooze moves to the start side and the configured
     * action to the end side.
     */
    private boolean mSwipeInverted;
    /**
     * When false, getMovementFlags clears the snooze direction, so only the action side can be
     * swiped.
     */
    private boolean mSnoozeEnabled;

    private ItemSwipeListener mItemSwipeListener;

    /**
     * dragDirs and swipeDirs go to SimpleCallback and form the base flags that getMovementFlags
     * later trims.
     */
    public ConversationItemTouchHelperCallback(Context context, int dragDirs, int swipeDirs,
                                               ItemSwipeListener itemSwipeListener) {
        super(dragDirs, swipeDirs);
        mItemSwipeListener = itemSwipeListener;

        mDeleteBackgroundColor = ContextCompat.getColor(context, R.color.delete_swipe_bg);
        mArchiveBackgroundColor = ContextCompat.getColor(context, R.color.archive_swipe_bg);
        mSnoozeBackgroundColor = ContextCompat.getColor(context, R.color.snooze_swipe_bg);

        mDeleteDrawable = ContextCompat.getDrawable(context, R.drawable.ic_trash_delete_24_white);
        mArchiveDrawable = ContextCompat.getDrawable(context, R.drawable.ic_archive_24_white);
        mSnoozeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_time_24_white);
    }

    /**
     * The value is handed to the listener unchanged for swipes on the action side; drawing does
     * not use it.
     */
    public void setSwipeAction(int action) {
        mAction = action;
    }

    public void setSwipeInverted(boolean inverted) {
        mSwipeInverted = inverted;
    }

    public void setSnoozeEnabled(boolean snoozeEnabled) {
        mSnoozeEnabled = snoozeEnabled;
    }

    public void setSwipeSetting(int swipeSetting) {
        mSwipeSetting = swipeSetting;
    }

    /**
     * The action follows the direction: START without inversion or END with inversion yields
     * mAction, and every other direction yields R.id.snooze. For example, an inverted callback
     * swiped toward START reports snooze.
     */
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // View type 0 is a conversation item
        if (viewHolder.getItemViewType() == 0) {
            ConversationListRecyclerAdapter.ConversationItemViewHolder
                    conversationHolder =
                    (ConversationListRecyclerAdapter.ConversationItemViewHolder) viewHolder;
            int swipeAction = mAction;
            if (direction == ItemTouchHelper.START && !mSwipeInverted
                    || direction == ItemTouchHelper.END && mSwipeInverted) {
                swipeAction = mAction;
            } else {
                swipeAction = R.id.snooze;
            }
            // The position is read when the swipe finishes, so it reflects the adapter's current
            // layout rather than the position at bind time.
            mItemSwipeListener.onListItemSwiped(conversationHolder,
                    conversationHolder.getAdapterPosition(), swipeAction);
        }
    }

    /**
     * Drag reordering is never accepted, so even with nonzero dragDirs no item ever moves.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * ItemTouchHelper's own cleanup does not know about the translation and alpha that onChildDraw
     * puts on the inner item view, so cleanView resets them once the swipe ends or is cancelled.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (viewHolder.getItemViewType() == 0) {
            ConversationListRecyclerAdapter.ConversationItemViewHolder
                    conversationHolder =
                    (ConversationListRecyclerAdapter.ConversationItemViewHolder) viewHolder;
            conversationHolder.cleanView();
        }
    }

    /**
     * Returning 0 makes the row neither swipeable nor draggable.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder.getItemViewType() != 0) {
            return 0;
        }

        // Swiping is disabled
        if (mSwipeSetting == 2) {
            return 0;
        }

        // For example, with swipeDirs START|END, snooze off and no inversion, the END bit is
        // cleared and only START swipes remain.
        int swipeFlags = super.getMovementFlags(recyclerView, viewHolder);
        if (!mSnoozeEnabled) {
            swipeFlags &=
                    ~makeMovementFlags(0, mSwipeInverted ? ItemTouchHelper.START
                            : ItemTouchHelper.END);
        }
        return swipeFlags;
    }

    /**
     * For conversation rows the default drawing is skipped. Only the inner ConversationItemView is
     * translated and faded, so the swipe background in the row's container stays in place and
     * shows through the gap.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView;
            TextView indicatorView;

            if (viewHolder.getItemViewType() != 0) {
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState,
                        isCurrentlyActive);
                return;
            } else {
                // Fade out the view as it is swiped out of the parent's bounds
                ConversationListRecyclerAdapter.ConversationItemViewHolder
                        conversationHolder =
                        (ConversationListRecyclerAdapter.ConversationItemViewHolder) viewHolder;
                itemView = conversationHolder.mConversationItemView;
                indicatorView = conversationHolder.mSwipeIcon;

                // Negative dX moves the item left, and that side shows snooze only when inverted;
                // positive dX shows snooze only when not inverted. A dX of exactly 0 leaves the
                // current leave-behind as it is.
                if (dX < 0) {
                    setupSwipeView(mSwipeInverted, indicatorView,
                            conversationHolder.mSwipeBackground, dX, conversationHolder);
                } else if (dX > 0) {
                    setupSwipeView(!mSwipeInverted, indicatorView,
                            conversationHolder.mSwipeBackground, dX, conversationHolder);
                }

                // Fading only starts once the item has been swiped past half the indicator width
                float offsetToStartFadingOut = indicatorView.getWidth() / 2;
                // Example: a 100 px indicator gives a threshold of 50, because getWidth()/2 is
                // integer division. dX -250 then gives dFade 200, and with a 1000 px item the
                // alpha becomes 0.8.
                float dFade =
                        Math.abs(dX) > offsetToStartFadingOut
                                ? Math.abs(dX) - offsetToStartFadingOut : 0;
                itemView.setAlpha(1f - dFade / conversationHolder.mConversationItemView.getWidth());
                itemView.setTranslationX(dX);
            }
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    /**
     * Picks action code 2 for snooze, 1 for trash when mSwipeSetting is 1, and 0 for archive
     * otherwise; these match the codes kept in currentLeaveBehind.
     */
    private void setupSwipeView(boolean snoozing, TextView indicatorView,
                                RelativeLayout background, float dX,
                                ConversationListRecyclerAdapter.ConversationItemViewHolder holder) {
        int action, bgColor, descriptionId;
        Drawable drawable;
        if (snoozing) {
            action = 2;
            drawable = mSnoozeDrawable;
            bgColor = mSnoozeBackgroundColor;
            descriptionId = R.string.snooze;
        } else {
            if (mSwipeSetting == 1) {
                action = 1;
                drawable = mDeleteDrawable;
                bgColor = mDeleteBackgroundColor;
                descriptionId = R.string.trash;
            } else {
                action = 0;
                drawable = mArchiveDrawable;
                bgColor = mArchiveBackgroundColor;
                descriptionId = R.string.archive;
            }
        }

        // Views are reconfigured only when the code differs from the holder's cached one, so later
        // frames of the same swipe skip the color, text and drawable updates. The -1 set at bind
        // forces the first frame to apply them.
        if (action != holder.currentLeaveBehind) {
            background.setBackgroundColor(bgColor);
            indicatorView.setText(descriptionId);
            indicatorView.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                    drawable,
                    null, null);
            // Gravity is START for positive dX and END otherwise; in a left-to-right layout this
            // puts the indicator in the gap the moving item uncovers.
            if (dX > 0) {
                background.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            } else {
                background.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            }

            holder.currentLeaveBehind = action;
        }
    }
}
