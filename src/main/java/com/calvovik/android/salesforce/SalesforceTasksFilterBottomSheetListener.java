/*
 * Callback contract for a task filter bottom sheet, reporting the selected filter item's position
 * under the parameter name "position".
 */
package com.calvovik.android.salesforce;

import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

public interface SalesforceTasksFilterBottomSheetListener extends BaseBottomSheetDialogListener {
    @BottomSheetCallback
    void onTaskFilterItemSelected(@BottomSheetParameter("position") int position);
}
