/*
 * Callback interface for a bottom sheet that lists email template categories and reports the item
 * the user picks.
 */
package com.calvovik.android.salesforce;

import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

public interface EmailTemplateCategoryBottomSheetListener extends BaseBottomSheetDialogListener {
    /**
     * Receives the picked item under the "list_item" parameter key.
     */
    @BottomSheetCallback
    void onListItemSelected(@BottomSheetParameter("list_item") BottomSheetItem item);
}
