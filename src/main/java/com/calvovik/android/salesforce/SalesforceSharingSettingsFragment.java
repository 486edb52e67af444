/*
 * Lets the user choose how one Salesforce event is shared (with everyone, with selected
 * collaboration groups, or only with themselves) and sends that choice to the Salesforce API.
 * newInstance packs the data source ids, the allowed options, the groups and the event's current
 * sharing result into arguments, and onCreate unpacks them into fields. onCreateDialog builds the
 * views and enables only the allowed options; row and radio button taps then change
 * mSelectedSharingStatus. The Save handler installed in onShow either dismisses, shows a warning
 * about other owners, shows a notice, or starts SalesforceUpdateSharingSettingsLoader, whose
 * result onLoadFinished reports through Listener before dismissing. The group DTOs in
 * mGroupSelectionByIdMap are handed to the groups adapter, and Cancel writes their original flags
 * back.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.PluralsRes;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmCollaborationGroup;
import com.calvovik.android.data.model.SalesforceCrmEventSharingResult;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.SalesforceApiService;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupDTO;
import com.calvovik.crmprovider.dto.client.CrmCollaborationGroupEventDTO;
import com.calvovik.crmprovider.dto.client.CrmCreateResponseDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingRequestDTO;
import com.calvovik.crmprovider.dto.client.CrmEventSharingResultDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is the click, checked-change, dialog-show and loader callback, so every listener
 * registered below points back to this fragment.
 */
public class SalesforceSharingSettingsFragment extends DialogFragment
                                               implements View.OnClickListener,
                                                          CompoundButton.OnCheckedChangeListener,
                                                          DialogInterface.OnShowListener,
                                                          LoaderManager.LoaderCallbacks {

    /**
     * The only id onCreateLoader accepts; onLoadFinished ignores results carrying any other id.
     */
    private static final int SALESFORCE_UPDATE_SHARING_SETTINGS_LOADER = 0;
    /**
     * Keys for the fragment arguments written by newInstance and read in onCreate; the data source
     * key is reused in the loader bundle.
     */
    private static final String SALESFORCE_DATASOURCE_ID = "salesforce_datasource_id";
    private static final String SALESFORCE_ACTIVITY_GROUPS = "salesforce_activity_groups";
    private static final String SALESFORCE_SHARING_AVAILABLE_OPTIONS = "salesforce_sharing_available_options";
    private static final String SALESFORCE_EVENT_SHARING_RESULT = "salesforce_event_sharing_result";

    /**
     * The email data source and event id type keys appear in both bundles; the event id, selected
     * status and group keys appear only in the loader bundle built by
     * doUpdateSalesforceSharingSettings.
     */
    private static final String EMAIL_DATA_SOURCE_ID = "email_datasource_id";
    private static final String EVENT_ID = "event_id";
    private static final String EVENT_ID_TYPE = "event_id_type";
    private static final String SELECTED_SALESFORCE_SHARING_STATUS = "selected_salesforce_sharing_status";
    private static final String SHARE_TO_GROUPS = "share_to_groups";

    private static final String FRAGMENT_NAME = "SalesforceSharingSettingsFragment";
    /**
     * These values are compared with mSelectedSharingStatus, looked up in
     * mSharingAvailableOptions, and sent unchanged as the request status.
     */
    private static final String SHARE_STATUS_EVERYONE = "EVERYONE";   // Share with everyone
    private static final String SHARE_STATUS_MY_GROUPS = "MY_GROUPS"; // Share only to selected user groups
    private static final String SHARE_STATUS_ONLY_ME = "ONLY_ME";     // Don't share

    /**
     * Copied from the arguments in onCreate and later copied into the loader bundle, so they must
     * be set before Save is pressed.
     */
    private String mSalesforceDataSourceId;
    private String mEmailDataSourceId;
    private String mEventId;
    private String mEventIdType;
    /**
     * Set only when the host activity implements Listener; each callback site checks for null.
     */
    private Listener mListener;
    /**
     * Null until setHostView gets a non-null view; read only when reporting success.
     */
    private WeakReference<View> mHostViewWeakReference = null;

    /**
     * The current status is the server's value when the dialog opened; the selected status starts
     * equal to it, follows the user's taps, and is reset to it when an update fails.
     */
    private String mCurrentSharingStatus = null;
    private String mSelectedSharingStatus = null;
    /**
     * Stays null when no options were passed, and then isSharingStatusSupported disables every
     * option.
     */
    private HashMap<String, Boolean> mSharingAvailableOptions = null;
    /**
     * All groups the user may share to, shown in the adapter only while the groups option is
     * selected.
     */
    private List<CrmCollaborationGroupDTO> mSharingGroups = new ArrayList<>();
    /**
     * Keyed by group id; the values are the same DTOs given to the adapter, so selection changes
     * land here.
     */
    private Map<String, CrmCollaborationGroupEventDTO> mGroupSelectionByIdMap = new HashMap<>();
    /**
     * Snapshot of each group's shared flag at open time, used only by Cancel to undo selection
     * changes.
     */
    private Map<String,Boolean> mOriginalGroupSelectionFlagByIdMap = new HashMap<>();
    /**
     * Replaced in onCreate only when a result argument exists; otherwise the Save handler queries
     * this empty instance for other owners.
     */
    private CrmEventSharingResultDTO mSalesforceCrmEventSharingResult = new CrmEventSharingResultDTO();

    // TextView to show the dialog title
    private TextView mSharingSettingsTitle;

    // TextViews and RadioButtons for Share, Share to groups and Don't Share options
    private TextView mSharingStatusPublicLabel;
    /**
     * The label and radio button of each option are enabled or disabled together by the init
     * layout methods.
     */
    private RadioButton mSharingStatusPublicRadioButton;

    private TextView mSharingStatusPrivateLabel;
    private RadioButton mSharingStatusPrivateRadioButton;

    private TextView mSharingStatusGroupsLabel;
    private RadioButton mSharingStatusGroupsRadioButton;

    // Containers of the sharing options
    private View mSharingStatusContainer;
    /**
     * Each row container is clickable only when its option is supported and then routes taps to
     * onClick.
     */
    private View mSharingStatusPublicContainer;
    private View mSharingStatusGroupsContainer;
    private View mSharingStatusPrivateContainer;

    // Progress Bar and TextView for the sharing messages
    private ProgressBar mSharingSettingsProgressBar;
    /**
     * The message view is shown only in warning mode; the progress bar only while the update runs.
     */
    private TextView mSharingSettingsMessage;

    // CoordinatorLayout container and RecyclerView adapter for group sharing status
    private CoordinatorLayout mSharingStatusCoordinatorLayout;
    /**
     * Receives the group list and selection map, and supplies the selected group ids for
     * validation and for the request.
     */
    private SalesforceSharingGroupsAdapter mSharingGroupsAdapter;

    // Whether the dialog currently shows a warning about other owners of the event
    private boolean mIsDialogWarningMode = false;


    /**
     * Implemented by the host activity: it receives failure text, success with the host view and
     * chosen status, and taps on an owner's name in a warning.
     */
    public interface Listener {
        void onUpdateSalesforceSharingSettingsFailed(String error);
        void onUpdateSalesforceSharingSettingsSuccess(View hostView, String selectedStatus);
        void onContactPersonClick(String email, String contactName);
    }

    /**
     * An empty option map or group list is left out of the arguments, so onCreate treats it like
     * null; the sharing result is always stored, even when null.
     */
    public static SalesforceSharingSettingsFragment newInstance(String salesforceDataSourceId,
                                                                String emailDataSourceId,
                                                                String eventIdType,
                                                                HashMap<String, Boolean> sharingAvailableOptions,
                                                                ArrayList<SalesforceCrmCollaborationGroup> activityGroups,
                                                                SalesforceCrmEventSharingResult eventSharingResult) {
        SalesforceSharingSettingsFragment fragment = new SalesforceSharingSettingsFragment();

        // The 6 is only an initial capacity for the bundle.
        Bundle args = new Bundle(6);
        args.putString(SALESFORCE_DATASOURCE_ID, salesforceDataSourceId);
        args.putString(EMAIL_DATA_SOURCE_ID, emailDataSourceId);
        args.putString(EVENT_ID_TYPE, eventIdType);

        if (sharingAvailableOptions != null && !sharingAvailableOptions.isEmpty()) {
            args.putSerializable(SALESFORCE_SHARING_AVAILABLE_OPTIONS, sharingAvailableOptions);
        }

        if (activityGroups != null && !activityGroups.isEmpty()) {
            args.putParcelableArrayList(SALESFORCE_ACTIVITY_GROUPS, activityGroups);
        }

        // A null result is stored as null, and onCreate then keeps the default empty DTO.
        args.putParcelable(SALESFORCE_EVENT_SHARING_RESULT, eventSharingResult);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null view is ignored and keeps any earlier reference; the weak reference lets the view be
     * collected, in which case success reports a null host view.
     */
    public void setHostView(View hostView) {
        if (hostView != null) {
            mHostViewWeakReference = new WeakReference<>(hostView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener comes from the activity rather than from the caller of newInstance.
        Activity activity = getActivity();
        if (activity instanceof Listener) {
            mListener = (Listener) activity;
        }

        Bundle args = getArguments();
        if (args != null) {
            mSalesforceDataSourceId = args.getString(SALESFORCE_DATASOURCE_ID);
            mEmailDataSourceId = args.getString(EMAIL_DATA_SOURCE_ID);
            mEventIdType = args.getString(EVENT_ID_TYPE);

            Serializable sharingAvailableOptionsMap = args.getSerializable(SALESFORCE_SHARING_AVAILABLE_OPTIONS);
            // The instanceof test guards the unchecked cast; any other type leaves the options
            // null.
            if (sharingAvailableOptionsMap != null &&
                sharingAvailableOptionsMap instanceof HashMap) {
                //noinspection unchecked
                mSharingAvailableOptions = (HashMap<String, Boolean>) sharingAvailableOptionsMap;
            }

            ArrayList<SalesforceCrmCollaborationGroup> activityGroups = args.getParcelableArrayList(SALESFORCE_ACTIVITY_GROUPS);
            // Groups are appended to the list created at field initialization.
            if (activityGroups != null && !activityGroups.isEmpty()) {
                mSharingGroups.addAll(activityGroups);
            }

            CrmEventSharingResultDTO crmEventSharingResult = (CrmEventSharingResultDTO) args.getParcelable(SALESFORCE_EVENT_SHARING_RESULT);
            if (crmEventSharingResult != null) {
                // When no result exists, mEventId and both statuses stay null, so no radio button
                // starts checked.
                mSalesforceCrmEventSharingResult = crmEventSharingResult;

                mEventId = crmEventSharingResult.getEventId();
                mCurrentSharingStatus = crmEventSharingResult.getCurrentStatus();
                // Starting equal lets Save dismiss at once when the user changes nothing outside
                // the groups option.
                mSelectedSharingStatus = mCurrentSharingStatus;

                List<CrmCollaborationGroupEventDTO> groupSelectionList = crmEventSharingResult.getActivityGroups();
                if (groupSelectionList != null && !groupSelectionList.isEmpty()) {
                    // For each group both its DTO and its original flag are recorded; if an id
                    // repeats, the later entry wins in both maps.
                    mOriginalGroupSelectionFlagByIdMap.clear();
                    for (CrmCollaborationGroupEventDTO groupDTO : groupSelectionList) {
                        mGroupSelectionByIdMap.put(groupDTO.getGroupId(), groupDTO);
                        mOriginalGroupSelectionFlagByIdMap.put(groupDTO.getGroupId(), groupDTO.isEventSharedToGroup());
                    }
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Track this page view event
        TrackingClient.logPageView(FRAGMENT_NAME);

        Activity activity = getActivity();

        // No parent is given because AlertDialog supplies the container for the custom view.
        View rootView = activity.getLayoutInflater().inflate(R.layout.dialog_salesforce_sharing_settings, null);

        // TextView to show the dialog title
        mSharingSettingsTitle = rootView.findViewById(R.id.sfdc_sharing_settings_title);

        // TextView to show the sharing status messages
        mSharingSettingsMessage = rootView.findViewById(R.id.sfdc_sharing_settings_message);

        // Container for the sharing options, and Progress Bar shown while updating
        mSharingStatusContainer = rootView.findViewById(R.id.sfdc_sharing_status_container);
        mSharingSettingsProgressBar = rootView.findViewById(R.id.sfdc_sharing_settings_progress_bar);

        // Items for sharing status "Public"
        mSharingStatusPublicContainer = rootView.findViewById(R.id.sfdc_sharing_status_public_container);
        mSharingStatusPublicLabel = rootView.findViewById(R.id.sfdc_sharing_status_public_label);
        mSharingStatusPublicRadioButton = rootView.findViewById(R.id.sfdc_sharing_status_public_radio_button);

        // CoordinatorLayout for showing sharing group messages
        mSharingStatusCoordinatorLayout = rootView.findViewById(R.id.sfdc_sharing_status_coordinator_layout);

        // Items for sharing status "Share With User Groups"
        mSharingStatusGroupsContainer = rootView.findViewById(R.id.sfdc_sharing_status_groups_container);
        mSharingStatusGroupsLabel = rootView.findViewById(R.id.sfdc_sharing_status_groups_label);
        mSharingStatusGroupsRadioButton = rootView.findViewById(R.id.sfdc_sharing_status_groups_radio_button);

        // RecyclerView for displaying all groups to select sharing status to, and the RecyclerView adapter
        RecyclerView sharingGroupsRecyclerView = rootView.findViewById(R.id.sfdc_sharing_settings_groups_recycler_view);
        WorkaroundLinearLayoutManager linearLayoutManager = new WorkaroundLinearLayoutManager(activity);
        sharingGroupsRecyclerView.setLayoutManager(linearLayoutManager);
        mSharingGroupsAdapter = new SalesforceSharingGroupsAdapter(activity, FRAGMENT_NAME);
        // The adapter starts with every group; the switch below empties it again unless the status
        // is MY_GROUPS.
        mSharingGroupsAdapter.setItemsWithGroupSelectionMap(mSharingGroups, mGroupSelectionByIdMap);
        sharingGroupsRecyclerView.setAdapter(mSharingGroupsAdapter);

        // Items for sharing status "Don't Share"
        mSharingStatusPrivateContainer = rootView.findViewById(R.id.sfdc_sharing_status_private_container);
        mSharingStatusPrivateLabel = rootView.findViewById(R.id.sfdc_sharing_status_private_label);
        mSharingStatusPrivateRadioButton = rootView.findViewById(R.id.sfdc_sharing_status_private_radio_button);

        // Check the radio button of the selected sharing status
        if (mSelectedSharingStatus != null) {
            switch (mSelectedSharingStatus) {
            case SHARE_STATUS_MY_GROUPS:
                mSharingStatusGroupsRadioButton.setChecked(true);
                showOrHideSharingSettingsGroups(true);
                break;

            case SHARE_STATUS_ONLY_ME:
                mSharingStatusPrivateRadioButton.setChecked(true);
                showOrHideSharingSettingsGroups(false);
                break;

            case SHARE_STATUS_EVERYONE:
                mSharingStatusPublicRadioButton.setChecked(true);
                showOrHideSharingSettingsGroups(false);
                break;

            default:
                break;
            }
        }

        // Enable only the sharing options that are available
        boolean hasPublicOption = isSharingStatusSupported(SHARE_STATUS_EVERYONE);
        boolean hasGroupsOption = isSharingStatusSupported(SHARE_STATUS_MY_GROUPS);
        boolean hasPrivateOption = isSharingStatusSupported(SHARE_STATUS_ONLY_ME);

        initSharingStatusPublicLayout(hasPublicOption);
        initSharingStatusGroupsLayout(hasGroupsOption);
        initSharingStatusPrivateLayout(hasPrivateOption);

        // Buttons get null listeners here and real handlers in onShow, because AlertDialog's own
        // button handling dismisses on every click and the buttons exist only once the dialog is
        // shown.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                                            .setView(rootView)
                                            .setPositiveButton(R.string.save, null)
                                            .setNegativeButton(R.string.cancel, null)
                                            .create();

        // onShow then replaces the button handlers so Save can keep the dialog open.
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // Runs once the buttons exist, so getButton returns them here.
        final AlertDialog dialog = (AlertDialog) dialogInterface;
        final Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.color_primary));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decision order: an unchanged status other than MY_GROUPS just dismisses;
                // MY_GROUPS always goes on because its group picks may have changed even when the
                // status did not.
                if (TextUtils.equals(mSelectedSharingStatus, mCurrentSharingStatus) &&
                    !SHARE_STATUS_MY_GROUPS.equals(mSelectedSharingStatus)) {
                    // If the status didn't change and isn't groups sharing, just dismiss the dialog directly
                    dismiss();
                } else {
                    // In normal mode Save may switch to a warning; in warning mode the same
                    // button, now labelled Continue, sends the update.
                    if (!mIsDialogWarningMode) {
                        TrackingClient.logClick("update_salesforce_sharing_settings_save", FRAGMENT_NAME);

                        // For example, choosing EVERYONE while two other owners keep the event
                        // private shows a warning and sends nothing; the next press sends the
                        // request.
                        if (SHARE_STATUS_EVERYONE.equals(mSelectedSharingStatus) &&
                            mSalesforceCrmEventSharingResult.getOtherOwnersPrivate() != null &&
                            !mSalesforceCrmEventSharingResult.getOtherOwnersPrivate().isEmpty()) {
                            // Sharing an event that other owners keep private: warn the user about those owners first
                            updateDialogToWarningView(dialog,
                                                      "update_salesforce_sharing_settings_share_warning",
                                                      R.string.salesforce_sharing_settings_share_warning_title,
                                                      R.string.salesforce_sharing_settings_share_warning_message_name_only,
                                                      R.plurals.salesforce_sharing_settings_share_warning_message_name_and_others,
                                                      mSalesforceCrmEventSharingResult.getOtherOwnersPrivate());
                        } else if (SHARE_STATUS_ONLY_ME.equals(mSelectedSharingStatus) &&
                                   mSalesforceCrmEventSharingResult.getOtherOwnersShared() != null &&
                                   !mSalesforceCrmEventSharingResult.getOtherOwnersShared().isEmpty()) {
                            // Making private an event that other owners share: warn the user about those owners first
                            updateDialogToWarningView(dialog,
                                                      "update_salesforce_sharing_settings_not_share_warning",
                                                      R.string.salesforce_sharing_settings_not_share_warning_title,
                                                      R.string.salesforce_sharing_settings_not_share_warning_message_name_only,
                                                      R.plurals.salesforce_sharing_settings_not_share_warning_message_name_and_others,
                                                      mSalesforceCrmEventSharingResult.getOtherOwnersShared());
                        } else if (SHARE_STATUS_MY_GROUPS.equals(mSelectedSharingStatus) &&
                                   mSharingGroupsAdapter.getSelectedGroupArrayList().isEmpty()) {
                            // Groups sharing is selected without any group: show a notice instead of saving
                            if (mListener != null) {
                                SnackbarUtil.makeAndShowSimpleSnackbar(getActivity(),
                                                                       mSharingStatusCoordinatorLayout,
                                                                       getString(R.string.salesforce_update_sharing_settings_no_group_selected),
                                                                       R.color.coral_minus1,
                                                                       Snackbar.LENGTH_SHORT);
                            }
                        } else {
                            // Initiate network call to update the sharing settings to Salesforce
                            doUpdateSalesforceSharingSettings(dialog);
                        }
                    } else {
                        TrackingClient.logClick("update_salesforce_sharing_settings_continue", FRAGMENT_NAME);

                        // Initiate network call to update the sharing settings to Salesforce
                        doUpdateSalesforceSharingSettings(dialog);
                        // Cleared only after the request starts; the progress view has already
                        // hidden both buttons.
                        mIsDialogWarningMode = false;
                    }
                }
            }
        });

        // Cancel undoes group picks; the selected status needs no reset because the dialog closes.
        Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.neutral_minus2));
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restore the original group selections before dismissing the dialog
                for (String groupId : mGroupSelectionByIdMap.keySet()) {
                    CrmCollaborationGroupEventDTO groupSelectionDTO = mGroupSelectionByIdMap.get(groupId);
                    if (mOriginalGroupSelectionFlagByIdMap.containsKey(groupId)) {
                        groupSelectionDTO.setEventSharedToGroup(mOriginalGroupSelectionFlagByIdMap.get(groupId));
                    }
                }
                dismiss();
            }
        });
    }

    /**
     * Put the salesforce update sharing settings dialog into warning mode to let the user know that one or more
     * other owners of this event are affected by this update.
     */
    private void updateDialogToWarningView(AlertDialog dialog,
                                           String warningEventName,
                                           @StringRes int warningTitleResId,
                                           @StringRes int warningMessageResId,
                                           @PluralsRes int warningPluralMessageResId,
                                           @NonNull List<CrmPersonDTO> otherOwners) {
        // Update UI if we have at least one affected account
        final int otherOwnerCount = otherOwners.size();
        // With no owners the dialog stays in normal mode and no warning event is tracked.
        if (otherOwnerCount <= 0) {
            return;
        }
        // With this flag set, the next Save press skips the owner and group checks and sends the
        // update.
        mIsDialogWarningMode = true;
        TrackingClient.logEvent(warningEventName, FRAGMENT_NAME);

        // Update the title
        mSharingSettingsTitle.setText(warningTitleResId);

        // Hide the sharing options, and show warning message instead
        mSharingStatusContainer.setVisibility(View.GONE);
        // The option rows are hidden so only the warning text remains under the new title.
        mSharingSettingsMessage.setVisibility(View.VISIBLE);

        // Get first other owner's name and email, and length of the displayable name
        final String otherOwnerName = !TextUtils.isEmpty(otherOwners.get(0).getName())
                ? otherOwners.get(0).getName()
                : otherOwners.get(0).getEmail();
        final int otherOwnerNameLength = otherOwnerName.length();
        final String otherOwnerEmail = otherOwners.get(0).getEmail();
        String warningMessage;

        // Set warning message according to the number of other accounts affected
        if (otherOwnerCount == 1) {
            warningMessage = getResources().getString(warningMessageResId, otherOwnerName);
        } else {
            warningMessage = getResources().getQuantityString(warningPluralMessageResId,
                                                              otherOwnerCount - 1,
                                                              otherOwnerName,
                                                              otherOwnerCount - 1);
        }

        // Make the first other account's name a clickable link to open contact page
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(warningMessage);
        final String finalOtherOwnerName = otherOwnerName;

        // Taps on the name pass that owner's email and displayed name to the activity.
        final View.OnClickListener personClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onContactPersonClick(otherOwnerEmail, finalOtherOwnerName);
                }
            }
        };
        // Every occurrence of the name gets its own span; for a 4-character name found at 0 and
        // 30, the spans cover 0 to 4 and 30 to 34, and the search resumes after each match.
        int startIndex = 0;
        while (startIndex != -1) {
            startIndex = warningMessage.indexOf(otherOwnerName, startIndex);
            if (startIndex != -1) {
                ContactClickableSpan clickableSpan = new ContactClickableSpan(getActivity(), personClickListener);

                spannable.setSpan(clickableSpan,
                                  startIndex,
                                  startIndex + otherOwnerNameLength,
                                  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                startIndex += otherOwnerNameLength;
            }
        }
        mSharingSettingsMessage.setText(spannable);
        // LinkMovementMethod is what lets the clickable spans receive taps inside the TextView.
        mSharingSettingsMessage.setMovementMethod(LinkMovementMethod.getInstance());

        // Highlight the Positive button and change its label
        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        // The positive button is recoloured and relabelled so the user sees that the next press
        // goes ahead despite the warning.
        positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.coral_minus1));
        positiveButton.setText(R.string.continue_label);
    }

    /**
     * Hides both buttons so no further Save or Cancel happens while the request runs;
     * onLoadFinished closes the dialog.
     */
    private void updateDialogToProgressBarView(AlertDialog dialog) {
        // Track this event action
        TrackingClient.logEvent("update_salesforce_sharing_settings", FRAGMENT_NAME);

        // Update the title
        mSharingSettingsTitle.setText(R.string.salesforce_update_sharing_settings_title);

        // Hide the sharing options and warning messages to show the progress bar
        mSharingStatusContainer.setVisibility(View.GONE);
        mSharingSettingsMessage.setVisibility(View.GONE);
        mSharingSettingsProgressBar.setVisibility(View.VISIBLE);

        // Hide the Positive and Negative buttons
        dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
        dialog.getButton(Dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
    }

    /**
     * Builds the request bundle from the current selections; restartLoader drops any earlier
     * loader with this id and asks onCreateLoader for a new one.
     */
    private void doUpdateSalesforceSharingSettings(AlertDialog dialog) {
        // Update dialog UI to show the progress bar
        updateDialogToProgressBarView(dialog);

        // Initiate network call to update the sharing settings to Salesforce
        Bundle args = new Bundle(6);
        args.putString(SALESFORCE_DATASOURCE_ID, mSalesforceDataSourceId);
        args.putString(EMAIL_DATA_SOURCE_ID, mEmailDataSourceId);
        args.putString(EVENT_ID, mEventId);
        args.putString(EVENT_ID_TYPE, mEventIdType);
        args.putString(SELECTED_SALESFORCE_SHARING_STATUS, mSelectedSharingStatus);
        // The adapter's selected group ids are sent whatever the chosen status is.
        args.putStringArrayList(SHARE_TO_GROUPS, mSharingGroupsAdapter.getSelectedGroupArrayList());
        getLoaderManager().restartLoader(SALESFORCE_UPDATE_SHARING_SETTINGS_LOADER, args, this);
    }

    /**
     * A null map, a missing key or a false entry all count as unsupported.
     */
    private boolean isSharingStatusSupported(String sharingStatus) {
        if (mSharingAvailableOptions == null) return false;

        Boolean sharingAvailable = mSharingAvailableOptions.get(sharingStatus);
        return (sharingAvailable != null && sharingAvailable.booleanValue());
    }

    /**
     * A disabled option keeps its row visible but loses its listeners, so neither the row nor the
     * button changes the selection.
     */
    private void initSharingStatusPublicLayout(boolean isSharingStatusSupported) {
        mSharingStatusPublicContainer.setClickable(isSharingStatusSupported);
        mSharingStatusPublicLabel.setEnabled(isSharingStatusSupported);
        mSharingStatusPublicRadioButton.setEnabled(isSharingStatusSupported);

        if (isSharingStatusSupported) {
            mSharingStatusPublicContainer.setOnClickListener(this);
            mSharingStatusPublicRadioButton.setOnCheckedChangeListener(this);
        } else {
            mSharingStatusPublicContainer.setOnClickListener(null);
            mSharingStatusPublicRadioButton.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Besides enabling, this switches the label between the groups text and a no-groups text.
     */
    private void initSharingStatusGroupsLayout(boolean isSharingStatusSupported) {
        mSharingStatusGroupsContainer.setClickable(isSharingStatusSupported);
        mSharingStatusGroupsLabel.setEnabled(isSharingStatusSupported);
        mSharingStatusGroupsRadioButton.setEnabled(isSharingStatusSupported);

        if (isSharingStatusSupported) {
            mSharingStatusGroupsContainer.setOnClickListener(this);
            mSharingStatusGroupsLabel.setText(R.string.salesforce_sharing_status_groups);
            mSharingStatusGroupsRadioButton.setOnCheckedChangeListener(this);
        } else {
            mSharingStatusGroupsContainer.setOnClickListener(null);
            mSharingStatusGroupsLabel.setText(R.string.salesforce_sharing_status_no_groups);
            mSharingStatusGroupsRadioButton.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Same pattern as the public option, with no label text change.
     */
    private void initSharingStatusPrivateLayout(boolean isSharingStatusSupported) {
        mSharingStatusPrivateContainer.setClickable(isSharingStatusSupported);
        mSharingStatusPrivateLabel.setEnabled(isSharingStatusSupported);
        mSharingStatusPrivateRadioButton.setEnabled(isSharingStatusSupported);

        if (isSharingStatusSupported) {
            mSharingStatusPrivateContainer.setOnClickListener(this);
            mSharingStatusPrivateRadioButton.setOnCheckedChangeListener(this);
        } else {
            mSharingStatusPrivateContainer.setOnClickListener(null);
            mSharingStatusPrivateRadioButton.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Only checks are handled; the unchecks caused by clearAllSharingSettingStatusRadioButtons
     * arrive with isChecked false and return at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Uncheck all radio buttons before checking the chosen one
            clearAllSharingSettingStatusRadioButtons();

            int buttonId = buttonView.getId();
            switch (buttonId) {
                case R.id.sfdc_sharing_status_public_radio_button:
                    updatePublicSharingStatusView();
                    break;

                case R.id.sfdc_sharing_status_groups_radio_button:
                    updateGroupsSharingStatusView();
                    break;

                case R.id.sfdc_sharing_status_private_radio_button:
                    updatePrivateSharingStatusView();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Row taps lead to the same update methods as the radio buttons, so tapping a label selects
     * its option.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
        case R.id.sfdc_sharing_status_public_container:
            updatePublicSharingStatusView();
            break;

        case R.id.sfdc_sharing_status_groups_container:
            updateGroupsSharingStatusView();
            break;

        case R.id.sfdc_sharing_status_private_container:
            updatePrivateSharingStatusView();
            break;

        default:
            break;
        }
    }

    /**
     * Each update method tracks the click, checks its button, records the status and shows or
     * hides the group list.
     */
    private void updatePublicSharingStatusView() {
        // Set radio button selection to Public status
        TrackingClient.logClick(getSharingSettingsStatusButtonName("everyone"), FRAGMENT_NAME);

        mSharingStatusPublicRadioButton.setChecked(true);
        mSelectedSharingStatus = SHARE_STATUS_EVERYONE;
        showOrHideSharingSettingsGroups(false);
    }

    private void updateGroupsSharingStatusView() {
        // Set radio button selection to Groups status
        TrackingClient.logClick(getSharingSettingsStatusButtonName("my_groups"), FRAGMENT_NAME);

        mSharingStatusGroupsRadioButton.setChecked(true);
        mSelectedSharingStatus = SHARE_STATUS_MY_GROUPS;
        showOrHideSharingSettingsGroups(true);
    }

    private void updatePrivateSharingStatusView() {
        // Set radio button selection to Private status
        TrackingClient.logClick(getSharingSettingsStatusButtonName("only_me"), FRAGMENT_NAME);

        mSharingStatusPrivateRadioButton.setChecked(true);
        mSelectedSharingStatus = SHARE_STATUS_ONLY_ME;
        showOrHideSharingSettingsGroups(false);
    }

    /**
     * Groups are hidden by giving the adapter null items; the selection map is untouched, so picks
     * survive a switch away and back.
     */
    private void showOrHideSharingSettingsGroups(boolean show) {
        if (show) {
            // Show user groups for selecting
            mSharingGroupsAdapter.setItemsWithGroupSelectionMap(mSharingGroups, mGroupSelectionByIdMap);
        } else {
            // Hide user groups when it's Public or Private sharing status
            mSharingGroupsAdapter.setItemsWithGroupSelectionMap(null, null);
        }
    }

    /**
     * For example, "everyone" gives "salesforce_sharing_settings_status_everyone".
     */
    private static String getSharingSettingsStatusButtonName(String status) {
        return "salesforce_sharing_settings_status_" + status;
    }

    /**
     * Unchecking the three buttons one by one keeps only one option checked at a time.
     */
    private void clearAllSharingSettingStatusRadioButtons() {
        mSharingStatusPublicRadioButton.setChecked(false);
        mSharingStatusGroupsRadioButton.setChecked(false);
        mSharingStatusPrivateRadioButton.setChecked(false);
    }

    // Loader callbacks
    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Rebuilds the loader's inputs from the bundle written in
        // doUpdateSalesforceSharingSettings.
        switch (id) {
        case SALESFORCE_UPDATE_SHARING_SETTINGS_LOADER:
            String salesforceDataSourceId = args.getString(SALESFORCE_DATASOURCE_ID);
            String emailDataSourceId = args.getString(EMAIL_DATA_SOURCE_ID);
            String eventId = args.getString(EVENT_ID);
            String eventIdType = args.getString(EVENT_ID_TYPE);
            String selectedSharingStatus = args.getString(SELECTED_SALESFORCE_SHARING_STATUS);
            ArrayList<String> shareToGroups = args.getStringArrayList(SHARE_TO_GROUPS);
            return new SalesforceUpdateSharingSettingsLoader(getActivity(),
                                                             salesforceDataSourceId,
                                                             emailDataSourceId,
                                                             eventId,
                                                             eventIdType,
                                                             selectedSharingStatus,
                                                             shareToGroups);

        default:
            break;
        }

        // Any id other than the update loader's id ends here.
        throw new IllegalArgumentException("unknown loader id: " + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Acts only on a Resource from the update loader; any other data leaves the dialog
        // untouched.
        int loaderId = loader.getId();
        if (data != null && data instanceof Resource && loaderId == SALESFORCE_UPDATE_SHARING_SETTINGS_LOADER) {
            Resource<CrmCreateResponseDTO> responseResource = (Resource<CrmCreateResponseDTO>) data;
            // Status 1 with a null body, or any other status, reports the generic error text; a
            // body with code 200 or 201 reports success.
            if (responseResource.mStatus == 1) {
                CrmCreateResponseDTO updateResponse = responseResource.getData();
                if (updateResponse == null) {
                    // Reset the selected sharing status if the status update failed
                    mSelectedSharingStatus = mCurrentSharingStatus;
                    if (mListener != null) {
                        mListener.onUpdateSalesforceSharingSettingsFailed(getString(R.string.salesforce_update_sharing_settings_error));
                    }
                } else if (updateResponse.getHttpResponseCode() == 201 ||
                           updateResponse.getHttpResponseCode() == 200) {
                    // No success callback is made when no status was selected, and the host view
                    // may be null.
                    if (mListener != null && mSelectedSharingStatus != null) {
                        // Notify the caller of the successful update event sharing call
                        View hostView = null;
                        if (mHostViewWeakReference != null) {
                            hostView = mHostViewWeakReference.get();
                        }
                        mListener.onUpdateSalesforceSharingSettingsSuccess(hostView, mSelectedSharingStatus);
                    }
                } else {
                    // Reset the selected sharing status if the status update failed
                    mSelectedSharingStatus = mCurrentSharingStatus;

                    String errorMessage;
                    // An empty error list falls back to the generic message.
                    if (updateResponse.getErrorMessages().isEmpty()) {
                        errorMessage = getString(R.string.salesforce_update_sharing_settings_error);
                    } else {
                        // Combine all error messages into one string, separated by newline
                        boolean isFirstErrorMessage = true;
                        // Messages are joined by newlines, so a list of "A" and "B" becomes "A", a
                        // newline, then "B".
                        StringBuilder errorMessageBuilder = new StringBuilder();
                        for (String message : updateResponse.getErrorMessages()) {
                            if (isFirstErrorMessage) {
                                isFirstErrorMessage = false;
                            } else {
                                errorMessageBuilder.append("\n");
                            }

                            errorMessageBuilder.append(message);
                        }

                        errorMessage = errorMessageBuilder.toString();
                    }

                    // Notify the caller of the failed update event sharing call
                    if (mListener != null) {
                        mListener.onUpdateSalesforceSharingSettingsFailed(errorMessage);
                    }
                }

            } else {
                if (mListener != null) {
                    mListener.onUpdateSalesforceSharingSettingsFailed(getString(R.string.salesforce_update_sharing_settings_error));
                }
            }

            // Dismiss the whole update sharing settings dialog at the end of the network call
            Dialog dialog = getDialog();
            dialog.dismiss();
        }
    }

    /**
     * Nothing is held from the loader's result, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * A ClickableSpan without underline that notifies the given listener
     */
    private static class ContactClickableSpan extends ClickableSpan {
        /**
         * The context is kept only to resolve the link colour when the span is drawn.
         */
        private final View.OnClickListener mListener;
        private final Context mContext;

        ContactClickableSpan(Context context, View.OnClickListener listener) {
            mContext = context;
            mListener = listener;
        }

        /**
         * Forwards the tap with the TextView as the view argument.
         */
        @Override
        public void onClick(View widget) {
            if (mListener != null) {
                mListener.onClick(widget);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws the name in the primary colour with no underline.
            ds.setColor(ContextCompat.getColor(mContext, R.color.color_primary));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Loader to update user's selected sharing settings for the given Salesforce event
     */
    private static class SalesforceUpdateSharingSettingsLoader extends AsyncTaskLoader<Resource<CrmCreateResponseDTO>> {
        /**
         * The request DTO is built once in the constructor and reused by every load of this
         * loader.
         */
        private final String mSalesforceDataSourceId;
        private final CrmEventSharingRequestDTO mEventSharingRequest;

        SalesforceUpdateSharingSettingsLoader(@NonNull Context context,
                                              String salesforceDataSourceId,
                                              String emailDataSourceId,
                                              String eventId,
                                              String eventIdType,
                                              String selectedStatus,
                                              List<String> shareToGroups) {
            super(context);
            mSalesforceDataSourceId = salesforceDataSourceId;

            mEventSharingRequest = new CrmEventSharingRequestDTO();
            mEventSharingRequest.setEmailDataSourceId(emailDataSourceId);
            mEventSharingRequest.setEventId(eventId);
            mEventSharingRequest.setEventIdType(eventIdType);
            mEventSharingRequest.setStatus(selectedStatus);
            mEventSharingRequest.setShareToGroups(shareToGroups);
        }

        /**
         * Each start runs a fresh request, since no earlier result is cached.
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        /**
         * Stopping cancels any request in progress.
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        /**
         * Runs off the main thread, so the blocking execute call is allowed; an empty data source
         * id returns an error without a network call.
         */
        @Override
        public Resource<CrmCreateResponseDTO> loadInBackground() {
            if (TextUtils.isEmpty(mSalesforceDataSourceId)) {
                return Resource.error(4, null, null);
            }

            CrmCreateResponseDTO response;
            try {
                SalesforceApiService salesforceApiService =
                        NetworkApi.getInstance().getSalesforceApiService(SalesforceApiService.class);
                // The call is made synchronously and only the response body is kept.
                response = (CrmCreateResponseDTO) salesforceApiService.updateEventSharingSettings(mSalesforceDataSourceId,
                                                                                                  mEventSharingRequest)
                                                                      .execute().body();
                // A null body becomes an error Resource rather than a success.
                if (response != null) {
                    return Resource.success(response);
                } else {
                    return Resource.error(5, null, null);
                }
            } catch (IQHttpException ex) {
                return Resource.error(ex);
            }
        }
    }
}
