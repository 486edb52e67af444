/*
 * Shows CRM records linked to a set of email addresses, or to a call's email or phone, and lets
 * the user search more records, select some, create new ones, and log an email or a call against
 * the selection. The factory methods pack the mode, addresses, message, URI or call info into the
 * arguments, and onCreate reads them back. onStart builds the adapter and starts either the lookup
 * loader (id 2) or the search loader (id 4); onLoadFinished fills the adapter. Search view events
 * switch the list between search results and the cached lookup results. Selections build up in
 * mSelectedRecords, and the share action turns them into a map that goes to one of two view
 * models, whose LiveData results the observers turn into toasts and navigation.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.android.mail.browse.ConversationMessage;
import com.android.mail.content.ObjectCursor;
import com.android.mail.providers.Attachment;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Message;
import com.android.mail.ui.RIQFragmentController;
import com.android.mail.ui.RIQMessageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.SimpleBottomSheetListener;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.loader.SalesforceRecordSearchLoader;
import com.calvovik.android.data.loader.SalesforceRecordsLoader;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObject;
import com.calvovik.android.data.model.SalesforceCrmObjectTypes;
import com.calvovik.android.data.model.SalesforceCrmResponse;
import com.calvovik.android.data.model.SalesforceSelectedRecords;
import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SearchViewUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.crmprovider.dto.client.CrmQueryDTO;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;
import com.salesforce.chatter.reactnative.InboxReactNativeFragmentActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Implements the adapter's, the search view's, the bottom sheet's and the loader callbacks itself,
 * so every list, toolbar and picker event comes back to this one fragment and its shared fields.
 */
public class SalesforceEntitiesByMailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        SearchView.OnQueryTextListener,
        View.OnClickListener,
        SearchView.OnCloseListener,
        View.OnFocusChangeListener,
        SalesforceEntitiesAdapter.OnItemClickListener,
        SalesforceEntitiesAdapter.OnCreateRecordListener,
        SalesforceEntitiesAdapter.OnQueryFilterClickListener,
        SimpleBottomSheetListener,
        SalesforceEntitiesAdapter.OnItemSelectedListener {

    /**
     * Set to true after emails that have attachments are logged and the attachment screen is
     * shown. It is saved in onSaveInstanceState, so a recreated instance makes onCreateView post
     * mBackRunnable and return no view, and makes onResume skip its work.
     */
    public boolean mLogAttachmentStarted = false;
    /**
     * Loader ids; the record lookup loader uses the literal id 2 in onStart, onStop, closeSearch,
     * onActivityResult and both loader callbacks.
     */
    private static final int LOG_EMAILS_LOADER = 3;
    private static final int SEARCH_SALESFORCER_RECORDS_LOADER = 4;
    /**
     * Bundle key under which onSaveInstanceState stores mLogAttachmentStarted and onCreate reads
     * it back.
     */
    private static final String KEY_LOG_ATTACHMENT_STARTED = "log_attachment_started";
    private Activity mActivity;
    /**
     * Current search text. When null or empty, lookup results fill the list; otherwise
     * onLoadFinished leaves the list to the search loader's results.
     */
    private String mQuery;
    /**
     * Set only in log-email mode from the "email_message" argument; when non-null, the share
     * action logs it directly without loading it through loader 3.
     */
    private Message mEmailMessage;
    private SearchView mSearchView;
    private ImageView mSearchCloseButton;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private View mTypePicker;
    private View mNoResultsIndicator;
    public SalesforceEntitiesAdapter mSalesforceAdapter;
    /**
     * Addresses from the arguments; they drive the lookup query in onCreateLoader and prefill the
     * addresses in launchSalesforceCreateRecordsForType.
     */
    private ArrayList<String> mEmails;
    /**
     * Kept across toolbar rebuilds so updateSearchView restores the iconified state; onClose sets
     * it to true.
     */
    private boolean mSearchIconified;
    /**
     * Parsed from the "email_uri" argument in log-email mode and read only by loader 3.
     */
    private Uri mEmailContentUri;
    private RIQToolbarController mToolbarController;
    private MenuItem mAddRecordAction;
    private MenuItem mShareMessageAction;
    /**
     * Modal progress dialog shown while a log request runs; null whenever none is showing.
     */
    private ProgressDialog mProgress;
    /**
     * Comment typed in the call comment dialog; passed along with the call log and null until the
     * dialog's OK is pressed.
     */
    private String mComment;
    /**
     * One of the Mode constants, read from the arguments; it defaults to VIEW_RECORDS when the key
     * is absent.
     */
    private int mMode;
    private AppBarLayout mSalesforceRecordQueryFilterBanner;
    private SalesforceDataListener mSalesforceDataListener;
    private View mContentContainer;
    private View mEmptyStateContainer;
    /**
     * When true, onCreateLoader and onLoadFinished switch between the content and empty-state
     * containers according to how many lookup records there are.
     */
    private boolean mIsEventDetailsFragment;
    private RIQFragmentController mFragmentController;
    private SalesforceLogEmailViewModel mSalesforceLogEmailViewModel;
    /**
     * Last lookup result, cached so closeSearch can redisplay it without reloading; on a lookup
     * failure it becomes an empty response instead of staying null.
     */
    private SalesforceCrmResponse mSalesforceRecords;
    private SalesforceCallInfo mCallInfo;
    private SalesforceLogCallViewModel mSalesforceLogCallViewModel;
    /**
     * Page name sent with tracking events; chosen in onCreate from the mode.
     */
    private String mPageName;
    /**
     * Records the user has checked, grouped by CRM type. It persists across lookup and search
     * lists, goes to the adapter so checked rows show as selected, and is the only source for the
     * maps sent when logging.
     */
    private SalesforceSelectedRecords mSelectedRecords = new SalesforceSelectedRecords();

    /**
     * Called after each lookup load with the records shown, which may be an empty response when
     * the load failed.
     */
    public interface SalesforceDataListener {
        void onSalesforceDataLoaded(SalesforceCrmResponse records);
    }

    /**
     * Adapter callback from the query filter row; opens the same filter settings screen as the
     * banner.
     */
    @Override
    public void onQueryFiltersChange() {
        showRecordQueryFilterSettingsFragment();
    }

    @Override
    public void onCreateRecord(int type, boolean isFromOptionsMenu) {

        //When target object type is empty - -1, we will be showing the bottom sheet for choosing the
        //object type. When object type is provided, we create records of that particular object type.
        if (type == -1) {
            // When no type may be created, a dialog is shown instead of a picker.
            if (!SalesforceMetadata.canCreateAnyType(getContext(), isFromOptionsMenu)) {
                new AlertDialog.Builder(getContext()).setView(R.layout.sfdc_no_create_access).
                        setPositiveButton(R.string.close, null).show();
            } else {
                ArrayList<BottomSheetItem> itemList = SalesforceUtil.getCreateDialogItems(getContext(), isFromOptionsMenu);
                // The sheet lists only creatable types; the fragment is set as its target so the
                // chosen item returns through onListItemSelected.
                BottomSheetDialogFragmentPicker picker = BottomSheetDialogFragmentPicker.newStandardInstance(getContext().getString(R.string.create_record), itemList,
                        SimpleBottomSheetListener.class, 0, null);
                picker.setTargetFragment(this, 0);
                picker.show(getFragmentManager(), "OBJECT_TYPE");
            }
        } else {
            launchSalesforceCreateRecordsForType(type);
        }
    }

    @Override
    public void onCancelled(int type) {
        // Cancelling the type picker only records a tracking click.
        TrackingClient.logClick("cancel_create_record", "SalesforceRecordsByMailFragment");
    }

    @Override
    public void onListItemSelected(BottomSheetItem item) {
        // The item's callback value holds the object type; permission is checked again before
        // launching, and the metadata's reason text fills the dialog when it is refused.
        int objectType = item.mCallbackValue;
        String sfdcType = SalesforceCrmObjectTypes.getCrmDataTypeFromObjectType(objectType);
        if (SalesforceMetadata.canCreate(getContext(), objectType)) {
            TrackingClient.logClick("selected_" + sfdcType, "SalesforceRecordsByMailFragment");
            launchSalesforceCreateRecordsForType(objectType);
        } else {
            TrackingClient.logClick("selected_" + sfdcType + "_no_permission", "SalesforceRecordsByMailFragment");
            String reason = SalesforceMetadata.canCreateReason(getContext(), objectType);
            new AlertDialog.Builder(getContext()).setTitle(R.string.access_to_salesforce_data_not_available).
                    setMessage(reason).setPositiveButton(R.string.close, null).show();
        }
    }

    private void launchSalesforceCreateRecordsForType(int type) {
        // Type 5 is the type the create-task button passes; it prefills the signed-in account's
        // own address instead of mEmails.
        if (type == 5) {
            ArrayList<String> emails = new ArrayList<>(Collections.singletonList(RIQAccount.getEMailAddress(getActivity())));
            SalesforceCreateRecordActivity.startAddRecords(getContext(), emails, type);
        } else {
            SalesforceCreateRecordActivity.startAddRecords(getContext(), mEmails, type);
        }
    }

    @Override
    public void onItemSelected(SalesforceEntitiesAdapter.EntityItem entityItem) {
        // The entity's enabled flag tells whether the user has just checked or unchecked it; the
        // same type and record key are used to add and to remove.
        CrmDataDTO record = entityItem.getSalesforceRecord();
        String recordType = entityItem.getCrmType();
        if (entityItem.getEnabled()) {
            mSelectedRecords.addRecord(recordType, record);
        } else {
            mSelectedRecords.removeRecord(recordType, record);
        }
        // After a selection, the search is cleared and closed so the list returns to the lookup
        // results, now with the new selection marked.
        KeyboardUtil.dismissKeyboard(mActivity, mSearchView);
        mQuery = null;
        mSearchView.setQuery(null, false);
        setSearchCloseButtonEnabled(false);
        mSearchView.setFocusable(false);
        mSearchView.clearFocus();
        closeSearch();
    }

    private void dismissProgress() {
        // Only a showing dialog is dismissed and dropped; a dialog that was never shown keeps its
        // reference.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void showProgress() {
        // Creates a new dialog each call, so the observers call dismissProgress first to avoid
        // leaving an earlier one on screen.
        mProgress = new ProgressDialog(getContext());
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * Wraps the one address in a one-element list and uses search screen mode, which has no
     * options menu, a create header and no filter banner.
     */
    public static SalesforceEntitiesByMailFragment newEmbeddedInstance(String emailAddress) {
        ArrayList<String> emails = new ArrayList<>(1);
        emails.add(emailAddress);
        return newInstance(null, emails, Mode.SALESFORCE_RECORD_SEARCH_SCREEN, null, null, null, null);
    }

    public static SalesforceEntitiesByMailFragment newEmbeddedInstance(ArrayList<String> emails) {
        return newInstance(null, emails, Mode.SALESFORCE_RECORD_SEARCH_SCREEN, null, null, null, null);
    }

    /**
     * View mode, with the conversation and subject stored in the arguments.
     */
    public static SalesforceEntitiesByMailFragment newInstance(final String fromAddress,
                                                               final ArrayList<String> emails,
                                                               final String subjectName,
                                                               final Conversation conversation) {
        return newInstance(fromAddress, emails, Mode.VIEW_RECORDS, null, null, subjectName, conversation);
    }

    public static SalesforceEntitiesByMailFragment newInstance(final String fromAddress,
                                                               final ArrayList<String> emails,
                                                               final int mode,
                                                               final String emailUri) {

        return newInstance(fromAddress, emails, mode, emailUri, null, null, null);
    }

    public static SalesforceEntitiesByMailFragment newInstance(final String fromAddress,
                                                               final ArrayList<String> emails,
                                                               final int mode,
                                                               final Message emailMessage) {

        return newInstance(fromAddress, emails, mode, null, emailMessage, null, null);
    }

    /**
     * Shared builder: the optional URI, message and conversation go into the bundle only when
     * present, so onCreate finds them absent rather than empty.
     */
    private static SalesforceEntitiesByMailFragment newInstance(final String fromAddress,
                                                                final ArrayList<String> emails,
                                                                final int mode,
                                                                final String emailUri,
                                                                final Message emailMessage,
                                                                final String subjectName,
                                                                final Conversation conversation) {
        final SalesforceEntitiesByMailFragment
                fragment = new SalesforceEntitiesByMailFragment();
        final Bundle args = new Bundle();
        args.putStringArrayList("emails", emails);
        args.putInt("mode", mode);
        args.putString("from_address", fromAddress);
        args.putString("subject", subjectName);
        if (!TextUtils.isEmpty(emailUri)) {
            args.putString("email_uri", emailUri);
        }
        if (emailMessage != null) {
            args.putParcelable("email_message", emailMessage);
        }
        if (conversation != null) {
            args.putParcelable("message", conversation);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Call variant: no addresses are stored, so the lookup loader takes its call branch and
     * searches by the call's email or phone.
     */
    public static SalesforceEntitiesByMailFragment newInstance(SalesforceCallInfo callInfo, int mode) {
        final SalesforceEntitiesByMailFragment
                fragment = new SalesforceEntitiesByMailFragment();
        final Bundle args = new Bundle();
        args.putParcelable("call", callInfo);
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for the callbacks that need the activity while the fragment is attached.
        mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString("from_address");
            getArguments().getString("subject");
            // Addresses and call info decide which branch the lookup loader uses; if both are
            // null, the loader runs with a null query.
            mEmails = getArguments().getStringArrayList("emails");
            mMode = getArguments().getInt("mode", Mode.VIEW_RECORDS);
            getArguments().getParcelable("message");
            mCallInfo = getArguments().getParcelable("call");

            // Only search screen mode opts out of the options menu, so the add and share actions
            // appear only in the other two modes.
            if (mMode != Mode.SALESFORCE_RECORD_SEARCH_SCREEN) setHasOptionsMenu(true);
            else setHasOptionsMenu(false);

            if (mMode == Mode.LOG_EMAIL_DATA) {
                // Log-email mode reads the message URI for loader 3 and any message passed in;
                // other modes never set them, so the share action falls back to the call or the
                // loader.
                if (!TextUtils.isEmpty(getArguments().getString("email_uri"))) {
                    mEmailContentUri = Uri.parse(getArguments().getString("email_uri"));
                }
                mEmailMessage = (Message) getArguments().get("email_message");
                mPageName = "SalesforceLogEmail";
            } else {
                mPageName = "SalesforceRecordsByMailFragment";
            }
        }

        if (savedInstanceState != null) {
            // Restores the flag so a recreated fragment knows the attachment screen was already
            // shown.
            mLogAttachmentStarted = savedInstanceState.getBoolean(KEY_LOG_ATTACHMENT_STARTED);
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement RIQFragmentHost; otherwise the cast throws a
        // ClassCastException.
        mFragmentController = ((RIQFragmentHost) mActivity).getFragmentController();

        // Both view models are scoped to this fragment, and their result LiveData is watched
        // through LiveDataUtils.reObserve with this fragment as the lifecycle owner.
        mSalesforceLogEmailViewModel = ViewModelProviders.of(this).get(SalesforceLogEmailViewModel.class);
        LiveDataUtils.reObserve(mSalesforceLogEmailViewModel.getLogEmailResultLiveData(), this, mLogEmailResultObserver);

        mSalesforceLogCallViewModel = ViewModelProviders.of(this).get(SalesforceLogCallViewModel.class);
        LiveDataUtils.reObserve(mSalesforceLogCallViewModel.getLogCallResultLiveData(), this, mLogCallResultObserver);

    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter receives 1 in log-email mode and 0 in any other mode.
        int salesforceMode = mMode == Mode.LOG_EMAIL_DATA ? 1 : 0;

        List<SalesforceCrmObject> favoriteObjects = SalesforceMetadata.getFavoriteObjects(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId());
        // The adapter is rebuilt on every start with the organisation's favourite objects, so
        // earlier list contents are dropped until a loader delivers again.
        mSalesforceAdapter = new SalesforceEntitiesAdapter(mActivity, this, this,
                salesforceMode, favoriteObjects, null);
        mSalesforceAdapter.setOnItemSelectedListener(this);
        mSalesforceAdapter.setHasCreateHeader(mMode == Mode.SALESFORCE_RECORD_SEARCH_SCREEN);
        // The list is null when onCreateView returned early for the attachment flow.
        if (mRecyclerView != null) mRecyclerView.setAdapter(mSalesforceAdapter);

        // Starts timing the lookup load; onLoadFinished stops it and logs the measurement.
        mStopWatch.restart();

        if (mTypePicker != null) {
            mTypePicker.setVisibility(View.GONE);
        }

        // With no search text the lookup loader starts; otherwise the search runs again, so text
        // typed before the fragment stopped still shows its results.
        if (TextUtils.isEmpty(mQuery)) {
            LoaderManager.getInstance(this).initLoader(2, Bundle.EMPTY, this);
        } else {
            doSalesforceSearch(mQuery);
        }
    }

    @Override
    public void onStop() {
        // All three loaders are destroyed, so each start creates them fresh instead of reusing
        // stale results.
        LoaderManager.getInstance(this).destroyLoader(2);
        LoaderManager.getInstance(this).destroyLoader(3);
        LoaderManager.getInstance(this).destroyLoader(4);
        mStopWatch.reset();
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fragment that has handed off to the attachment screen leaves the title and progress
        // bar alone.
        if (mLogAttachmentStarted) {
            //do nothing.
            return;
        }
        if (mMode == Mode.VIEW_RECORDS) {
            mActivity.setTitle(R.string.related_records);
        } else if (mMode == Mode.LOG_EMAIL_DATA) {
            mActivity.setTitle(R.string.log_to_salesforce);
        }

        // The progress bar stays up until a loader result hides it.
        setProgressBarVisibility(View.VISIBLE);
    }

    /**
     * Times the lookup; loader 4 replaces it with a new watch named for search, so later lookups
     * are timed by that replaced watch.
     */
    private StopWatch mStopWatch = new StopWatch("load_salesforce_records");

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // Posting mBackRunnable defers the back navigation until after view creation; returning
        // null leaves this fragment without a view.
        if (mLogAttachmentStarted) {
            mHandler.post(mBackRunnable);
            return null;
        }

        TrackingClient.logPageView(mPageName);
        final View v = inflater.inflate(R.layout.fragment_salesforce_entities_by_mail, container, false);

        mSalesforceRecordQueryFilterBanner =
                (AppBarLayout) v.findViewById(R.id.sfdc_suggested_records_query_filter_container);
        mSalesforceRecordQueryFilterBanner.setOnClickListener(this);

        v.findViewById(R.id.salesforce_change_query_filter_container).setOnClickListener(this);
        TextView changeQueryFilterText = (TextView) v.findViewById(R.id.salesforce_change_filter_text);
        String changeFilterString = getContext().getString(R.string.salesforce_record_query_filter_settings);
        String changeFilterSpanningString = getContext().getString(R.string.salesforce_record_query_filter_teal_settings);
        // The coloured phrase is located inside the full text and coloured from its start to its
        // end, end exclusive. For example, a 20-character text whose 8-character phrase starts at
        // 12 gets the colour on characters 12 to 19.
        int changeFilterSpanningIndex = changeFilterString.indexOf(changeFilterSpanningString);
        SpannableString changeFilterSpannableString = new SpannableString(changeFilterString);
        changeFilterSpannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_primary)),
                changeFilterSpanningIndex, changeFilterSpanningIndex + changeFilterSpanningString.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        changeQueryFilterText.setText(changeFilterSpannableString);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.salesforce_mail_entities_list);
        mProgressBar = (ProgressBar) v.findViewById(R.id.salesforce_entities_mail_progress);
        mNoResultsIndicator = v.findViewById(R.id.salesforce_no_results_indicator);
        mTypePicker = v.findViewById(R.id.salesforce_type_picker_container);

        mContentContainer = v.findViewById(R.id.salesforce_entities_mail_content_container);
        mEmptyStateContainer = v.findViewById(R.id.salesforce_entities_mail_empty_state_container);

        // All four views route through onClick, which tells them apart by id.
        v.findViewById(R.id.sfdc_create_task).setOnClickListener(this);
        v.findViewById(R.id.sfdc_create_record).setOnClickListener(this);
        v.findViewById(R.id.salesforce_entities_mail_add_record_description_label).setOnClickListener(this);
        v.findViewById(R.id.salesforce_entities_mail_change_settings_label).setOnClickListener(this);

        final WorkaroundLinearLayoutManager layoutManager = new WorkaroundLinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mToolbarController = ((RIQFragmentHost) getActivity()).getToolbarController();

        // The search view goes into the host toolbar only in view and log-email modes and only
        // when a toolbar controller exists; search screen mode instead hides the filter banner.
        if ((mMode == Mode.VIEW_RECORDS || mMode == Mode.LOG_EMAIL_DATA) && mToolbarController != null) {
            View searchView = RIQToolbarController.inflateToolbarView(getActivity(), R.layout.toolbar_search_view);
            updateSearchView((SearchView) searchView.findViewById(R.id.toolbar_search_view));
            mToolbarController.resetToolbarView();
            mToolbarController.customizeToolbarView(null, searchView);
        } else if (mMode == Mode.SALESFORCE_RECORD_SEARCH_SCREEN) {
            mSalesforceRecordQueryFilterBanner.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // The toolbar customised in onCreateView is reset outside search screen mode, and an open
        // progress dialog is dismissed so it does not outlive the view.
        if (mToolbarController != null && mMode != Mode.SALESFORCE_RECORD_SEARCH_SCREEN) {
            mToolbarController.resetToolbarView();
        }
        dismissProgress();
        super.onDestroyView();
    }

    private void showQueryFilterBanner(boolean enabled) {
        // Expands or collapses the banner and turns the list's nested scrolling on or off with it;
        // search focus passes false and closeSearch passes true.
        mSalesforceRecordQueryFilterBanner.setExpanded(enabled);
        mRecyclerView.setNestedScrollingEnabled(enabled);
    }

    private void updateSearchView(final SearchView searchView) {
        if (searchView == null) {
            return;
        }

        mSearchView = searchView;
        // Restores the previous iconified state and query text, then clears focus so the keyboard
        // does not open on every toolbar rebuild.
        mSearchView.setIconified(mSearchIconified);
        mSearchView.setQueryHint(getString(R.string.search_salesforce));
        mSearchView.setQuery(mQuery, false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSearchClickListener(this);
        mSearchView.setOnCloseListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(this);
        mSearchView.clearFocus();
        SearchViewUtil.disableCursorDrawable(mSearchView);
        SearchViewUtil.disableTextSelectionActionMode(mSearchView);

        try {
            // The close button is read from SearchView's private field so its behaviour and icon
            // can be replaced; any exception, such as a missing field, is logged, and the default
            // button and text colours are then kept.
            final Field field = SearchView.class.getDeclaredField("mCloseButton");
            field.setAccessible(true);
            mSearchCloseButton = (ImageView) field.get(mSearchView);
            mSearchCloseButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    TrackingClient.logClick("btn_cancel_search", mPageName);
                    // A first tap with text clears it, and the text change then clears the list; a
                    // tap with no text hides the keyboard, disables the button and goes back to
                    // the lookup list.
                    if (!TextUtils.isEmpty(mQuery)) {
                        mQuery = null;
                        mSearchView.setQuery(null, false);
                    } else {
                        KeyboardUtil.dismissKeyboard(mActivity, view);
                        setSearchCloseButtonEnabled(false);
                        mSearchView.setFocusable(false);
                        mSearchView.clearFocus();
                        closeSearch();
                    }
                }
            });
            // The button shows only while there is text or focus.
            setSearchCloseButtonEnabled(!TextUtils.isEmpty(mQuery) || mSearchView.hasFocus());

            final EditText searchText = (EditText) mSearchView.findViewById(R.id.search_src_text);
            searchText.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
            searchText.setHintTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        } catch (Exception ex) {
            Log.e("SfdcRecordsByMailFragme", "Error customizing SearchView button", ex);
        }
    }

    private void setSearchCloseButtonEnabled(boolean enabled) {
        mSearchCloseButton.setEnabled(enabled);
        // A disabled button shows a transparent drawable, so it vanishes but keeps its space in
        // the layout.
        mSearchCloseButton.setImageResource(enabled ? R.drawable.ic_close_16_white : R.drawable.transparent);
    }

    public boolean onQueryTextChange(String query) {
        // Runs on every text change, so each keystroke of two or more characters restarts the
        // search.
        mQuery = query;
        doSalesforceSearch(query);
        return true;
    }

    public boolean onQueryTextSubmit(String s) {
        // Submitting does nothing, since the search already runs on each change.
        return true;
    }

    private void closeSearch() {
        // Cached lookup results are shown again with the query filter row; if none were loaded
        // yet, the lookup loader restarts and fills the list when it finishes.
        if (mSalesforceRecords != null) {
            mSalesforceAdapter.setShouldShowQueryFilterAndListener(true, this);
            mSalesforceAdapter.setSalesforceRecords(mSalesforceRecords, false, mSelectedRecords);
            if (mSalesforceAdapter.getItemCount() > 0) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mEmptyStateContainer.setVisibility(View.GONE);
            } else {
                mRecyclerView.setVisibility(View.GONE);
                mEmptyStateContainer.setVisibility(View.VISIBLE);
            }
        } else {
            LoaderManager.getInstance(this).restartLoader(2, Bundle.EMPTY, this);
        }

        showQueryFilterBanner(true);
    }

    public void onFocusChange(View view, boolean hasFocus) {
        // Gaining focus clears the list and collapses the banner so search results replace the
        // lookup list; losing focus with an empty query brings the lookup list back.
        if (hasFocus) {
            setSearchCloseButtonEnabled(true);
            mSalesforceAdapter.setSalesforceRecords(null, false, null);
            showQueryFilterBanner(false);
        } else if (mSearchView == null || TextUtils.isEmpty(mSearchView.getQuery())) {
            closeSearch();
        }
    }

    public void onItemClick(SalesforceEntitiesAdapter.EntityItem item) {
        TrackingClient.logClick("salesforce_record", "SalesforceRecordsByMailFragment");
        String sfdcId = item.getSalesforceRecord().getId();
        // Records whose overview can open go to the record overview screen; otherwise items of
        // type 10 open a task detail fragment built from the item's task, and every other item
        // opens by its record URI.
        if (SalesforceUtil.isRecordOverviewAbleToOpen(sfdcId)) {
            InboxReactNativeFragmentActivity.startRecordOverview(mActivity, sfdcId);
        } else {
            if (item.getType() == 10) {
                SalesforceTaskFragment taskDetails = SalesforceTaskFragment.newInstance(SalesforceTaskFragment.getParcelableCrmTaskDTO(item.getSalesforceTask()));
                mFragmentController.showContentFragment(taskDetails, true, -1);
            } else {
                mFragmentController.launchSalesforceActivity(SalesforceUtil.salesforceUriForObjectId(mActivity, sfdcId));
            }
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.salesforce_change_query_filter_container:
            case R.id.salesforce_entities_mail_change_settings_label:
            case R.id.sfdc_suggested_records_query_filter_container:
                TrackingClient.logClick("show_query_filter_settings", "SalesforceRecordsByMailFragment");
                showRecordQueryFilterSettingsFragment();
                break;
            case R.id.sfdc_create_task:
                onCreateRecord(5, false);
                break;
            case R.id.salesforce_entities_mail_add_record_description_label:
            case R.id.sfdc_create_record:
                onCreateRecord(-1, false);
                break;
            // Reached by the search view's search-icon click, since the other registered views
            // have their own cases; it clears the list and reruns the current query.
            default:
                mSalesforceAdapter.setSalesforceRecords(null, false, null);
                TrackingClient.logClick("search_for_salesforce_records", "SalesforceRecordsByMailFragment");
                doSalesforceSearch(mQuery);
                break;
        }
    }

    public boolean onClose() {
        // Returning false leaves the SearchView to do its default close.
        mSearchIconified = true;
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pops the child back stack first, which removes the filter settings screen that search
        // screen mode adds there; an OK result then hides the list and reloads the lookup.
        getChildFragmentManager().popBackStack();
        if (resultCode == Activity.RESULT_OK) {
            setProgressBarVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mTypePicker.setVisibility(View.GONE);
            LoaderManager.getInstance(this).restartLoader(2, Bundle.EMPTY, this);
        }
    }

    private void showRecordQueryFilterSettingsFragment() {
        // Search screen mode shows the filter screen inside its own child container with a back
        // button; the other modes hand it to the host controller.
        boolean useBackButton = mMode == Mode.SALESFORCE_RECORD_SEARCH_SCREEN;
        SalesforceRecordQueryFilterFragment queryFilterFragment = SalesforceRecordQueryFilterFragment.newInstance(useBackButton);
        if (useBackButton) {
            SupportFragmentUtil.replaceFragment(getChildFragmentManager(), R.id.fragment_container, queryFilterFragment, null, true, true);
        } else {
            mFragmentController.showContentFragment(queryFilterFragment, true, -1);
        }
    }

    private void doSalesforceSearch(String query) {
        //Don't display a no results when query text is shorter than two characters
        if (TextUtils.isEmpty(query) || query.length() < 2) {
            // For example, "a" hides the spinner and the no-results view and clears the list.
            setProgressBarVisibility(View.GONE);
            mNoResultsIndicator.setVisibility(View.GONE);
            mSalesforceAdapter.setSalesforceRecords(null, false, null);
        } else {
            // For example, "ac" shows the spinner, hides the list and restarts loader 4, which
            // reads mQuery when it is created. Restarting replaces any running search, so only the
            // latest text's results are delivered.
            setProgressBarVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
            mNoResultsIndicator.setVisibility(View.GONE);
            LoaderManager.getInstance(this).restartLoader(SEARCH_SALESFORCER_RECORDS_LOADER, Bundle.EMPTY, this);
        }
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears the items already in the menu before inflating this screen's own, then shows the
        // add action in view mode and the share action in log-email mode.
        menu.clear();
        menuInflater.inflate(R.menu.entities_by_mail, menu);

        mAddRecordAction = menu.findItem(R.id.action_add_record);
        mShareMessageAction = menu.findItem(R.id.action_share_message);

        if (mMode == Mode.VIEW_RECORDS) {
            mAddRecordAction.setVisible(true);
            mShareMessageAction.setVisible(false);
        } else if (mMode == Mode.LOG_EMAIL_DATA) {
            mAddRecordAction.setVisible(false);
            mShareMessageAction.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    public void onPrepareOptionsMenu(Menu menu) {
        // The host controller can hide the actions; without a controller they stay visible in
        // their modes, and any other mode hides both.
        boolean hideMenuItems = mFragmentController != null ? mFragmentController.shouldHideMenuItems() : false;
        if (mAddRecordAction != null && mShareMessageAction != null) {

            if (mMode == Mode.VIEW_RECORDS) {
                mAddRecordAction.setVisible(!hideMenuItems);
                mShareMessageAction.setVisible(false);
            } else if (mMode == Mode.LOG_EMAIL_DATA) {
                mAddRecordAction.setVisible(false);
                mShareMessageAction.setVisible(!hideMenuItems);
            } else {
                mAddRecordAction.setVisible(false);
                mShareMessageAction.setVisible(false);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_record:
                TrackingClient.logClick("action_add_record", mPageName);
                onCreateRecord(-1, true);
                return true;
            case R.id.action_share_message:
                TrackingClient.logClick("action_log_email", mPageName);
                // An in-memory message is logged at once, otherwise call info goes to the call
                // flow, and as a last resort loader 3 loads the message from its URI and its
                // result reaches startLogEmailTask.
                if (mEmailMessage != null) {
                    startLogEmailTask(null);
                } else if (mCallInfo != null) {
                    logCall();
                } else {
                    LoaderManager.getInstance(this).initLoader(LOG_EMAILS_LOADER, Bundle.EMPTY, this);
                }
                break;
        }
        return false;
    }

    /**
     * Maps object type to salesforce ids with display name.
     *
     * @param hasEmail if true, use the name instead of the email address for Contacts and Leads
     */
    private Map<String, Map<String, String>> getObjectTypeToIdToEmailMap(boolean hasEmail) {
        // Each CRM type key maps record id to a label, for example a selected Contact with id C1
        // gives "Contact" mapped to C1 and its email when hasEmail is false, or its name when
        // true. Ids repeated within a type collapse to one entry.
        Map<String, Map<String, String>> objectTypeToIdToEmailMap = new HashMap<>();
        Map<String, List<CrmDataDTO>> mSelectedRecordsDTO = mSelectedRecords.getSelectedRecordsByRecordType();

        for (Map.Entry<String, List<CrmDataDTO>> entry : mSelectedRecordsDTO.entrySet()) {
            String crmType = entry.getKey();
            List<CrmDataDTO> entities = entry.getValue();
            Map<String, String> idToEmailMap = new HashMap<>();
            objectTypeToIdToEmailMap.put(crmType, idToEmailMap);
            switch (crmType) {
                case "Contact":
                case "Lead":
                    for (CrmDataDTO data : entities) {
                        // Contact and Lead records are cast to CrmPersonDTO to reach the email;
                        // any other type uses its name.
                        CrmPersonDTO person = (CrmPersonDTO) data;
                        idToEmailMap.put(
                                person.getId(),
                                hasEmail ? person.getName() : person.getEmail());
                    }
                    break;
                default:
                    for (CrmDataDTO data : entities) {
                        idToEmailMap.put(
                                data.getId(),
                                data.getName());
                    }
            }
        }
        return objectTypeToIdToEmailMap;
    }

    private void logCall() {
        // Yes opens the comment dialog; No logs the call at once with mComment at its last value,
        // null before any comment was entered.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.add_comment_question)
                .setMessage(R.string.add_comment_to_call)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showAddCommentDialog();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startLogCallsTask();
                    }
                })
                .show();
    }

    private void showAddCommentDialog() {
        // Inflated without a parent because the dialog owns the view.
        final View dialogContainer = mActivity.getLayoutInflater().inflate(R.layout.text_input_comment_dialog, null, false);
        final EditText textInput = dialogContainer.findViewById(R.id.dialog_text_input);
        final AlertDialog emailDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.add_comment)
                .setView(dialogContainer)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // OK stores the comment and then logs the call; Cancel only closes the
                        // dialog.
                        mComment = textInput.getText().toString();
                        startLogCallsTask();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();

        final View textInputFrame = emailDialog.findViewById(R.id.dialog_text_frame);
        // The frame is read after show; when it is present, its width caps the input width.
        if (textInputFrame != null) {
            textInput.setMaxWidth(textInputFrame.getWidth());
        }
    }

    private void startLogCallsTask() {
        // Calls use names for Contacts and Leads, while emails use their addresses.
        Map<String, Map<String, String>> objectTypeToIdToEmailMap = getObjectTypeToIdToEmailMap(true);
        mSalesforceLogCallViewModel.logCall(objectTypeToIdToEmailMap, mCallInfo, mComment);
    }

    private void startLogEmailTask(ObjectCursor<ConversationMessage> messageCursor) {
        Map<String, Map<String, String>> objectTypeToIdToEmailMap = getObjectTypeToIdToEmailMap(false);

        // A null cursor means the share action found mEmailMessage; otherwise the cursor comes
        // from loader 3.
        if (messageCursor == null) {
            mSalesforceLogEmailViewModel.logEmails(objectTypeToIdToEmailMap, mEmailMessage);
        } else {
            mSalesforceLogEmailViewModel.logEmails(objectTypeToIdToEmailMap, messageCursor);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 2:
                CrmQueryDTO query = null;
                // Event detail screens show the content container while a lookup loads, undoing an
                // earlier empty state.
                if (mIsEventDetailsFragment) {
                    mContentContainer.setVisibility(View.VISIBLE);
                    mEmptyStateContainer.setVisibility(View.GONE);
                }

                if (mEmails != null) {
                    query = SalesforceUtil.buildCrmQueryForLookup(mActivity, mEmails);
                    // Log-email mode keeps only the types allowed for activities and then drops
                    // "Task" from the lookup types.
                    if (mMode == Mode.LOG_EMAIL_DATA) {
                        query.setTypesString(SalesforceUtil.filterTypesForAllowedActivities(mActivity, query.getTypesString()));
                    }
                    if (mMode == Mode.LOG_EMAIL_DATA) query.getTypesString().remove("Task");
                    return new SalesforceRecordsLoader(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId(), query);
                } else if (mCallInfo != null) {
                    // With no addresses, the call's email is looked up like one address; failing
                    // that, its phone is searched; with neither, control falls to the null-query
                    // loader.
                    LinkedHashSet<String> queryTypes = SalesforceUtil.buildTypes(mActivity);
                    if (mMode == Mode.LOG_EMAIL_DATA) {
                        queryTypes = SalesforceUtil.filterTypesForAllowedActivities(mActivity, queryTypes);
                    }

                    if (mCallInfo.mEmail != null) {
                        List<String> emails = Collections.singletonList(mCallInfo.mEmail);
                        query = SalesforceUtil.buildCrmQueryForLookup(mActivity, emails);
                        query.setTypesString(queryTypes);
                        return new SalesforceRecordsLoader(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId(), query);
                    } else if (mCallInfo.mPhone != null) {
                        return new SalesforceRecordSearchLoader(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId(), new ArrayList<>(queryTypes), mCallInfo.mPhone, false, "PHONE", false);
                    }
                }

                // Fallback when there are no addresses and no call info, or the call has neither
                // email nor phone.
                return new SalesforceRecordsLoader(mActivity, RIQDefaultSharedPreferences.getInstance(mActivity).getOrganizationId(), query);
            case 3:
                return new RIQMessageLoader(mActivity, mEmailContentUri);
            case 4:
                // A new watch times each search separately from the lookup timing.
                mStopWatch = new StopWatch("salesforce_record_search");
                mStopWatch.restart();

                LinkedHashSet<String> queryTypes = SalesforceUtil.buildTypes(getContext());

                if (mMode == Mode.LOG_EMAIL_DATA) {
                    queryTypes = SalesforceUtil.filterTypesForAllowedActivities(getContext(), queryTypes);
                }

                // The search text comes from mQuery, not from args, so callers must set mQuery
                // before restarting this loader.
                return new SalesforceRecordSearchLoader(getContext(), RIQDefaultSharedPreferences.getInstance(getContext()).getOrganizationId(), new ArrayList<>(queryTypes), mQuery, false);
        }
        throw new IllegalArgumentException("Unknown loader id :" + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch (loader.getId()) {
            case 2:
                // The watch runs only once per start, so a reload after it stopped logs no second
                // measurement.
                if (mStopWatch.isRunning()) {
                    mStopWatch.stop();
                    TrackingClient.logTimeMeasurement(mStopWatch);
                }

                setProgressBarVisibility(View.GONE);
                final Resource resource = (Resource) data;
                switch (resource.mStatus) {
                    // Status 1 stores the loaded records; statuses 2 to 7 store an empty response,
                    // and status 2 also shows the no-connectivity snackbar first; any other status
                    // keeps the previous records.
                    case 1:
                        mSalesforceRecords = (SalesforceCrmResponse) resource.getData();
                        break;
                    case 2:
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(),
                                getString(R.string.no_internet_connection_warning_msg),
                                R.color.coral_minus1, -1);
                        // falls through: no connectivity also resets the records
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        mSalesforceRecords = new SalesforceCrmResponse();
                        break;
                    default:
                        break;
                }

                // Lookup results fill the list only when no search text is present, so a late
                // lookup does not overwrite search results.
                if (TextUtils.isEmpty(mQuery)) {
                    mSalesforceAdapter.setShouldShowQueryFilterAndListener(true, this);
                    mSalesforceAdapter.setSalesforceRecords(mSalesforceRecords, false, mSelectedRecords);
                    // In search screen mode an empty lookup shows the type picker instead of the
                    // list.
                    if (mMode == Mode.SALESFORCE_RECORD_SEARCH_SCREEN && mSalesforceRecords.mSize < 1) {
                        mTypePicker.setVisibility(View.VISIBLE);
                        mRecyclerView.setVisibility(View.GONE);
                    } else {
                        mTypePicker.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                    }
                }

                // The listener hears every lookup result whatever the search text.
                if (mSalesforceDataListener != null) {
                    mSalesforceDataListener.onSalesforceDataLoaded(mSalesforceRecords);
                }

                if (mIsEventDetailsFragment && mSalesforceRecords.mSize == 0) {
                    mContentContainer.setVisibility(View.GONE);
                    mEmptyStateContainer.setVisibility(View.VISIBLE);
                } else if (mIsEventDetailsFragment) {
                    mContentContainer.setVisibility(View.VISIBLE);
                    mEmptyStateContainer.setVisibility(View.GONE);
                }
                break;

            case 3:
                // The cursor from loader 3 is logged straight away; this loader is started only
                // from the share action.
                startLogEmailTask((ObjectCursor<ConversationMessage>) data);
                break;
            case 4:
                if (mStopWatch.isRunning()) {
                    mStopWatch.stop();
                    TrackingClient.logTimeMeasurement(mStopWatch);
                }
                final Resource searchResource = (Resource) data;
                // Status 2 hides the keyboard and shows the no-connectivity snackbar, and the
                // response is still read afterwards.
                if (searchResource.mStatus == 2) {
                    KeyboardUtil.hideSoftKeyBoard(mActivity);
                    SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), getView(),
                            getString(R.string.no_internet_connection_warning_msg),
                            R.color.coral_minus1, -1);
                }
                final SalesforceCrmResponse response = (SalesforceCrmResponse) searchResource.getData();

                // The list is scrolled to the top and cleared, then filled in search mode without
                // the query filter row; a null or empty response shows the no-results view.
                if (mRecyclerView != null && mSalesforceAdapter != null) {
                    mRecyclerView.smoothScrollToPosition(0);
                    mSalesforceAdapter.setSalesforceRecords(null, false, null);

                    if (response != null) {
                        mSalesforceAdapter.setShouldShowQueryFilterAndListener(false, null);
                        mSalesforceAdapter.setSalesforceRecords(response, true, mSelectedRecords);
                    }

                    setProgressBarVisibility(View.GONE);
                    if (response != null && response.mSize > 0) {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mNoResultsIndicator.setVisibility(View.GONE);
                    } else {
                        mRecyclerView.setVisibility(View.GONE);
                        mNoResultsIndicator.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    /**
     * Nothing to release; the cursor from loader 3 is not kept by this fragment.
     */
    public void onLoaderReset(Loader loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persisted so onCreate can restore the attachment hand-off after recreation.
        outState.putBoolean(KEY_LOG_ATTACHMENT_STARTED, mLogAttachmentStarted);
    }

    public void setSalesforceDataListener(SalesforceDataListener listener, boolean isEventDetailsFragment) {
        // Takes effect on the next lookup load; the flag turns on the content and empty-state
        // switching in the loader callbacks.
        mSalesforceDataListener = listener;
        mIsEventDetailsFragment = isEventDetailsFragment;
    }

    private void setProgressBarVisibility(int visibility) {
        // The bar is null when onCreateView returned early, so calls from onResume and the loaders
        // are then ignored.
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
        }
    }

    private final Observer<ConsumableResource<Boolean>> mLogEmailResultObserver = new Observer<ConsumableResource<Boolean>>() {
        @Override
        public void onChanged(ConsumableResource<Boolean> resource) {
            // Consumed results are skipped, so a re-delivery to a new observer does not repeat the
            // toasts or navigation.
            if (resource == null || resource.isConsumed()) {
                return;
            }

            switch (resource.mStatus) {
                case 0:
                    // Status 0 replaces any showing dialog with a new one; statuses 2 to 7 consume
                    // the result and toast the view model's error text.
                    dismissProgress();
                    showProgress();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    dismissProgress();

                    // consume the result.
                    resource.getValueAndConsume();

                    Toast.makeText(getContext(), mSalesforceLogEmailViewModel.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    dismissProgress();

                    // consume the result.
                    boolean result = resource.getValueAndConsume();

                    // On success with attachments, the attachment screen opens and the flag is
                    // set; without attachments, the screen goes back.
                    if (result) {
                        Toast.makeText(getContext(), R.string.emails_logged_successfully, Toast.LENGTH_SHORT).show();

                        if (mSalesforceLogEmailViewModel.hasAttachments()) {
                            Message message = mSalesforceLogEmailViewModel.getMessage();
                            long messageId = message.id;
                            SalesforceLogAttachmentFragment fragment;

                            // A message id of -1 passes the message's attachments as a list; any
                            // other id lets the attachment screen find them by id.
                            if (messageId != -1) {
                                fragment = SalesforceLogAttachmentFragment.newInstance(messageId, mSalesforceLogEmailViewModel.getSalesforceIds());
                            } else {
                                ArrayList<Attachment> attachments = new ArrayList<>(message.getAttachments());
                                fragment = SalesforceLogAttachmentFragment.newInstance(attachments, mSalesforceLogEmailViewModel.getSalesforceIds());
                            }

                            mFragmentController.showContentFragment(fragment, true, -1);
                            // Set after showing the attachment screen, so if this fragment is
                            // recreated onCreateView closes it.
                            mLogAttachmentStarted = true;
                        } else {
                            getActivity().onBackPressed();
                        }
                    } else {
                        Toast.makeText(getContext(), mSalesforceLogEmailViewModel.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private final Observer<ConsumableResource<Boolean>> mLogCallResultObserver = new Observer<ConsumableResource<Boolean>>() {
        @Override
        public void onChanged(ConsumableResource<Boolean> resource) {
            if (resource == null || resource.isConsumed()) {
                return;
            }

            // Same handling as the email observer, except that success always goes back because
            // calls have no attachment step.
            switch (resource.mStatus) {
                case 0:
                    dismissProgress();
                    showProgress();
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    dismissProgress();

                    // consume the result.
                    resource.getValueAndConsume();

                    Toast.makeText(getContext(), mSalesforceLogCallViewModel.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    dismissProgress();

                    // consume the result.
                    boolean result = resource.getValueAndConsume();

                    if (result) {
                        Toast.makeText(getContext(), R.string.calls_logged_successfully, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    } else {
                        Toast.makeText(getContext(), mSalesforceLogCallViewModel.getErrorMessage(), Toast.LENGTH_SHORT).show();
                    }

                    break;
            }
        }
    };


    /**
     * Posts to the main thread so mBackRunnable runs after the current callback returns.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    Runnable mBackRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing once detached; it goes back when the activity has fragment back-stack
            // entries and finishes the activity otherwise.
            if (getActivity() != null) {
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().onBackPressed();
                } else {
                    getActivity().finish();
                }
            }
        }
    };

    /**
     * Mode values stored under the "mode" argument; onCreate defaults to VIEW_RECORDS when the
     * argument is absent.
     */
    private static class Mode {
        static final int LOG_EMAIL_DATA = 1;
        static final int VIEW_RECORDS = 0;
        static final int SALESFORCE_RECORD_SEARCH_SCREEN = 2;
    }
}
