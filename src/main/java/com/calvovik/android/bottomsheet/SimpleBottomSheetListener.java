package com.calvovik.android.bottomsheet;

/**
 * Listener interface for the simple bottom sheet
 */

public interface SimpleBottomSheetListener extends BaseBottomSheetDialogListener {
    /**
     * Called when an item in the list is selected
     * @param bottomSheetItem the item being selected
     */
    @BottomSheetCallback
    void onListItemSelected(@BottomSheetParameter("list_item") BottomSheetItem bottomSheetItem);
}
