/*
 * Declares the callback a message-actions bottom sheet uses to report the chosen list item along
 * with the conversation message it acts on.
 */
package com.android.mail.ui;

import com.android.mail.browse.ConversationMessage;
import com.calvovik.android.bottomsheet.BaseBottomSheetDialogListener;
import com.calvovik.android.bottomsheet.BottomSheetCallback;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.BottomSheetParameter;

public interface EmailMsgActionsBottomSheetListener extends BaseBottomSheetDialogListener {

    /**
     * Each argument is tagged with a key: "list_item" for the chosen item and "parameters" for the
     * message.
     */
    @BottomSheetCallback
    void onListItemSelected(@BottomSheetParameter("list_item") BottomSheetItem item,
                            @BottomSheetParameter("parameters") ConversationMessage conversationMessage);

}
