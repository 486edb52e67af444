/*
 * Shows a list of BottomSheetItem objects on a footer toolbar with at most three buttons and sends
 * each tap's callback value to a listener. setItems stores the list, appends a "more" item when
 * two or more are given, records whether actions are enabled and redraws. Button taps come back
 * through onFooterToolbarClicked, which ignores taps past the end of the list and all taps while
 * actions are disabled.
 */
package com.calvovik.android.bottomsheet;

import com.calvovik.android.ui.RIQFooterToolbar;

import java.util.Collections;
import java.util.List;

public class RIQFooterMenuController implements RIQFooterToolbar.RIQFooterToolbarListener {

    /**
     * Number of toolbar buttons redraw fills; any later list entries are never drawn.
     */
    private static final int MAX_BOTTOM_ITEMS=3;

    public interface Listener {
        void performMessageAction(int callbackValue);
    }

    private BottomSheetItem mMoreEnabled;
    private BottomSheetItem mMoreDisabled;
    private Listener mListener;
    private RIQFooterToolbar mFooterToolbar;
    private List<BottomSheetItem> mItems;
    private boolean mEnabled;

    public RIQFooterMenuController(RIQFooterToolbar toolbar, Listener listener, BottomSheetItem more, BottomSheetItem moreDisabled) {
        // Starts with an empty list so taps before the first setItems are ignored by the size
        // check.
        mItems = Collections.emptyList();
        mFooterToolbar=toolbar;
        mFooterToolbar.setListener(this);
        mMoreEnabled=more;
        mMoreDisabled=moreDisabled;
        mListener=listener;
        mEnabled=false;
    }

    public void setItems(List<BottomSheetItem> items, boolean actionEnabled) {
        mItems=items;
        // The enabled or disabled "more" item is added to the caller's list itself, so that list
        // must accept additions; for example, two items become three, and the third button shows
        // "more".
        if (mItems.size()>=2) {
            mItems.add(actionEnabled?mMoreEnabled:mMoreDisabled);
        }
        mEnabled=actionEnabled;
        redraw();
    }

    private void redraw() {
        int numItems=mItems.size();
        // Buttons past the end of the list are hidden, and every visible button takes the same
        // enabled state.
        for (int i=0; i<MAX_BOTTOM_ITEMS; i++) {
            int position=positionToButtonPosition(i);
            if (i<numItems) {
                BottomSheetItem bottomSheetItem = mItems.get(i);
                mFooterToolbar.setButton(position, bottomSheetItem.mTitle, bottomSheetItem.mIcon);
                mFooterToolbar.setButtonVisibility(true, position);
                mFooterToolbar.setButtonEnabled(position,mEnabled);
            } else {
                mFooterToolbar.setButtonVisibility(false, position);
            }
        }
    }

    public void setVisibility(int visibility) {
        mFooterToolbar.setVisibility(visibility);
    }

    /**
     * Maps list index to toolbar button index one to one for 0 to 2 and throws for anything
     * larger.
     */
    private int positionToButtonPosition(int position) {
        switch (position) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                throw new IndexOutOfBoundsException("RIQFooterToolbar supports a max of "+MAX_BOTTOM_ITEMS+" items");
        }
    }

    @Override
    public void onFooterToolbarClicked(int position) {
        // Ignores taps on positions that have no item, such as taps before any items were set.
        if (position>=mItems.size()) {
            return;
        }
        BottomSheetItem item = mItems.get(position);
        // While actions are disabled, taps are swallowed without reaching the listener.
        if (mEnabled)
            mListener.performMessageAction(item.mCallbackValue);
    }
}
