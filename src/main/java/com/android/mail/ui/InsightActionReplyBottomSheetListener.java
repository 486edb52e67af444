/*
 * Callback contract for a bottom sheet of insight reply actions: onListItemSelected receives the
 * chosen item together with the reply action parameters, each argument tagged with its
 * BottomSheetParameter key.
 */
package com.android.mail.ui;

import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

public interface InsightActionReplyBottomSheetListener extends BaseBottomSheetDialogListener {
    @BottomSheetCallback
    void onListItemSelected(@BottomSheetParameter("list_item") BottomSheetItem listItem,
                            @BottomSheetParameter("parameters") InsightReplyActionParameters parameters);
}
