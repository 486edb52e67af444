/*
 * Callback for a bottom sheet picker. The annotations map each parameter to a named bottom sheet
 * value, so the picked list item, the picker's id and the CalendarFieldUpdateRequestDTO given when
 * the sheet was opened arrive together in onItemPicked.
 */
package com.android.calendar.event;

import com.android.calendar.event.model.CalendarFieldUpdateRequestDTO;
import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

/**
 * Told which occurrences of a recurring event a change applies to ("this event" or "all events"),
 * with the field update request the picker was opened for.
 */
public interface CalendarRecurringEventSelectorListener extends BaseBottomSheetDialogListener {
    @BottomSheetCallback
    void onItemPicked(@BottomSheetParameter("list_item") BottomSheetItem item,
            @BottomSheetParameter("picker_id") int pickerId,
            @BottomSheetParameter("parameters") CalendarFieldUpdateRequestDTO updateRequest);
}
