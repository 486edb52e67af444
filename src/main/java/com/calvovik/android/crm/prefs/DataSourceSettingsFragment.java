/*
 * Shows the settings screen for one connected data source and lets the user hide the inbox,
 * disable, reconnect or delete the source, or pick a mail sync window. onCreate reads the values
 * packed by newInstance, with saved state taking priority for connection status and hide-inbox.
 * onCreateView finds the widgets. onResume restarts loader 1 to fetch the mail Account by email
 * and sets each button's visibility from the connection status and source URI. When loader 1
 * finishes, loadSettings fills the sync window spinner, and picking an item writes the lookback
 * back to the account row. Disable and delete go to the activity-scoped DataSourceViewModel,
 * reconnect and credential edits go to the host through the listener, and toggling hide-inbox
 * restarts loader 0 to save it.
 */
package com.calvovik.android.crm.prefs;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.email.service.EmailServiceUtils;
import com.android.emailcommon.provider.Account;
import com.android.emailcommon.provider.Policy;
import com.android.mail.utils.ContentProviderTask;
import com.calvovik.android.R;
import com.calvovik.android.data.loader.UpdateDataSourceSettingsLoader;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.tracking.TrackingClient;

import java.util.Arrays;

/**
 * The fragment is its own listener for view clicks, dialog buttons, dialog showing, loaders and
 * the spinner, so onClick is overloaded: one version handles views and the other handles dialog
 * buttons.
 */
public class DataSourceSettingsFragment extends Fragment implements View.OnClickListener, DialogInterface.OnShowListener, DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks, AdapterView.OnItemSelectedListener {

    /**
     * Host callbacks for reconnecting and editing Exchange credentials; onAttach keeps a value
     * already assigned and otherwise requires the attaching context to implement the interface.
     */
    DataSourceSettingsFragmentListener mListener;
    private String mDataSourceId;
    private String mDisplayName;
    private String mEmail;
    private String mDataSourceUri;
    /**
     * Picks the layout in onResume: 2 shows the disable button, 3 and 4 show the reconnect button,
     * and 5 and 6 show disable plus the Exchange error text; any other value leaves both action
     * buttons hidden.
     */
    private int mConnectionStatus;
    private TextView mDisableDataSourceButton;
    private TextView mReconnectDataSourceButton;
    private TextView mExchangeNoPasswordError;
    private TextView mExchangeSettingsButton;
    private ViewGroup mInboxSettings;
    private RIQCheckedTextView mCheckHideInbox;

    /**
     * Current hide-inbox choice, kept across recreation through onSaveInstanceState and read by
     * loader 0 at the moment it is created.
     */
    private boolean mHideInbox;

    /**
     * Set only in onLoadFinished, right after mAccount, so a non-null service info implies a
     * non-null account for loadSettings.
     */
    private EmailServiceUtils.EmailServiceInfo mServiceInfo;
    private Account mAccount;
    private View mSyncWindowContainer;
    private Spinner mSyncWindowSpinner;
    private DataSourceViewModel mDataSourceViewModel;


    /**
     * Resolved in onCreateView so that onShow can tint the delete dialog's positive button.
     */
    private int mAlertDialogTextColorRed;

    /**
     * Packs every value into the argument bundle so the framework can recreate the fragment with
     * the same data; onCreate reads the same keys back.
     */
    public static DataSourceSettingsFragment newInstance(String dataSourceId, String displayName, String email,
                                                         String dataSourceUri, int connectionStatus, boolean hideInbox, boolean enableNotification) {
        DataSourceSettingsFragment fragment = new DataSourceSettingsFragment();
        Bundle args = new Bundle();
        args.putString("data_source_id", dataSourceId);
        args.putString("display_name", displayName);
        args.putString("email", email);
        args.putString("data_source_uri", dataSourceUri);
        args.putInt("connection_status", connectionStatus);
        args.putBoolean("hide_inbox", hideInbox);
        args.putBoolean("enable_notifications", enableNotification);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A listener assigned before attach is kept; otherwise attaching to a host that lacks the
        // interface fails with a RuntimeException.
        if (mListener == null) {
            if (activity instanceof DataSourceSettingsFragmentListener) {
                mListener = (DataSourceSettingsFragmentListener) activity;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Obtained from the activity rather than the fragment, so the same instance and its result
        // LiveData are shared with anything else in that activity that asks for it.
        mDataSourceViewModel = ViewModelProviders.of(getActivity()).get(DataSourceViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackingClient.logPageView("AccountSettings.connected_accounts.data_source_settings");

        Bundle args = getArguments();
        if (args != null) {
            // Each string is read only when its key is present, so a missing key leaves the field
            // null; a null display name makes onResume fall back to the default title.
            if (args.containsKey("data_source_id")) {
                mDataSourceId = args.getString("data_source_id");
            }
            if (args.containsKey("display_name")) {
                mDisplayName = args.getString("display_name");
            }
            if (args.containsKey("email")) {
                mEmail = args.getString("email");
            }
            if (args.containsKey("data_source_uri")) {
                mDataSourceUri = args.getString("data_source_uri");
            }
            mConnectionStatus = args.getInt("connection_status", 0);
            mHideInbox = args.getBoolean("hide_inbox", false);
        }

        // Saved state overrides the arguments, so a hide-inbox toggle made before recreation is
        // not replaced by the value originally passed to newInstance.
        if (savedInstanceState != null) {
            mConnectionStatus = savedInstanceState.getInt("connection_status", 0);
            mHideInbox = savedInstanceState.getBoolean("hide_inbox", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("connection_status", mConnectionStatus);
        outState.putBoolean("hide_inbox", mHideInbox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_data_source_settings, container, false);

        mSyncWindowContainer = view.findViewById(R.id.sync_window_container);
        mSyncWindowSpinner = (Spinner) view.findViewById(R.id.sync_window_spinner);

        // Looked up once per view creation; onShow applies it to the delete button of the
        // confirmation dialog.
        mAlertDialogTextColorRed = ContextCompat.getColor(getActivity(), R.color.coral_minus1);

        mDisableDataSourceButton = (TextView) view.findViewById(R.id.disable_data_source_button);
        mDisableDataSourceButton.setOnClickListener(this);
        mReconnectDataSourceButton = (TextView) view.findViewById(R.id.reconnect_data_source_button);
        mReconnectDataSourceButton.setOnClickListener(this);
        // The delete button is never hidden or changed, so only its listener is set and no field
        // keeps it.
        view.findViewById(R.id.delete_data_source_button).setOnClickListener(this);
        mExchangeSettingsButton = (TextView) view.findViewById(R.id.exchange_settings_button);
        mExchangeSettingsButton.setOnClickListener(this);
        mExchangeNoPasswordError = (TextView) view.findViewById(R.id.exchange_no_password_message);
        mInboxSettings = (ViewGroup) view.findViewById(R.id.inbox_settings);

        // Only these three email source URIs get the hide-inbox checkbox; for any other URI
        // mCheckHideInbox stays null, which is why each later use sits behind the same URI test.
        if ("com.calvovik.data.email.google".equals(mDataSourceUri) || "com.calvovik.data.exchange.ews".equals(mDataSourceUri)
                || "com.calvovik.data.office365".equals(mDataSourceUri)) {
            mCheckHideInbox = (RIQCheckedTextView)mInboxSettings.findViewById(R.id.hide_inbox);
        }
        else {
            mInboxSettings.setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // reload the account in case it got updated
        final Bundle args = new Bundle();
        // The loader is restarted rather than initialized so the account is reloaded on every
        // resume; onCreateLoader reads this email from the bundle for AccountByEmailLoader.
        args.putString("email", mEmail);
        getLoaderManager().restartLoader(1, args, this);

        getActivity().setTitle(mDisplayName != null ? mDisplayName :
                getString(R.string.pref_data_source_settings_title));

        // Same URI test as in onCreateView, which guarantees mCheckHideInbox is non-null here.
        if ("com.calvovik.data.email.google".equals(mDataSourceUri) || "com.calvovik.data.exchange.ews".equals(mDataSourceUri)
                || "com.calvovik.data.office365".equals(mDataSourceUri)) {
            mCheckHideInbox.setChecked(mHideInbox);
            mCheckHideInbox.setOnClickListener(this);
        }

        // Both action buttons start hidden so that a status outside the handled cases shows
        // neither of them.
        mDisableDataSourceButton.setVisibility(View.GONE);
        mReconnectDataSourceButton.setVisibility(View.GONE);
        switch (mConnectionStatus) {
            case 2:
                if ("com.calvovik.data.email.google".equals(mDataSourceUri) || "com.calvovik.data.exchange.ews".equals(mDataSourceUri)
                        || "com.calvovik.data.office365".equals(mDataSourceUri)) {
                    mInboxSettings.setVisibility(View.VISIBLE);
                }
                else {
                    mInboxSettings.setVisibility(View.GONE);
                }
                mDisableDataSourceButton.setVisibility(View.VISIBLE);
                // The Exchange settings button shows only for the EWS source while the inbox is
                // not hidden; for example, an EWS source with mHideInbox true keeps it GONE.
                if ("com.calvovik.data.exchange.ews".equals(mDataSourceUri) && !mHideInbox) {
                    mExchangeSettingsButton.setVisibility(View.VISIBLE);
                }
                else {
                    mExchangeSettingsButton.setVisibility(View.GONE);
                }
                break;
            // the data source has to be reconnected
            case 3:
            case 4:
                mInboxSettings.setVisibility(View.GONE);
                mReconnectDataSourceButton.setVisibility(View.VISIBLE);
                mExchangeSettingsButton.setVisibility(View.GONE);
                break;
            // connected, but with an Exchange error message shown
            case 5:
            case 6:
                mExchangeNoPasswordError.setVisibility(View.VISIBLE);

                if ("com.calvovik.data.email.google".equals(mDataSourceUri) || "com.calvovik.data.exchange.ews".equals(mDataSourceUri)
                        || "com.calvovik.data.office365".equals(mDataSourceUri)) {
                    mInboxSettings.setVisibility(View.VISIBLE);
                }
                else {
                    mInboxSettings.setVisibility(View.GONE);
                }

                mDisableDataSourceButton.setVisibility(View.VISIBLE);
                if ("com.calvovik.data.exchange.ews".equals(mDataSourceUri) && !mHideInbox) {
                    mExchangeSettingsButton.setVisibility(View.VISIBLE);
                }
                else {
                    mExchangeSettingsButton.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }

        // Status 6 replaces the error text with the local-error string, while status 5 keeps the
        // text from the layout.
        if(mConnectionStatus == 6) {
            mExchangeNoPasswordError.setText(R.string.exchange_connection_local_error);
        }
    }

    @Override
    public void onDestroyView() {

        // Stops loader 0, the hide-inbox update started by updateMailSettings, before the view
        // goes away, and hides the soft keyboard.
        getLoaderManager().destroyLoader(0);
        KeyboardUtil.dismissKeyboard(getActivity(), getView());
        super.onDestroyView();
    }

    private void showDeleteConfirmationDialog() {
        // The fragment is both the button listener and the show listener, so choices come back
        // through onClick(DialogInterface, int), and onShow applies the red tint after the buttons
        // exist.
        AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.RIQRedTitleAlertDialogTheme)
                .setTitle(R.string.pref_data_source_settings_delete_dialog_title)
                .setMessage(R.string.pref_data_source_settings_delete_dialog_message)
                .setIcon(R.drawable.ic_alert_grey)
                .setPositiveButton(R.string.delete, this)
                .setNeutralButton(R.string.cancel, this)
                .create();
        dialog.setOnShowListener(this);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        String action;
        // Each branch sets action, which is then logged once after the switch under the same page
        // name used in onCreate.
        switch (v.getId()) {
            case R.id.hide_inbox:
                // The checkbox state is read after the click has toggled it. The new value is then
                // saved through loader 0, and notifications tagged with this account's email are
                // cleared.
                mHideInbox = mCheckHideInbox.isChecked();
                action = "btn_hide_inbox_switch_" + (mHideInbox ? "on" : "off");
                updateMailSettings();
                clearNotification();
                break;
            case R.id.disable_data_source_button:
                // This only starts the request; the outcome arrives on the view model's disable
                // LiveData, not in this fragment.
                mDataSourceViewModel.disableDataSource(mDataSourceId, mDisplayName);
                action = "btn_disable_data_source";
                break;
            case R.id.reconnect_data_source_button:
                if (mListener != null) {
                    mListener.onReconnectDataSource(mDataSourceId, mDisplayName, mEmail, mDataSourceUri, true);
                }
                action = "btn_reconnect_data_source";
                break;
            case R.id.delete_data_source_button:
                showDeleteConfirmationDialog();
                action = "btn_delete_data_source_attempt";
                break;
            case R.id.exchange_settings_button:
                if (mListener != null) {
                    mListener.onEditExchangeCredentials(mDataSourceId);
                }
            default:
                action = "unknown";
        }

        TrackingClient.logClick(action, "AccountSettings.connected_accounts.data_source_settings");
    }

    private void updateMailSettings() {
        // Because restartLoader builds a new UpdateDataSourceSettingsLoader each time, the loader
        // picks up the current mHideInbox instead of a value captured at an earlier toggle.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Implemented by the host activity; from this screen, reconnect always passes true for
     * enableNotifications.
     */
    public interface DataSourceSettingsFragmentListener {
        void onReconnectDataSource(String datasourceId, String displayName, String email, String dataSourceUri, boolean enableNotifications);

        void onEditExchangeCredentials(String datasourceId);
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // Id 0 saves the hide-inbox setting and flags whether the source is EWS, id 1 looks up the
        // mail Account by email, and any other id throws.
        switch (id) {
            case 0:
                return new UpdateDataSourceSettingsLoader(getContext(), mDataSourceId, mHideInbox,
                        "com.calvovik.data.exchange.ews".equals(mDataSourceUri));
            case 1:
                String email = args.getString("email");
                return new AccountByEmailLoader(getContext(), email);
        }

        throw new IllegalArgumentException("unknown loader id " + id);
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursorObj) {

        // Only the account loader's result is used. A null result leaves mAccount and mServiceInfo
        // unchanged, and loadSettings then hides the sync window if no service info has been set.
        if (loader.getId() == 1) {
            if (cursorObj != null) {
                mAccount = (Account) cursorObj;
                mServiceInfo = EmailServiceUtils.getServiceInfo(getContext(), mAccount.getProtocol(getContext()));
            }
            loadSettings();
        }

    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The positive delete button is tinted only while the fragment is still added and the
        // dialog is an AlertDialog.
        if (isAdded() && dialogInterface != null && dialogInterface instanceof AlertDialog) {
            AlertDialog dialog = (AlertDialog) dialogInterface;
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(mAlertDialogTextColorRed);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        String action;
        switch (i) {
            case DialogInterface.BUTTON_NEUTRAL:
                // Cancel just closes the dialog, while confirm hands the id and name to the view
                // model, which reports the result on its delete LiveData.
                dialogInterface.dismiss();
                action = "btn_delete_data_source_cancel";
                break;
            case DialogInterface.BUTTON_POSITIVE:
                mDataSourceViewModel.deleteDataSource(mDataSourceId, mDisplayName);
                action = "btn_delete_data_source_confirm";
                break;
            default:
                action = "unknown";
        }
        TrackingClient.logClick(action, "AccountSettings.connected_accounts.data_source_settings");
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Remove notifications related to this account
     */
    protected void clearNotification() {
        // The notification is cancelled by the pair of tag equal to the account email and id 0, so
        // only notifications posted with that exact pair are removed.
        final NotificationManager notificationManager = (NotificationManager) getActivity()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(mEmail, 0);
        }
    }

    private void loadSettings() {
        // The sync window row shows only when the account's service offers lookback; if no account
        // has loaded, mServiceInfo is null and the row stays hidden.
        if (mServiceInfo == null || !mServiceInfo.offerLookback) {
            mSyncWindowContainer.setVisibility(View.GONE);
            return;
        } else {
            mSyncWindowContainer.setVisibility(View.VISIBLE);
        }

        // mAccount is non-null here because mServiceInfo is only set together with it in
        // onLoadFinished.
        final Policy policy = mAccount.mPolicy;
        // A missing policy or a lookback of 0 both mean no limit, so every entry is offered.
        final int maxSyncLookback = (policy != null) ? policy.mMaxEmailLookback : 0;
        final CharSequence[] lookbackEntries =
                getResources().getTextArray(R.array.account_settings_mail_window_entries);
        CharSequence[] entries;
        // If a maximum lookback is set by policy, disallow options that exceed it.
        if (maxSyncLookback > 0) {
            // For example, a policy maximum of 3 keeps the first three entries, at positions 0 to
            // 2.
            entries = Arrays.copyOf(lookbackEntries, maxSyncLookback);
        } else {
            entries = lookbackEntries;
        }
        final ArrayAdapter<CharSequence> adapter =
                new ArrayAdapter<CharSequence>(getContext(), R.layout.spinner_item, entries);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        mSyncWindowSpinner.setAdapter(adapter);
        // Spinner positions start at 0 while the stored lookback starts at 1, so a lookback of 3
        // selects position 2.
        mSyncWindowSpinner.setSelection(mAccount.getSyncLookback() - 1);
        mSyncWindowSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        final ContentValues cv = new ContentValues(1);
        // Inverse of the mapping in loadSettings: position 2 is stored as syncLookback 3, and the
        // row updated is the one at the account's own content URI.
        cv.put("syncLookback", position + 1);
        new ContentProviderTask.UpdateTask().run(getContext().getContentResolver(), mAccount.getUri(), cv, null, null);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

}
