/*
 * Keeps the process-wide set of scheduled send-later messages keyed by message id, plus the one
 * currently opened for editing, and runs the confirmation dialogs for cancelling them. A caller
 * fills the map with setSendLaterEmails; editSendLater records the chosen item so compose can read
 * it back through getEditSendLater; removal updates the map and rebuilds the loader's cursor. The
 * cancel methods do not cancel anything themselves: after the user confirms, they build
 * DelayedActionIdentifierDTO entries from target time, data-source id and message id and pass them
 * to the listener's perform callbacks.
 */
package com.android.mail;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.ui.ConversationListRecyclerAdapter;
import com.android.mail.ui.SendLaterDataLoader;
import com.calvovik.android.R;
import com.calvovik.android.data.providers.DataSources;
import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendLaterDataProvider {
    /** The singleton instance of the provider **/
    private static SendLaterDataProvider mSendLaterDataProvider;

    /** The map which will hold all of the ActionSendLater DTOs **/
    private Map<String,ActionSendLaterDTO> mSendLaterMap = new HashMap<>();

    /** The single edit send later email **/
    private ActionSendLaterDTO mEditItem;

    /**
     * The perform methods receive the identifiers to act on; this class calls the on methods only
     * with status false, to report a refused or failed cancel.
     */
    public interface OnCancelledListener{
        void performCancel(List<DelayedActionIdentifierDTO> identifiers, String messageId);
        void onMessageCancelled(ConversationListRecyclerAdapter.ConversationItemViewHolder holder, boolean status, String messageId);
        void performBatchCancel(List<DelayedActionIdentifierDTO> identifiers, List<String> messageIds);
        void onBatchMessagesCancelled(boolean status, List<String> messageIds);
    }

    /** Singleton implementation **/
    public static SendLaterDataProvider getInstance(){
        // Created on the first call, and every later call returns the same instance and so the
        // same map.
        if(mSendLaterDataProvider == null) {
            mSendLaterDataProvider = new SendLaterDataProvider();
        }
        return mSendLaterDataProvider;
    }

    private SendLaterDataProvider(){}

    /** Create/Replace the map holding the send later emails **/
    public void setSendLaterEmails(Map<String,ActionSendLaterDTO> sendLaterEmails){
        // Stores the given map itself, so later removals through this provider also change the
        // caller's map.
        mSendLaterMap = sendLaterEmails;
    }

    /** Open compose to edit a send later email **/
    public void editSendLater(Context context, Account account, String messageId){
        // An id not in the map gives null, which replaces any earlier edit item and is what
        // compose receives.
        mEditItem = mSendLaterMap.get(messageId);
        RIQComposeActivity.composeSendLater(context, account, mEditItem);
    }

    /** Remove the item and repopulate the send later cursor **/
    public void removeSendLaterEmail(String messageId){
        // Removing an absent id still rebuilds the cursor from the unchanged map.
        mSendLaterMap.remove(messageId);
        SendLaterDataLoader.populateSendLaterCursor(mSendLaterMap);
    }

    /**
     * Returns the item last chosen by editSendLater, or null before any edit.
     */
    public ActionSendLaterDTO getEditSendLater(){
        return mEditItem;
    }

    /**
     * Shows a yes/no dialog and, on yes, turns the message into a single cancel identifier for the
     * listener; every other outcome reports failure for that message.
     */
    public void cancelSendLater(final Context c, final ConversationListRecyclerAdapter.ConversationItemViewHolder holder, final String messageId, final OnCancelledListener listener){
        DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is BUTTON_POSITIVE for "yes"; the "no" button lands in default.
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // The lookup happens at click time, so a message removed while the dialog
                        // is open is reported as a failed cancel.
                        ActionSendLaterDTO sendLater = mSendLaterMap.get(messageId);
                        //No longer in the set of messages
                        if(sendLater == null){
                            if(listener != null){
                                listener.onMessageCancelled(holder, false, messageId);
                            }
                        }else {
                            // The sender's display name is what is passed as the email for the
                            // data-source lookup.
                            String email = sendLater.getEmailMessage().getFrom().getDisplayName();
                            // With no data source for the sender the cancel is reported as failed.
                            AbstractDTO emailDS = DataSources.restoreDataSourceWithEmail(c, email);
                            if (emailDS == null) {
                                if (listener != null) {
                                    listener.onMessageCancelled(holder, false, messageId);
                                }
                                break;
                            }
                            DelayedActionIdentifierDTO dao = new DelayedActionIdentifierDTO();
                            dao.setTargetTime(sendLater.getTargetTime());
                            dao.setDsId(emailDS.getId());
                            dao.setUniqueEventIdentifier(messageId);

                            List<DelayedActionIdentifierDTO> actionIds = new ArrayList<>();
                            actionIds.add(dao);
                            // With a null listener a confirmed cancel has no effect at all.
                            if (listener != null) {
                                listener.performCancel(actionIds, messageId);
                            }
                        }
                        break;
                    default:
                        if(listener != null){
                            listener.onMessageCancelled(holder, false, messageId);
                        }
                        break;
                }
            }
        };

        // Not cancelable, so the dialog closes only through "yes" or "no", and both buttons share
        // the listener above.
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(false);
        builder.setTitle(R.string.send_later_delete_title);
        builder.setMessage(R.string.send_later_delete_message);
        builder.setPositiveButton(R.string.yes, cancelDialogListener);
        builder.setNegativeButton(R.string.no, cancelDialogListener);
        builder.create().show();
    }

    /**
     * Batch form of cancelSendLater: one dialog for all ids, and on yes a single
     * performBatchCancel call with the identifiers that could be built.
     */
    public void batchCancelSendLater(final Context c, final List<String> messageIds, final OnCancelledListener listener){
        DialogInterface.OnClickListener cancelDialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which){
                    case DialogInterface.BUTTON_POSITIVE:
                        List<DelayedActionIdentifierDTO> actionIds = new ArrayList<>();
                        List<String> cancelIds = new ArrayList<>();
                        // One missing message aborts the whole batch with a failure for every id,
                        // while a sender with no data source is just skipped. Only the ids with
                        // an identifier built are passed on.
                        for(String messageId : messageIds) {
                            // Example: ids [a, b, c] where b's sender has no data source gives
                            // performBatchCancel two identifiers and cancelIds [a, c]; if c were
                            // missing from the map, onBatchMessagesCancelled(false, [a, b, c])
                            // fires and nothing is performed, not even for a.
                            ActionSendLaterDTO sendLater = mSendLaterMap.get(messageId);
                            //No longer in the set of messages
                            if (sendLater == null) {
                                if (listener != null) {
                                    listener.onBatchMessagesCancelled(false, messageIds);
                                }
                                // Leaves onClick, dropping the identifiers built so far.
                                return;
                            } else {
                                String email = sendLater.getEmailMessage().getFrom().getDisplayName();
                                AbstractDTO emailDS = DataSources.restoreDataSourceWithEmail(c, email);
                                if(emailDS == null){
                                    continue;
                                }
                                DelayedActionIdentifierDTO dao = new DelayedActionIdentifierDTO();
                                dao.setTargetTime(sendLater.getTargetTime());
                                dao.setDsId(emailDS.getId());
                                dao.setUniqueEventIdentifier(messageId);
                                actionIds.add(dao);
                                cancelIds.add(messageId);
                            }
                        }
                        // An empty id list, or one where every sender is skipped, still calls
                        // performBatchCancel, with two empty lists.
                        if (listener != null) {
                            listener.performBatchCancel(actionIds, cancelIds);
                        }
                        break;
                    default:
                        if(listener != null){
                            listener.onBatchMessagesCancelled(false, messageIds);
                        }
                        break;
                }
            }
        };

        // Uses the same title and message as the single cancel dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(c);
        builder.setCancelable(false);
        builder.setTitle(R.string.send_later_delete_title);
        builder.setMessage(R.string.send_later_delete_message);
        builder.setPositiveButton(R.string.yes, cancelDialogListener);
        builder.setNegativeButton(R.string.no, cancelDialogListener);
        builder.create().show();
    }
}
