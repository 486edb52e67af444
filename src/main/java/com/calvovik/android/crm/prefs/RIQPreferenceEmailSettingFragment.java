/*
 * Builds the email settings screen: signature, message-removal action, swipe direction, a mail API
 * switch and conversation view. onCreate inflates the entries, removes the removal-action list
 * when the data source reports no matching account, and attaches listeners. onResume refreshes the
 * signature summary and the stored removal action, so they reflect edits made after leaving the
 * screen. Changes pass through onPreferenceChange, which either accepts a value or rejects it and
 * applies it itself after a dialog or a summary update. Navigation to other screens goes through
 * the controller captured in onAttach.
 */
package com.calvovik.android.crm.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.preference.PreferenceFragment;

import com.android.mail.preferences.MailPrefs;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.tracking.TrackingClient;

public class RIQPreferenceEmailSettingFragment extends PreferenceFragment
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    RIQPreferenceController mPreferenceController;
    private Preference mSwipePreference;
    private MailPrefs mMailPrefs;
    private ListPreference mGmailRemoveMessageActionPreference;
    /**
     * Set in onCreate from the data source. When false, the list is removed from the screen and
     * onResume skips it.
     */
    private boolean mShouldShowGmailRemovalActionPreference;
    /**
     * Holds "archive" or "delete". updateGmailRemovalActionPreference writes it to MailPrefs.
     */
    private String mSelectedGmailRemovalAction;
    private SwitchPreference mUseOffice365SwitchPref;

    public static RIQPreferenceEmailSettingFragment newInstance() {
        return new RIQPreferenceEmailSettingFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (mPreferenceController == null) {
            if (context instanceof RIQPreferenceController) {
                mPreferenceController = (RIQPreferenceController) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface"
                );
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.pref_email_settings_title);
        // Re-run on every resume so the summary shows the signature as it is now stored.
        setSummaryForSignatureSettingsPreference();

        if (mShouldShowGmailRemovalActionPreference) {
            // Reloads the stored action so the list and its summary match MailPrefs each time the
            // screen returns.
            mSelectedGmailRemovalAction = mMailPrefs.getGmailRemovalAction();
            updateGmailRemovalActionPreference();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TrackingClient.logPageView("RIQPreferenceEmailSettingFragment");

        PreferenceManager preferenceManager = getPreferenceManager();
        preferenceManager.setSharedPreferencesName(
            RIQPreferences.getDefaultUserPreferencesName(getActivity()));
        // The preferences file name must be set before this inflation so the entries bind to it.
        addPreferencesFromResource(R.xml.preferences_email_settings);

        Preference emailSignatureSettingsPreference =
                findPreference("pref_email_signature");
        emailSignatureSettingsPreference.setOnPreferenceClickListener(this);

        mShouldShowGmailRemovalActionPreference = DataSourceManager.getInstance().hasGmailAccount();
        mGmailRemoveMessageActionPreference =
                (ListPreference) findPreference("pref_gmail_remove_message_action");

        if (mShouldShowGmailRemovalActionPreference) {
            mGmailRemoveMessageActionPreference.setOnPreferenceChangeListener(this);
        } else {
            getPreferenceScreen().removePreference(mGmailRemoveMessageActionPreference);
        }

        mSwipePreference = findPreference("pref_email_swipe_direction");
        mSwipePreference.setOnPreferenceChangeListener(this);
        // Passing null makes the summary come from the stored swipe setting.
        updateSwipeDirectionPreference(null);

        mUseOffice365SwitchPref = (SwitchPreference) findPreference("pref_use_office365");
        // The initial state comes from the stored setting. Later changes happen only through the
        // confirmation dialog.
        mUseOffice365SwitchPref.setChecked(
                RIQDefaultSharedPreferences.getInstance(getContext()).isOffice365ApiEnabled(getActivity()));
        mUseOffice365SwitchPref.setOnPreferenceChangeListener(this);

        // Assigned after the listeners are set. It is first used in onResume or in a change
        // callback, both of which run after onCreate.
        mMailPrefs = MailPrefs.get(getActivity());

        SwitchPreference conversationViewPreference =
                (SwitchPreference) findPreference("pref_disable_conversation_view");
        conversationViewPreference.setChecked(MailPrefs.get(getContext()).isConversationViewDisabled());
        conversationViewPreference.setOnPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        switch(preference.getKey()) {
            case "pref_email_signature":
                // launch Edit Email Signature
                TrackingClient.logClick("pref_email_signature", "RIQPreferenceEmailSettingFragment");
                mPreferenceController.showEditEmailSignature();
                break;
        }
        return true;
    }

    private void setSummaryForSignatureSettingsPreference() {
        Preference emailSignatureSettingsPreference =
                findPreference("pref_email_signature");
        emailSignatureSettingsPreference.setOnPreferenceClickListener(this);

        String signature = RIQAccount.getEMailSignature(getActivity());
        // Plain signatures may contain <br /> tags. Swapping them for newlines shows real line
        // breaks in the summary, while rich signatures are shown as stored.
        if (!RIQAccount.hasRichSignature(getActivity())) {
            signature = signature.replace("<br />", "\n");
        }
        emailSignatureSettingsPreference.setSummary(signature);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Branches that return false stop the framework from saving newValue, because they update
        // the preference themselves.
        switch(preference.getKey()) {
            case "pref_use_office365":
                // When the setting is managed by device policy, only a notice is shown and the
                // switch is left unchanged.
                if (RIQDefaultSharedPreferences.isOffice365ConfiguredWithMDM(getActivity())) {
                    showMDMOffice365Message();
                } else {
                    showSwitchOffice365Dialog((Boolean) newValue);
                }
                return false;
            case "pref_gmail_remove_message_action":
                // Any value other than "archive" maps to delete. For example, "archive" ends up at
                // index 0 with the archive summary, and anything else at index 1 with the trash
                // summary.
                if("archive".equals(newValue)) {
                    mSelectedGmailRemovalAction = "archive";
                } else {
                    mSelectedGmailRemovalAction = "delete";
                }
                updateGmailRemovalActionPreference();
                return false;
            case "pref_email_swipe_direction":
                // The summary is computed from newValue because the stored value is only written
                // after this method returns true.
                updateSwipeDirectionPreference((String) newValue.toString());
                break;
            case "pref_disable_conversation_view":
                boolean isConversationViewDisabled = (Boolean) newValue;
                // Written straight to MailPrefs. Returning true also lets the switch keep its new
                // state.
                MailPrefs.get(getContext()).setConversationViewDisabled(isConversationViewDisabled);
                break;
        }
        return true;
    }

    private void showMDMOffice365Message() {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getContext(), R.style.RIQAlertDialogTheme);
        alertDialogBuilder.setTitle(R.string.pref_office_365_title);
        alertDialogBuilder.setMessage(R.string.pref_office_365_mdm_message);

        alertDialogBuilder.setPositiveButton(R.string.ok, null);

        alertDialogBuilder.show();
    }

    /**
     * Asks for confirmation. Only the positive button applies the change; cancel leaves the switch
     * as it was.
     */
    private void showSwitchOffice365Dialog(boolean switchOffice365) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(getContext(), R.style.DestructiveAlertDialogTheme);

        alertDialogBuilder.setTitle(R.string.pref_office_365_title);
        if (switchOffice365) {
            alertDialogBuilder.setMessage(R.string.pref_enable_office_365_description);
        } else {
            alertDialogBuilder.setMessage(R.string.pref_disable_office_365_description);
        }

        alertDialogBuilder.setNegativeButton(R.string.cancel, null);

        alertDialogBuilder.setPositiveButton(R.string.continue_label,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // setChecked stores the value without calling the change listener, so the
                        // dialog does not reappear.
                        mUseOffice365SwitchPref.setChecked(switchOffice365);
                    }
                });
        alertDialogBuilder.create().show();
    }

    /**
     * Syncs the summary, the selected entry and MailPrefs from mSelectedGmailRemovalAction. A null
     * value or anything other than "delete" is treated as archive. The indexes assume the list
     * places archive first and delete second.
     */
    private void updateGmailRemovalActionPreference() {
        if ("delete".equals(mSelectedGmailRemovalAction)) {
            mGmailRemoveMessageActionPreference.
                    setSummary(R.string.pref_gmail_remove_message_action_move_to_trash);
            // keep the selected list entry in sync with the summary
            mGmailRemoveMessageActionPreference.setValueIndex(1);
        } else {
            mGmailRemoveMessageActionPreference
                    .setSummary(R.string.pref_gmail_remove_message_action_mark_as_archive);
            // keep the selected list entry in sync with the summary
            mGmailRemoveMessageActionPreference.setValueIndex(0);
        }
        mMailPrefs.setGmailRemovalAction(mSelectedGmailRemovalAction);
    }

    /**
     * Sets the swipe direction summary from the given value, or from the stored setting
     * when the value is empty.
     */
    private void updateSwipeDirectionPreference(String swipeDirection) {
        // TextUtils.isEmpty treats null and empty strings the same, so both fall back to the
        // stored setting.
        if (!TextUtils.isEmpty(swipeDirection)) {
            if ("reverse".equals(swipeDirection)) {
                mSwipePreference.setSummary(R.string.swipe_direction_reverse);
            } else {
                mSwipePreference.setSummary(R.string.swipe_direction_default);
            }
        } else {
            if (RIQDefaultSharedPreferences.getInstance(getActivity()).isMailSwipeInverted()) {
                mSwipePreference.setSummary(R.string.swipe_direction_reverse);
            } else {
                mSwipePreference.setSummary(R.string.swipe_direction_default);
            }
        }
    }
}
