package com.calvovik.android.salesforce.records;

import com.calvovik.android.bottomsheet.BaseMultiSelectListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

/**
 * Interface for single/multi-select of a record.
 */
public interface SalesforceRecordPickerCallback extends BaseMultiSelectListener {
    /**
     * Callback when an item is selected. The {@code pickerId} and {@code position} are passed as
     * target parameters via {@link BottomSheetParameter}.
     */
    @BottomSheetCallback
    void onItemPicked(@BottomSheetParameter("picker_id") int pickerId,
                      @BottomSheetParameter("position") int position);
}
