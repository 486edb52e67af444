package com.calvovik.android.contactiq;

import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsItem;

/**
 * Item shown in the contact IQ adapter, holding either a property list item or a closest connections item.
 */

public class ContactIQAdapterItem {
    // Instantiated with new so that they are not null in the adapter
    private ContactIQPropertyListItem mContactIQPropertyListItem = new ContactIQPropertyListItem();
    /**
     * Both fields start as empty objects. Each constructor sets only one, so the other getter
     * returns an empty item, not null.
     */
    private ClosestConnectionsItem mClosestConnectionsItem = new ClosestConnectionsItem();
    /**
     * Public and set only through setColor. It defaults to 0 until then.
     */
    public int mBackgroundColor;
    private int mViewType;

    ContactIQAdapterItem(ContactIQPropertyListItem item, int viewType) {
        mContactIQPropertyListItem = item;
        mViewType = viewType;
    }

    public ContactIQAdapterItem(ClosestConnectionsItem item, int viewType) {
        mClosestConnectionsItem = item;
        mViewType = viewType;
    }

    public ContactIQPropertyListItem getContactIQPropertyListItem() {
        return mContactIQPropertyListItem;
    }

    public ClosestConnectionsItem getClosestConnectionsItem() {
        return mClosestConnectionsItem;
    }

    /**
     * The view type picks which of the two items the adapter reads.
     */
    public int getViewType() {
        return mViewType;
    }

    public void setColor(int color) {
        mBackgroundColor = color;
    }
}
