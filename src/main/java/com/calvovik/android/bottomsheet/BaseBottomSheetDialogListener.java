package com.calvovik.android.bottomsheet;

/**
 * Callback base shared by every picker mode; cancel is reported with the picker id.
 */
public interface BaseBottomSheetDialogListener {
    /**
     * Called when the bottom sheet picker is cancelled.
     *
     * @param id - id to distinguish different pickers in the same fragment
     */
    void onCancelled(int id);
}
