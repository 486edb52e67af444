package com.android.mail.browse;

/**
 * A list item that can be selected and unselected.
 */
public interface ToggleableItem {
    /** @return true if the item is selected now */
    boolean toggleSelectedState();
}
