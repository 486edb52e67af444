/*
 * Shows a dialog that either snoozes the selected conversations until a time picked in a date-time
 * picker, or cancels their snooze when the current folder is the snooze folder. onCreate reads the
 * arguments, checks the stored snooze permission and starts the folder loader. When the folder
 * load finishes, it starts the emails-to-snooze loader, which turns each loaded message row into
 * an ActionSnoozeDTO in the shared static list sEmailsToSnooze. The dialog buttons then send that
 * list to an activity-scoped SnoozeSelectionViewModel. Two observers turn the view model's results
 * into progress dialogs, error dialogs, SnoozeUpdateListener callbacks, and a stored permission
 * flag.
 */
package com.android.mail.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.emailcommon.provider.EmailContent;
import com.android.emailcommon.provider.Mailbox;
import com.android.mail.preferences.AccountPreferences;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountTypeUtil;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.Utils;
import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.dto.client.ActionSnoozeDTO;
import com.calvovik.dto.client.DelayedActionItemIdType;
import com.calvovik.dto.client.ExchangeAddressDTO;
import com.calvovik.dto.client.ExchangeMessageDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * DialogFragment that also acts as the loader callback for both of its cursor loaders, so
 * onCreateLoader, onLoadFinished and onLoaderReset switch on the loader id.
 */
public class SnoozeSelectionDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Folder types passed to AddableFolderSelectorAdapter.filterFolderByType when the second
     * folder section is built; the static block below fills it.
     */
    private static final Set<Integer> FOLDER_FILTER_SET = new HashSet<Integer>(1);

    /**
     * Holds the folder sections built in onLoadFinished; its rows are scanned there to find out
     * whether any folder reports isSnooze().
     */
    private SeparatedFolderListAdapter mAdapter;
    /**
     * Taken from getLoaderManager() in onCreate and used to start, chain and destroy both loaders.
     */
    private LoaderManager mLoaderManager;

    /**
     * Refers to the progress dialog most recently opened by showProgress; dismissProgress sets it
     * back to null once it has closed a showing dialog.
     */
    private ProgressDialog mProgress;

    private Account mAccount;
    /**
     * Fixed-size list made by Arrays.asList over the argument array; its size feeds the plural
     * toasts, and its first element supplies the label segment for the thread query.
     */
    private Collection<Conversation> mConvsToBeSnoozedColl;
    /**
     * Epoch milliseconds read from the picker when the positive button is pressed; it is reset to
     * zero in onCreate, so a value from earlier use is never carried over.
     */
    private long mSelectedSnoozeTimeInMilli = 0L;

    /**
     * Built in onCreate and placed inside the snooze dialog's container, so it exists before
     * onCreateDialog runs.
     */
    private EmailDateTimePickerLayout mDateTimePicker;
    /**
     * Decides which dialog is built and whether the folder sections are built; it is also used to
     * find the inbox display name.
     */
    private Folder mCurrentFolder;

    // The emails to snooze, rebuilt from the loaded messages every time the dialog opens.
    private static Collection<ActionSnoozeDTO> sEmailsToSnooze = new ArrayList<ActionSnoozeDTO>();

    /**
     * May be null; every callback site checks it before calling.
     */
    private SnoozeUpdateListener mSnoozeListener;

    /**
     * Captured in onCreate and used as the context for dialogs, toasts, loaders and the view
     * model; onSnoozeSelectionDialogCancelled casts it to MainActivity.
     */
    private FragmentActivity mActivity;

    /**
     * Rebuilt on each press of the snooze button and handed to the listener when the snooze action
     * observer gets status 1; it stays null until the first snooze attempt.
     */
    private Map<String, Long> mSnoozedEmailIdToSnoozeTimeMap;

    /**
     * AccountPreferences instance to track/retrieve confirming snooze permission
     */
    private AccountPreferences mAccountPreferences;

    /**
     * Delegate interface to coordinate/hand off snooze options and result to the caller
     * waiting for the callback
     */
    public static interface SnoozeUpdateListener {
        /**
         * This function is invoked when the selected emails have been snoozed. It passes a map
         * of snoozed emails to snoozeTime to the callback listener.
         */
        void onSnoozedEmailListUpdated(Map<String, Long> snoozedEmailIdToSnoozeTimeMap);

        /**
         * This function is invoked when there is an error snoozing emails. The listener can show
         * an alert dialog with the error message.
         */
        void onSnoozeError(String errorMsg);
    }

    /**
     * Obtained through ViewModelProviders.of(mActivity), so it is scoped to the activity rather
     * than to this fragment, and its LiveData outlives the dialog.
     */
    private SnoozeSelectionViewModel mSnoozeSelectionViewModel;

    /**
     * Observes the snooze permission check and stores the result in the account preferences.
     */
    private final Observer<ConsumableResource<Boolean>> mSnoozePermissionResourceObserver =
            new Observer<ConsumableResource<Boolean>>() {

                @Override
                public void onChanged(final ConsumableResource<Boolean> resource) {
                    // Null or already-consumed resources are ignored, so a resource whose value
                    // was taken in an earlier branch is not acted on again.
                    if (resource == null || resource.isConsumed()) {
                        return;
                    }

                    // Dismiss any previous progress dialog.
                    switch (resource.mStatus) {
                        // Status 0 swaps any open progress dialog for one showing the confirming
                        // text; this branch does not consume the resource.
                        case 0: {
                            dismissProgress();
                            final String message = getString(R.string.confirming_snooze_action);
                            showProgress(message);
                            break;
                        }
                        // Status 2 consumes the value and shows the generic snooze error with the
                        // no-internet warning appended after a space.
                        case 2: {
                            dismissProgress();
                            resource.getValueAndConsume();
                            final String alert =
                                    getString(R.string.error_snoozing_email_message) + " "
                                    + getString(R.string.no_internet_connection_warning_msg);
                            showSnoozeErrorDialog(mActivity, alert);
                            break;
                        }
                        // Statuses 3 to 7 share one branch that shows only the generic snooze
                        // error text.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7: {
                            dismissProgress();
                            final String alert =
                                    getString(R.string.error_snoozing_email_message);
                            resource.getValueAndConsume();
                            showSnoozeErrorDialog(mActivity, alert);
                            break;
                        }
                        case 1: {
                            dismissProgress();
                            // Status 1 stores the permission result, so the next onCreate skips
                            // confirmSnoozeAction when it is true.
                            final boolean hasPermission = resource.getValueAndConsume();
                            mAccountPreferences.setIfSnoozePermission(hasPermission);
                            break;
                        }
                        default:
                            break;
                    }
                }
            };

    /**
     * Observes the snooze action result to notify the listener about the operation result.
     */
    private final Observer<ConsumableResource<Boolean>> mSnoozeActionResourceObserver =
            new Observer<ConsumableResource<Boolean>>() {

                @Override
                public void onChanged(final ConsumableResource<Boolean> resource) {
                    if (resource == null || resource.isConsumed()) {
                        return;
                    }

                    // Dismiss any previous progress dialog.
                    switch (resource.mStatus) {
                        case 0: {
                            dismissProgress();
                            // The progress text counts the selected conversations, not the DTOs in
                            // sEmailsToSnooze. Rows skipped while loading can make the two counts
                            // differ.
                            int count = mConvsToBeSnoozedColl.size();
                            String message = getResources().getQuantityString(
                                    R.plurals.numberOfEmailsToSnooze, count, count);
                            showProgress(message);
                            break;
                        }
                        // Status 2 hands the listener the no-internet text. The dialog stays open,
                        // so the user can try again.
                        case 2: {
                            dismissProgress();
                            resource.getValueAndConsume();
                            if (mSnoozeListener != null) {
                                final String internetWarning = getString(
                                        R.string.no_internet_connection_warning_msg);
                                mSnoozeListener.onSnoozeError(internetWarning);
                            }
                            break;
                        }
                        // Statuses 3 to 7 report an error with a null message and leave it to the
                        // listener to choose the text.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            dismissProgress();
                            resource.getValueAndConsume();
                            if (mSnoozeListener != null) {
                                mSnoozeListener.onSnoozeError(null);
                            }
                            break;
                        // Status 1 is the only branch that closes this dialog; it first passes the
                        // map built in snoozeSelectedEmails to the listener.
                        case 1:
                            dismissProgress();
                            resource.getValueAndConsume();
                            if (mSnoozeListener != null) {
                                mSnoozeListener.onSnoozedEmailListUpdated(
                                        mSnoozedEmailIdToSnoozeTimeMap);
                            }
                            dismiss();
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Creates the dialog for the given conversations, passing them in the fragment arguments.
     */
    public static SnoozeSelectionDialog newInstance(Account account,
            Collection<Conversation> convs, Folder currentFolder) {
        // The three argument keys written here are the ones onCreate reads back, so a renamed key
        // must change in both places.
        SnoozeSelectionDialog frag = new SnoozeSelectionDialog();
        Bundle args = new Bundle(3);
        args.putParcelable("account", account);
        // The collection is copied into an array because Bundle stores a Parcelable array;
        // onCreate turns it back into conversations with Conversation.getFromParcelableArray.
        args.putParcelableArray("target",
                convs.toArray(new Conversation[convs.size()]));
        args.putParcelable("folder", currentFolder);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdapter = new SeparatedFolderListAdapter();

        Bundle args = getArguments();

        // Missing arguments only log and return, before the account, picker, loaders and view
        // model are set up.
        if (args == null) {
            Log.e("SnoozeSelectionDialog", "Null bundle arguments while creating snooze dialog");
            return;
        }

        mAccount = args.getParcelable("account");

        Parcelable[] target = args.getParcelableArray("target");
        if (target == null) {
            Log.e("SnoozeSelectionDialog", "error getting ARG_TARGET while creating snooze dialog");
            return;
        }
        // Missing target conversations also return early, before the folder and loaders are set
        // up.
        mConvsToBeSnoozedColl = Arrays.asList(Conversation.getFromParcelableArray(target));
        mCurrentFolder = args.getParcelable("folder");

        // Clear the email list. We should create it every time the dialog opens.
        sEmailsToSnooze.clear();

        mSelectedSnoozeTimeInMilli = 0L;
        Bundle loaderArgs = new Bundle(1);

        // The full folder list URI is preferred; the plain folder list URI is used only when
        // Utils.isEmpty reports the full one as empty.
        Uri queryUri = mAccount.fullFolderListUri;
        if (Utils.isEmpty(queryUri)) {
            queryUri = mAccount.folderListUri;
        }

        loaderArgs.putParcelable("folderQueryUri", queryUri);

        mActivity = getActivity();
        // Observers are attached here because confirmSnoozeAction, a few lines below, calls into
        // the view model and its result must reach mSnoozePermissionResourceObserver.
        setupViewModel();

        // The picker is tagged with this dialog's screen name and uses the activity's fragment
        // manager; the time zone picker is hidden and a suggested-date layout is added.
        mDateTimePicker = new EmailDateTimePickerLayout(mActivity);
        mDateTimePicker.initialize("SnoozeSelectionDialogFragment",
                mActivity.getSupportFragmentManager(), false);
        // Do Not show timezone selection option
        mDateTimePicker.setTimeZonePickerVisibility(View.GONE);
        mDateTimePicker.setSuggestedDateLayout(new SuggestedDateTimePickerLayoutEmail(mActivity));
        // The picker caps the selectable date at 59 days from now.
        mDateTimePicker.setNumberOfDaysFromNowForMaxDate(59);

        DataSourceManager.getDataSourceIdForAccount(mActivity, mAccount);
        // Kick off loader to check current folder
        mLoaderManager = getLoaderManager();
        // Starts the chain: the folder load finishes in onLoadFinished, which starts the
        // emails-to-snooze loader and destroys this one.
        mLoaderManager.initLoader(FOLDER_LOADER_ID, loaderArgs, this);

        // Check if the user has permission to snooze
        mAccountPreferences = new AccountPreferences(mActivity, mAccount.getEmailAddress());
        // The server permission check runs only while the stored flag is false; a true result
        // stored by the permission observer skips it on later opens.
        if (!mAccountPreferences.getIfSnoozePermission()) {
            confirmSnoozeAction();
        }
        // Assigned after the loader starts; onLoadFinished and both snooze actions read it.
        mAccountTypeUtil = AccountTypeUtil.getInstance(mActivity);
    }

    private AccountTypeUtil mAccountTypeUtil;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Calls setupViewModel again with the same observers and the same owner, so the LiveData
        // subscriptions stay in place.
        setupViewModel();
    }

    @Override
    public void onDestroyView() {
        // Closes any open progress dialog before the dialog view goes away, so it does not stay on
        // screen after the fragment's view is gone.
        dismissProgress();
        super.onDestroyView();
        // Detaches both observers from the activity-scoped LiveData, so results that arrive later
        // do not reach this fragment.
        mSnoozeSelectionViewModel.getSnoozePermissionLiveData()
                .removeObserver(mSnoozePermissionResourceObserver);
        mSnoozeSelectionViewModel.getSnoozeActionResultLiveData()
                .removeObserver(mSnoozeActionResourceObserver);
    }

    /**
     * Gets the shared view model and subscribes both observers with this fragment as lifecycle
     * owner; it is called from onCreate, onActivityCreated and snoozeSelectedEmails.
     */
    private void setupViewModel() {
        mSnoozeSelectionViewModel = ViewModelProviders.of(mActivity)
                .get(SnoozeSelectionViewModel.class);
        mSnoozeSelectionViewModel.getSnoozePermissionLiveData()
                .observe(this, mSnoozePermissionResourceObserver);
        mSnoozeSelectionViewModel.getSnoozeActionResultLiveData()
                .observe(this, mSnoozeActionResourceObserver);
    }

    /**
     * Returns the display name of the current folder if it is the inbox, otherwise "Inbox".
     */
    public String getLocalizedInboxFolderName() {
        // Only when the current folder is the inbox is its display name read from the Mailbox row
        // with the same id; any other folder falls back to the literal "Inbox".
        if (mCurrentFolder.isInbox()) {
            long currentId = mCurrentFolder.id;
            return
                    Mailbox.restoreMailboxWithId(mActivity, currentId).mDisplayName;
        } else {
            return "Inbox";
        }
    }

    /**
     * Dismisses the progress dialog if it is showing.
     */
    private void dismissProgress() {
        // Dismisses only a dialog that is currently showing; a dialog that is not showing keeps
        // its reference.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Builds a new indeterminate, non-cancelable dialog each time; both observers call
     * dismissProgress first, so an older dialog is closed before the new one is shown.
     */
    private void showProgress(String message) {
        mProgress = new ProgressDialog(getContext());
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.setMessage(message);
        mProgress.show();
    }

    @Override
    public void onDestroy() {
        // Destroys both loader ids, because the chain may end before the second loader has
        // finished.
        mLoaderManager.destroyLoader(FOLDER_LOADER_ID);
        mLoaderManager.destroyLoader(EMAILS_TO_SNOOZE_LOADER_ID);
        super.onDestroy();
    }

    /**
     * Builds the snooze dialog: the title and question, with the date-time picker inside a
     * FrameLayout container.
     */
    private Dialog createSnoozeDialog() {
        FrameLayout container = new FrameLayout(mActivity);

        // The positive button is given a null listener here; its real handler is set in onShow, so
        // a press does not close the dialog automatically.
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity, R.style.RIQAppThemedAlertDialogTheme)
                        .setTitle(R.string.snooze_email_title)
                        .setMessage(R.string.snooze_email_question)
                        .setPositiveButton(R.string.ok, null)
                        .setNeutralButton(R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        final String cancelViewId = "btn_snooze_email_no";
                                        final String cancelIQScreenName = "SnoozeSelectionDialogFragment";
                                        TrackingClient.logClick(cancelViewId, cancelIQScreenName);
                                        // The Cancel button refreshes the folders and sends the
                                        // cancelled broadcast, the same as a back-press cancel.
                                        onSnoozeSelectionDialogCancelled();
                                    }
                                });

        builder.setView(container);
        container.addView(mDateTimePicker);
        final AlertDialog alertDialog = builder.create();
        // Set the positive button listener after showing so the dialog is not dismissed on click
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String snoozeButtonId = "btn_snooze_email";
                        final String snoozeIQScreenName = "SnoozeSelectionDialogFragment";
                        TrackingClient.logClick(snoozeButtonId, snoozeIQScreenName);
                        // Reads the picker's calendar as epoch milliseconds at the moment of the
                        // press; snoozeSelectedEmails then rejects any time already in the past.
                        mSelectedSnoozeTimeInMilli =
                                mDateTimePicker.getSelectedCalendar().getTimeInMillis();
                        snoozeSelectedEmails();
                    }
                });

            }
        });
        return alertDialog;
    }

    /**
     * Builds the cancel-snooze dialog: a yes/no question with an empty container and no picker.
     */
    private Dialog createUnsnoozeDialog() {
        FrameLayout container = new FrameLayout(mActivity);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(mActivity, R.style.RIQAppThemedAlertDialogTheme)
                        .setTitle(R.string.cancel_snooze_title)
                        .setMessage(R.string.cancel_snooze_question)
                        .setPositiveButton(R.string.cancel_snooze_yes_option,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final String uncnoozeDialogYesViewId =
                                                        "btn_cancel_snooze_email";
                                                final String  cancelIQScreenName =
                                                        "SnoozeSelectionDialogFragment";
                                                TrackingClient.logClick(uncnoozeDialogYesViewId,
                                                        cancelIQScreenName);
                                                // The yes button keeps the default dialog behaviour,
                                                // so the dialog closes as cancelSnoozedEmails starts
                                                // the request.
                                                cancelSnoozedEmails();
                                            }
                                        })
                        .setNeutralButton(R.string.cancel_snooze_no_option,
                                // Broadcast when the user doesn't want to unsnooze.
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing not to unsnooze runs the same cancel path as
                                        // the snooze dialog's Cancel button.
                                        onSnoozeSelectionDialogCancelled();
                                    }
                                });

        builder.setView(container);
        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When the current folder reports isSnooze(), the dialog offers to cancel the snooze; for
        // any other folder it offers the time picker.
        if (mCurrentFolder.isSnooze()) {
            return createUnsnoozeDialog();
        } else {
            return createSnoozeDialog();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press or outside touch runs the same refresh and broadcast as the cancel buttons.
        onSnoozeSelectionDialogCancelled();
    }

    /**
     * Asks the activity's folder controller to refresh the folders, then sends a local broadcast
     * whose action string is this class's name plus "_cancelled".
     */
    private void onSnoozeSelectionDialogCancelled() {
        ((MainActivity) mActivity).getFolderController().requestFolderRefresh();
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(new Intent(
                "com.android.mail.ui.SnoozeSelectionDialog_cancelled"));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Both loader ids are handled here; any other id reaches the throw at the end.
        switch (id) {
            case FOLDER_LOADER_ID:
                // The folder URI comes from the bundle built in onCreate.
                Uri folderQueryUri = args.getParcelable("folderQueryUri");
                return new CursorLoader(mActivity, folderQueryUri,
                        UIProvider.FOLDERS_PROJECTION, null, null, null);

            case EMAILS_TO_SNOOZE_LOADER_ID:

                // Both query forms need at least one conversation, so an empty or null collection
                // throws instead of building an empty query.
                if (mConvsToBeSnoozedColl == null
                        || !mConvsToBeSnoozedColl.iterator().hasNext()) {
                    // At least one conversation is needed to build the query.
                    Log.e("SnoozeSelectionDialog", "Error getting message conversation list");
                    throw new IllegalArgumentException("Error getting conversations. " +
                            "Insufficient arguments for loader id: " + id);
                }

                // The preference chooses between a thread-based query built from conversation ids
                // and a message-based query built from message ids.
                boolean isConversationViewDisabled =
                        MailPrefs.get(mActivity).isConversationViewDisabled();

                if (!isConversationViewDisabled) { // Conversation (Thread) based
                    StringBuilder uiThreadListuri = new StringBuilder("uithreadlist/");

                    // The first conversation's URI path must have at least three segments; its
                    // third segment, the label part, is used for the whole query.
                    Conversation refConv = mConvsToBeSnoozedColl.iterator().next();
                    List<String> path = refConv.messageListUri.getPathSegments();

                    if (path.size() < 3) {
                        Log.e("SnoozeSelectionDialog", "Error getting message conversation list");
                        throw new IllegalArgumentException("Error getting conversations. " +
                                "Insufficient arguments for loader id: " + id);
                    }

                    // The path.get(2) contains labels. path.get(1) contains the unique mailbox
                    String labels = path.get(2);

                    // sep is empty before the first id and "," after it, so the ids are joined
                    // with commas and no comma leads the list.
                    String sep = "";
                    for (Conversation conv : mConvsToBeSnoozedColl) {
                        // A conversation whose path has two or fewer segments is logged and left
                        // out. For example, segments [a, 12, L] and [a, 15, L] give
                        // "uithreadlist/12,15" before the labels are added.
                        if (conv.messageListUri.getPathSegments().size() > 2) {
                            uiThreadListuri.append(sep);
                            String conversationId = conv.messageListUri.getPathSegments().get(1);
                            uiThreadListuri.append(conversationId);
                            sep = ",";
                        } else {
                            Log.e("SnoozeSelectionDialog", "Error getting message conversation list");
                        }
                    }

                    // The labels from the first conversation close the path, so the example
                    // becomes "uithreadlist/12,15/L".
                    uiThreadListuri.append("/").append(labels);

                    // The URI is a content URI on the EmailContent authority, with the joined path
                    // built above.
                    Uri lastUri = new Uri.Builder()
                            .scheme("content")
                            .authority(com.android.emailcommon.provider.EmailContent.AUTHORITY)
                            .path(uiThreadListuri.toString())
                            .build();

                    return new CursorLoader(mActivity, lastUri,
                            UIProvider.MESSAGE_PROJECTION, null, null, null);
                } else {
                    // List of Emails based (not conversation based)
                    StringBuilder selection = new StringBuilder();
                    // Builds an IN clause with one placeholder for each message id, so the ids are
                    // passed as selection arguments rather than written into the SQL text.
                    selection.append("_id");
                    selection.append(" IN (");

                    // Collect the message id of every conversation to snooze.
                    List<String> ids = new ArrayList<String>();
                    for (Conversation conv : mConvsToBeSnoozedColl) {
                        // The message id is taken from the last path segment of each
                        // conversation's message list URI.
                        String messageId = conv.messageListUri.getLastPathSegment();
                        ids.add(messageId);
                    }
                    String[] selectionArgs = new String[ids.size()];

                    // Each id adds one placeholder, with a comma after every one but the last. For
                    // example, ids [7, 9] give "_id IN (?,?)" with arguments {"7","9"}.
                    for (int i = 0; i < ids.size(); i++) {
                        selection.append("?");
                        selectionArgs[i] = ids.get(i);
                        if (i < ids.size() - 1) {
                            selection.append(",");
                        }
                    }
                    selection.append(")");

                    Uri lastUri = new Uri.Builder()
                            .scheme("content")
                            .authority(com.android.emailcommon.provider.EmailContent.AUTHORITY)
                            .path("uimessagelist")
                            .build();

                    // The filtered query runs against the "uimessagelist" path with the message
                    // projection.
                    return new CursorLoader(mActivity, lastUri,
                            UIProvider.MESSAGE_PROJECTION,
                            selection.toString(), selectionArgs, null);
                }

            default:
                break;
        }

        // Only a loader id that matches neither case reaches this throw.
        throw new IllegalArgumentException("unknown loader id :" + id);
    }

    /**
     * Folder type used to filter the folders shown in the snooze folder section
     */
    static {
        // The only type added to the filter set used for the second folder section.
        FOLDER_FILTER_SET.add(32768);
    }

    /**
     * Loader ids used by initLoader, destroyLoader and the switches in the loader callbacks.
     */
    private static final int EMAILS_TO_SNOOZE_LOADER_ID = 1;
    private static final int FOLDER_LOADER_ID = 0;

    /**
     * Always logs, but shows the alert only when there is a context, the fragment is still added,
     * and the text is not empty.
     */
    private void showSnoozeErrorDialog(Context activity, String alert) {
        Log.e("SnoozeSelectionDialog", "Error snoozing emails");
        if (activity == null || !isAdded() || TextUtils.isEmpty(alert)) {
            return;
        }
        new AlertDialog.Builder(activity, R.style.RIQAppThemedAlertDialogTheme)
                .setTitle(R.string.error_snoozing_email_title).setMessage(alert)
                .setPositiveButton(R.string.ok, null).setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // If we are either not in the right state, or if any argument is missing, bail out.
        if (data == null || mActivity == null) {
            // A null cursor, or an activity not yet captured, leaves the chain at this point, so
            // the second loader is not started.
            return;
        }

        switch (loader.getId()) {
            case FOLDER_LOADER_ID:
                // Folder sections are built only when the current folder is not the snooze folder;
                // in every case the chain then starts the emails loader and drops this one.
                if (!mCurrentFolder.isSnooze()) {
                    mAdapter.clearSections();
                    // The first section holds the system folders from the cursor and is added only
                    // when it has rows.
                    FolderSelectorAdapter adapterS = new SystemFolderSelectorAdapter(
                            mActivity, data, R.layout.single_folders_view,
                            mCurrentFolder);

                    if (adapterS.getCount() > 0) {
                        mAdapter.addSection(adapterS);
                    }

                    // The second section uses only the folders whose type passes
                    // FOLDER_FILTER_SET, in hierarchical form, and is added only when it has rows.
                    FolderSelectorAdapter adapter = new
                            SnoozeFolderHierarchicalFolderSelectorAdapter(mActivity,
                            AddableFolderSelectorAdapter.filterFolderByType(data,
                                    FOLDER_FILTER_SET), R.layout.single_folders_view,
                            mCurrentFolder);

                    if (adapter.getCount() > 0) {
                        mAdapter.addSection(adapter);
                    }

                    // Now check and see if we have a Snooze imap folder
                    int count = mAdapter.getCount();
                    // The search checks every row in both sections and stops at the first folder
                    // that reports isSnooze().
                    boolean isSnoozeFolderAvailable = false;
                    for (int i = 0; i < count && !isSnoozeFolderAvailable; i++) {
                        FolderSelectorAdapter.FolderRow folderRow =
                                (FolderSelectorAdapter.FolderRow) mAdapter.getItem(i);
                        isSnoozeFolderAvailable = folderRow.getFolder().isSnooze();
                    }

                    // With no snooze folder among the rows, the stored permission is cleared and
                    // checked again on the server, and a toast tells the user.
                    if (!isSnoozeFolderAvailable) {
                        // In case we don't have a Snooze folder available handle it on client side
                        Toast.makeText(mActivity, R.string.error_finding_snooze_folder_message, Toast.LENGTH_SHORT).show();

                        // Reset user preference to recheck for snooze action permission.
                        mAccountPreferences.setIfSnoozePermission(false);
                        confirmSnoozeAction();
                        Log.e("SnoozeSelectionDialog", "Error getting snooze folder");
                    }
                }
                // Now begin our next loader, the emails to snooze loader.
                mLoaderManager.initLoader(EMAILS_TO_SNOOZE_LOADER_ID, null, this);
                // And, we're done with the folder loader for now.
                mLoaderManager.destroyLoader(FOLDER_LOADER_ID);
                break;

            case EMAILS_TO_SNOOZE_LOADER_ID:
                // Build a snooze DTO for every loaded message. Gmail messages are identified by
                // their server id, other accounts by sender, subject and timestamp.
                sEmailsToSnooze.clear();

                // Every cursor row becomes at most one DTO; rows that cannot be parsed are skipped
                // with continue.
                while (data.moveToNext()) {
                    ActionSnoozeDTO dto = new ActionSnoozeDTO();

                    // The syncServerId column is read only for accounts that isGmailAccount
                    // accepts, where it becomes the item id.
                    int arg = data.getColumnIndex("syncServerId");

                    if (mAccountTypeUtil.isGmailAccount(mAccount)) {
                        dto.setItemId(data.getString(arg));
                        dto.setItemIdType(DelayedActionItemIdType.GMAIL_MESSAGE_ID);
                    } else {
                        // For other accounts, the message is identified by its sender, subject and
                        // timestamp; a row with an empty fromList is skipped.
                        String fromList = data.getString(data.getColumnIndex("fromList"));

                        if (TextUtils.isEmpty(fromList)) {
                            Log.e("SnoozeSelectionDialog", "Error parsing Exchange emails");
                            continue;
                        }

                        // Only the first address in fromList is used, both as the display name and
                        // as the email of the sender.
                        Rfc822Token[] list = Rfc822Tokenizer.tokenize(fromList);

                        if ((list == null) || (list.length <= 0)) {
                            Log.e("SnoozeSelectionDialog", "Error parsing Exchange emails");
                            continue;
                        }

                        String fromDisplayName = list[0].getName();
                        String fromAddress = list[0].getAddress();
                        ExchangeMessageDTO exchangeMessageDTO = new ExchangeMessageDTO();
                        ExchangeAddressDTO exchangeAddressDTO = new ExchangeAddressDTO(
                                fromDisplayName, fromAddress);
                        exchangeMessageDTO.setFrom(exchangeAddressDTO);

                        arg = data.getColumnIndex("subject");
                        exchangeMessageDTO.setSubject(data.getString(arg));

                        arg = data.getColumnIndex("timeStamp");
                        // Defaults to zero when the timestamp string cannot be parsed; a null
                        // string also throws NumberFormatException, so it gives zero too.
                        long receivedTime = 0L;
                        try {
                            receivedTime = Long.parseLong(data.getString(arg));
                        } catch (NumberFormatException nfe) {
                            Log.e("SnoozeSelectionDialog", "Invalid email receive time");
                        }
                        // The same time is stored as both sent and received;
                        // getSnoozedEmailsMapKey uses the received one.
                        exchangeMessageDTO.setDateTimeSent(receivedTime);
                        exchangeMessageDTO.setDateTimeReceived(receivedTime);
                        dto.setExchangeMessage(exchangeMessageDTO);
                    }

                    // Specify which snooze folder in SIQ inbox
                    dto.setToFolder("SalesforceIQ/Snooze");

                    // Every kept DTO has its destination folder set but no target time or source
                    // folder; snoozeSelectedEmails fills those in later.
                    sEmailsToSnooze.add(dto);
                }
                // The loader is destroyed once the list is built, so a later change to the data
                // does not rebuild sEmailsToSnooze.
                mLoaderManager.destroyLoader(EMAILS_TO_SNOOZE_LOADER_ID);
                break;

            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Do this for folder loader only
        if (loader.getId() == FOLDER_LOADER_ID) {
            // Only the folder loader fills mAdapter, so only its reset clears the sections.
            mAdapter.clearSections();
        }
    }

    /**
     * Asks the server whether a snooze from the inbox to the snooze folder is allowed; the answer
     * arrives through mSnoozePermissionResourceObserver.
     */
    private void confirmSnoozeAction() {
        final String dataSourceId = DataSourceManager.getDataSourceIdForAccount(mActivity, mAccount);
        // With no data source id for the account, the check cannot run, so only the permission
        // error dialog is shown.
        if (dataSourceId == null) {
            final String alert = getString(R.string.error_confirming_snooze_permission_message);
            showSnoozeErrorDialog(mActivity, alert);
            return;
        }
        // Check the snooze permission with a snooze action from the inbox to the snooze folder
        ActionSnoozeDTO actionSnoozeDTO = new ActionSnoozeDTO();
        // The permission check uses the same folder pair as a real snooze: the snooze folder as
        // destination and the inbox name as source.
        actionSnoozeDTO.setToFolder("SalesforceIQ/Snooze");
        String inbox = getLocalizedInboxFolderName();
        actionSnoozeDTO.setFromFolder(inbox);
        String message = getString(R.string.confirming_snooze_action);
        Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
        toast.show();
        // Requires setupViewModel to have run, which onCreate does before calling this method.
        mSnoozeSelectionViewModel.checkSnoozePermission(dataSourceId, actionSnoozeDTO);
    }

    private void snoozeSelectedEmails() {
        // Snooze time should be greater than current time. In case it is not, then
        // show an error and return.
        if (mSelectedSnoozeTimeInMilli < System.currentTimeMillis()) {
            // Only a time strictly earlier than now is rejected, so a time equal to the current
            // millisecond passes on to the request.
            final String alert = getString(R.string.error_snooze_invalid_time);
            showSnoozeErrorDialog(mActivity, alert);
            Log.e("SnoozeSelectionDialog", "Snooze time is less than the current time");
            return;
        }

        // A missing data source id stops the snooze with the generic error dialog.
        final String dataSourceId = DataSourceManager.getDataSourceIdForAccount(mActivity, mAccount);
        if (dataSourceId == null) {
            final String alert = getString(R.string.error_snoozing_email_message);
            showSnoozeErrorDialog(mActivity, alert);
            return;
        }

        // The toast counts the selected conversations, as the progress message does.
        int count = mConvsToBeSnoozedColl.size();
        String message = getResources().getQuantityString(R.plurals.numberOfEmailsToSnooze, count,
                count);
        Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
        toast.show();

        // A new map on each press, so keys from an earlier attempt do not reach the listener.
        mSnoozedEmailIdToSnoozeTimeMap = new HashMap<String, Long>();
        // Read once before the loop, so every DTO in one request carries the same scheduled time.
        long snoozeScheduledTime = System.currentTimeMillis();
        // Set the selected snooze time for every email and the inbox as its fromFolder, and
        // keep a map of email to snooze time.
        String inbox = getLocalizedInboxFolderName();
        // The key form is chosen per account: the item id, or sender plus subject plus received
        // time.
        boolean isExchangeAccount = mAccountTypeUtil.isExchangeOrOffice365Account(mAccount);
        // Each DTO gets the same target time. DTOs whose keys are equal collapse into one map
        // entry, as two messages with the same sender, subject and received time would.
        for (ActionSnoozeDTO emailToSnooze : sEmailsToSnooze) {
            // Populate emailToSnooze with selected snooze time
            emailToSnooze.setTargetTime(mSelectedSnoozeTimeInMilli);
            // Set when the snooze was scheduled
            emailToSnooze.setSnoozeScheduledTime(snoozeScheduledTime);
            // also keep a map of email2snoozetime, which is used later
            mSnoozedEmailIdToSnoozeTimeMap.put(
                    getSnoozedEmailsMapKey(emailToSnooze, isExchangeAccount),
                    mSelectedSnoozeTimeInMilli);
        }

        // Every DTO is given the inbox name as its source folder, whatever folder the dialog was
        // opened from.
        for (ActionSnoozeDTO emailToSnooze : sEmailsToSnooze) {
            emailToSnooze.setFromFolder(inbox);
        }

        // Subscribes the observers again before the request, so the result of snoozeEmails reaches
        // mSnoozeActionResourceObserver.
        setupViewModel();
        mSnoozeSelectionViewModel.snoozeEmails(dataSourceId, sEmailsToSnooze);
    }

    private void cancelSnoozedEmails() {
        // Cancels the snooze for the DTOs built by the emails loader; a missing data source id
        // shows the snooze error dialog instead.
        final String dataSourceId = DataSourceManager.getDataSourceIdForAccount(mActivity,mAccount);
        if (dataSourceId == null) {
            final String alert = getString(R.string.error_snoozing_email_message);
            showSnoozeErrorDialog(mActivity, alert);
            return;
        }

        // The toast uses the cancel plural, counted over the selected conversations.
        int count = mConvsToBeSnoozedColl.size();
        String message = getResources().getQuantityString(R.plurals.numberOfEmailsToCancelSnooze,
                count, count);
        Toast toast = Toast.makeText(mActivity, message, Toast.LENGTH_LONG);
        toast.show();

        boolean isExchangeOrOffice365Account =
                mAccountTypeUtil.isExchangeOrOffice365Account(mAccount);
        // Passes the DTO list, the account-type flag and the account's moveToInbox setting; no
        // observer branch here calls dismiss for this request.
        mSnoozeSelectionViewModel.cancelSnoozedEmails(dataSourceId, isExchangeOrOffice365Account,
                sEmailsToSnooze, mAccount.settings.moveToInbox);

    }

    /**
     * Builds a map from each DTO's key to its own target time; DTOs with a null key are left out,
     * and a later DTO overwrites an earlier one with the same key.
     */
    public static Map<String, Long> getSnoozedEmailIdToSnoozeTimeMap(
            List<ActionSnoozeDTO> snoozedEmailsList, boolean isExchangeOrOffice365Account) {
        Map<String, Long> snoozedEmailIdToSnoozeTimeMap = new HashMap<String,Long>();
        for (ActionSnoozeDTO emailToSnooze : snoozedEmailsList) {
            String key = getSnoozedEmailsMapKey(emailToSnooze, isExchangeOrOffice365Account);
            if (key != null) {
                snoozedEmailIdToSnoozeTimeMap.put(key, emailToSnooze.getTargetTime());
            }
        }
        return snoozedEmailIdToSnoozeTimeMap;
    }

    /**
     * Keys match the ones built in snoozeSelectedEmails: the item id as it is for other accounts,
     * or the concatenated sender, subject and received time.
     */
    public static String getSnoozedEmailsMapKey(ActionSnoozeDTO emailToSnooze,
            boolean isExchangeOrOffice365Account) {
        if (emailToSnooze == null) {
            return null;
        }

        String key = emailToSnooze.getItemId();
        if (!isExchangeOrOffice365Account) {
            return key;
        }

        StringBuilder keyBuilder = new StringBuilder();
        ExchangeMessageDTO exchangeMessageDTO = emailToSnooze.getExchangeMessage();
        // A DTO with no ExchangeMessageDTO has no key in that mode, so callers such as
        // getSnoozedEmailIdToSnoozeTimeMap skip it.
        if (exchangeMessageDTO == null) {
            return null;
        }

        // Null parts are left out, not written as text, so a sender "s", a null subject and a
        // received time of 1000 give "s1000".
        if (exchangeMessageDTO.getFrom() != null) {
            String emailAddress = exchangeMessageDTO.getFrom().getEmail();
            if (emailAddress != null) keyBuilder.append(emailAddress);
        }

        String subject = exchangeMessageDTO.getSubject();
        if (subject != null) keyBuilder.append(subject);

        // The received time is always appended, and it is zero when the timestamp could not be
        // parsed. For example, sender "s", subject "Hi" and time 1000 give "sHi1000".
        keyBuilder.append(String.valueOf(exchangeMessageDTO.getDateTimeReceived()));

        return keyBuilder.toString();
    }

    /**
     * The listener should be set before a snooze or cancel result arrives, because both observers
     * skip the callback while it is null.
     */
    public void setSnoozeUpdateListener(SnoozeUpdateListener snoozeUpdateListener) {
        mSnoozeListener = snoozeUpdateListener;
    }
}
