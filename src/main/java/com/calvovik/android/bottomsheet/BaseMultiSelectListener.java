package com.calvovik.android.bottomsheet;

import java.util.Set;

/**
 * Required for multi-select pickers, since Save casts the listener to this type.
 */
public interface BaseMultiSelectListener extends BaseBottomSheetDialogListener {

    /**
     * Called when multi select should be saved/applied.
     *
     * @param id       - id to distinguish different pickers in the same fragment
     * @param selected - positions of the selected items in the list
     */
    void onSaveMultiSelect(int id, Set<Integer> selected);

}
