/*
 * Inflates a fixed action menu and sends taps on its three items (mark unread, move to folder,
 * snooze) to one Listener. bind sets that listener and shows or hides the snooze and move-to items
 * for the given folder. A null folder hides both. Until bind has been called, every tap is
 * dropped.
 */
package com.android.mail.browse;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.android.mail.providers.Folder;
import com.calvovik.android.R;

public class RIQConversationViewActionMenu extends LinearLayout implements View.OnClickListener {

    /**
     * Set only by bind. While it is null, onClick returns without acting.
     */
    private Listener mListener;

    private View mMenuMoveTo;
    private View mMenuSnooze;

    public RIQConversationViewActionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        // Inflates into this view itself, so the findViewById calls below search the children just
        // added. Each id must exist in the layout, or the setOnClickListener call that follows
        // throws.
        LinearLayout.inflate(context, R.layout.conversation_view_action_menu, this);

        mMenuMoveTo = findViewById(R.id.menu_move_to);
        mMenuMoveTo.setOnClickListener(this);

        mMenuSnooze = findViewById(R.id.menu_snooze);
        mMenuSnooze.setOnClickListener(this);

        // Mark-as-unread is never hidden, so no field is kept for it.
        final View menuMarkAsUnread = findViewById(R.id.menu_mark_as_unread);
        menuMarkAsUnread.setOnClickListener(this);
    }

    public void bind(Folder folder, Listener listener) {
        mListener = listener;

        final boolean showMenuSnooze =
                folder != null && folder.hasSnooze();
        // GONE rather than INVISIBLE, so the remaining items close up the freed space.
        mMenuSnooze.setVisibility(showMenuSnooze ? VISIBLE : GONE);

        // Capability flag that allows moving conversations out of this folder
        final boolean showMenuMoveTo =
                folder != null && folder.supportsCapability(16384);
        mMenuMoveTo.setVisibility(showMenuMoveTo ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }

        final int viewId = v.getId();
        // Any other view id falls through the switch and does nothing.
        switch (viewId) {
            case R.id.menu_mark_as_unread:
                mListener.onMenuMarkUnreadClick();
                break;
            case R.id.menu_move_to:
                mListener.onMenuMoveToFolderClick();
                break;
            case R.id.menu_snooze:
                mListener.onMenuSnoozeClick();
                break;
        }
    }

    public static interface Listener {
        void onMenuMarkUnreadClick();
        void onMenuMoveToFolderClick();
        void onMenuSnoozeClick();
    }

}
