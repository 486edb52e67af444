/*
 * Edits one email template, made of a shortcut and a body, and saves or deletes it through an
 * activity-scoped EmailTemplateViewModel. newInstance packs the values into arguments, onCreate
 * reads them and enters edit mode when an id is present, and onCreateView wires text watchers that
 * revalidate on every keystroke. The save menu item is enabled only when both fields are valid. A
 * loader may replace the shortcut pattern, and the host activity, which must implement Listener,
 * supplies the taken shortcuts and receives save, delete and discard outcomes. Results come back
 * through two LiveData observers that drive a blocking progress dialog and consume each result
 * once.
 */
package com.android.mail.compose;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.loader.EmailTemplateShortcutRegexLoader;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.providers.EmailTemplates;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.dto.client.EmailTemplateDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Implements the loader callbacks itself so onCreateView can pass this to initLoader; the loaded
 * string becomes the shortcut pattern.
 */
public class EmailTemplateEditorFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<String> {

    private static final String TAG = "EmailTemplateEditorFragment";

    /**
     * Implemented by the context the fragment attaches to; onAttach throws when it is not.
     * getShortcutToTemplateMap is queried on every shortcut validation, and its keys are the
     * shortcuts treated as already taken.
     */
    public interface Listener {
        void onSaveEmailTemplateSuccess();

        void onSaveEmailTemplateFailed();

        /**
         * Receives the consumed result value for statuses 1 and 3 to 7 of a delete; status 2
         * produces no call.
         */
        void onDeleteEmailTemplateFinished(boolean isSuccess);

        void onDiscardEmailTemplateChanges();

        Map<String, EmailTemplateDTO> getShortcutToTemplateMap();
    }

    private EmailTemplateViewModel mEmailTemplateViewModel;

    /**
     * Dialog shown while a save or delete is pending; it is non-null only between showProgress and
     * a dismissProgress that found it showing.
     */
    private ProgressDialog mProgress;

    /**
     * Written as a side effect of isShortcutInputValid; zero means no message, and
     * showOrHideShortcutErrorMessage checks this before setting text.
     */
    private int mShortcutErrorMessageResId;

    /**
     * True only when the arguments carried a non-empty template id, which is also what makes the
     * delete item visible.
     */
    private boolean mIsEditMode = false;
    /**
     * Values at open time, recorded only in edit mode; hasUserChanges compares against them and
     * the duplicate check exempts the original shortcut.
     */
    private String mExistingTemplateShortcut;
    private String mExistingTemplateBody;
    private String mTemplateId;
    /**
     * Current editor text, kept up to date by the text watchers and sent as-is by saveTemplate.
     */
    private String mTemplateShortcut;
    private String mTemplateBody;

    private int mValidShortcutTextColor;
    private int mInvalidShortcutTextColor;

    private int mAlertDialogTextColorRed;

    private EditText mShortcutEditText;
    private TextView mShortcutErrorMessage;

    private MenuItem mSaveTemplateMenuItem;
    private MenuItem mDeleteTemplateMenuItem;

    Listener mListener;
    /**
     * Both start false, so save stays disabled until the watchers have seen valid text in each
     * field.
     */
    private boolean mIsShortcutValid = false;
    private boolean mIsBodyValid = false;
    /**
     * The default pattern accepts any run of non-whitespace characters; onLoadFinished replaces
     * both fields when the loader returns a non-empty regex.
     */
    private String mShortcutRegex = "^[\\S]*$";
    private Pattern mShortcutRegexPattern = Pattern.compile("^[\\S]*$");
    /**
     * Stays empty until the first validation pulls the map from the listener.
     */
    private Map<String, EmailTemplateDTO> mShortcutToTemplateMap = Collections.emptyMap();


    private final Observer<ConsumableResource<EmailTemplateDTO>> mSaveEmailTemplateResultObserver =
            new Observer<ConsumableResource<EmailTemplateDTO>>() {

                @Override
                public void onChanged(final ConsumableResource<EmailTemplateDTO> res) {
                    // Consumed results are skipped, so a value redelivered after the observer is
                    // re-registered does not repeat toasts or callbacks.
                    if (res == null || res.isConsumed()) {
                        return;
                    }

                    switch (res.mStatus) {
                        // Status 0 leaves the result unconsumed and swaps any open dialog for the
                        // saving message; dismissing first keeps repeated 0 values from stacking
                        // dialogs.
                        case 0:
                            dismissProgress();
                            showProgress(EmailTemplateEditorFragment.this.getString(
                                    R.string.compose_email_email_template_editor_saving_message));
                            break;

                        case 1:
                            dismissProgress();
                            // Consumed before the listener call, so a later redelivery is ignored.
                            res.getValueAndConsume();
                            TrackingClient.logEvent("email_template_save_success", TAG);

                            if (mListener != null) {
                                mListener.onSaveEmailTemplateSuccess();
                            }
                            break;

                        // Status 2 shows the no-connection toast and reports failure without
                        // logging the failure event.
                        case 2:
                            dismissProgress();
                            res.getValueAndConsume();

                            Toast.makeText(
                                    EmailTemplateEditorFragment.this.getContext(),
                                    EmailTemplateEditorFragment.this.getString(
                                            R.string.no_internet_connection_warning_msg),
                                    Toast.LENGTH_SHORT).show();

                            if (mListener != null) {
                                mListener.onSaveEmailTemplateFailed();
                            }
                            break;

                        // Statuses 3 through 7 share one path: log the failure, show the generic
                        // save error and report failure.
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            dismissProgress();
                            res.getValueAndConsume();

                            TrackingClient.logEvent("email_template_save_failed", TAG);

                            Toast.makeText(
                                    EmailTemplateEditorFragment.this.getContext(),
                                    EmailTemplateEditorFragment.this.getString(
                                            R.string.compose_email_email_template_editor_save_error),
                                    Toast.LENGTH_SHORT).show();

                            if (mListener != null) {
                                mListener.onSaveEmailTemplateFailed();
                            }
                            break;
                    }
                }
            };

    private final Observer<ConsumableResource<Boolean>> mDeleteEmailTemplateResultObserver =
            new Observer<ConsumableResource<Boolean>>() {

                @Override
                public void onChanged(final ConsumableResource<Boolean> res) {
                    if (res == null || res.isConsumed()) {
                        return;
                    }

                    switch (res.mStatus) {
                        // Same progress handling as saving, with the deleting message.
                        case 0:
                            dismissProgress();
                            showProgress(EmailTemplateEditorFragment.this.getString(
                                    R.string.compose_email_email_template_editor_deleting_message));
                            break;

                        // The Boolean is consumed only inside the listener call; with no listener
                        // the result stays unconsumed.
                        case 1:
                            dismissProgress();
                            if (mListener != null) {
                                mListener.onDeleteEmailTemplateFinished(
                                        res.getValueAndConsume());
                            }
                            break;

                        // Status 2 only toasts; the listener hears nothing for this outcome.
                        case 2:
                            dismissProgress();
                            res.getValueAndConsume();

                            Toast.makeText(
                                    EmailTemplateEditorFragment.this.getContext(),
                                    EmailTemplateEditorFragment.this.getString(
                                            R.string.no_internet_connection_warning_msg),
                                    Toast.LENGTH_SHORT).show();
                            break;

                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            dismissProgress();
                            if (mListener != null) {
                                mListener.onDeleteEmailTemplateFinished(
                                        res.getValueAndConsume());
                            }
                            break;
                    }
                }
            };

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored; the only caller, initLoader in onCreateView, passes id 0
        // and null.
        return new EmailTemplateShortcutRegexLoader(getContext());
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String regex) {
        // A null or empty result keeps the current pattern; Pattern.compile throws
        // PatternSyntaxException if the loaded regex is malformed.
        if (!TextUtils.isEmpty(regex)) {
            mShortcutRegex = regex;
            mShortcutRegexPattern = Pattern.compile(regex);
        }
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        // ignored
    }

    private void dismissProgress() {
        // Only a dialog that is showing is dismissed and dropped; a non-showing one keeps its
        // reference until showProgress overwrites it.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void showProgress(final String msg) {
        mProgress = new ProgressDialog(getContext());
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        // Not cancelable, so back or outside touches cannot close it while a request is pending;
        // only dismissProgress does.
        mProgress.setCancelable(false);
        mProgress.setMessage(msg);
        mProgress.show();
    }

    /**
     * Null or empty values are left out of the bundle, so an empty id opens the editor in
     * new-template mode.
     */
    public static EmailTemplateEditorFragment newInstance(
            final String templateId,
            final String templateShortcut,
            final String templateBody
    ) {
        final EmailTemplateEditorFragment f = new EmailTemplateEditorFragment();
        final Bundle args = new Bundle();
        if (!TextUtils.isEmpty(templateId)) {
            args.putString("template_id", templateId);
        }
        if (!TextUtils.isEmpty(templateShortcut)) {
            args.putString("template_shortcut", templateShortcut);
        }
        if (!TextUtils.isEmpty(templateBody)) {
            args.putString("template_body", templateBody);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set before attach is kept; otherwise the context must implement Listener or
        // attaching fails.
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException(
                        "Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so pending save and delete results outlive this fragment's
        // views; reObserve registers with the fragment as lifecycle owner.
        mEmailTemplateViewModel =
                ViewModelProviders.of(getActivity()).get(EmailTemplateViewModel.class);

        LiveDataUtils.reObserve(
                mEmailTemplateViewModel.getSaveEmailTemplateResultLiveData(),
                this,
                mSaveEmailTemplateResultObserver);

        LiveDataUtils.reObserve(
                mEmailTemplateViewModel.getDeleteEmailTemplateResultLiveData(),
                this,
                mDeleteEmailTemplateResultObserver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        final Bundle args = getArguments();
        // Missing arguments leave the editor in new mode with empty fields.
        if (args == null) {
            return;
        }

        // The id must be read first, because the shortcut and body are copied into the existing
        // values only once edit mode is set.
        if (args.containsKey("template_id")) {
            mTemplateId = args.getString("template_id");
            mIsEditMode = true;
        }

        if (args.containsKey("template_shortcut")) {
            mTemplateShortcut = args.getString("template_shortcut");
            if (mIsEditMode) {
                mExistingTemplateShortcut = mTemplateShortcut;
            }
        }

        if (args.containsKey("template_body")) {
            mTemplateBody = args.getString("template_body");
            if (mIsEditMode) {
                mExistingTemplateBody = mTemplateBody;
            }
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        TrackingClient.logPageView(TAG);

        final View view = inflater.inflate(
                R.layout.fragment_email_template_editor,
                container,
                false);

        // The regex may arrive after typing starts; input checked before then uses the default
        // pattern.
        getLoaderManager().initLoader(0, null, this);

        final Resources res = getActivity().getResources();
        mValidShortcutTextColor = res.getColor(R.color.black);
        mInvalidShortcutTextColor = res.getColor(R.color.coral_minus1);

        mAlertDialogTextColorRed = res.getColor(R.color.coral_minus1);

        mShortcutErrorMessage =
                (TextView) view.findViewById(R.id.email_template_shortcut_error_message);
        mShortcutErrorMessage.setVisibility(View.GONE);

        mShortcutEditText = (EditText) view.findViewById(R.id.email_template_shortcut_edit_text);
        // Each keystroke stores the text, revalidates it, then refreshes the error message and the
        // save item.
        mShortcutEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTemplateShortcut = s.toString();
                mIsShortcutValid = isShortcutInputValid(mTemplateShortcut);
                showOrHideShortcutErrorMessage();
                updateSaveTemplateMenuItemView();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // ignored
            }
        });
        // Called after the watcher is added, so setText fires onTextChanged and initialises the
        // validity flag and error state from the existing shortcut.
        if (mIsEditMode) {
            mShortcutEditText.setText(mTemplateShortcut);
        }

        final EditText bodyEditText = (EditText) view.findViewById(R.id.email_template_body_edit_text);
        bodyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mTemplateBody = s.toString();
                mIsBodyValid = isBodyValid(mTemplateBody);
                updateSaveTemplateMenuItemView();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignored
            }
        });
        // Same for the body; in new mode both flags stay false until the user types.
        if (mIsEditMode) {
            bodyEditText.setText(mTemplateBody);
        }
        bodyEditText.requestFocus();

        // The save item is usually not cached yet here; onPrepareOptionsMenu repeats this call
        // once the item exists.
        updateSaveTemplateMenuItemView();

        return view;
    }

    private void showOrHideShortcutErrorMessage() {
        // An empty shortcut is invalid but shows no error: it gets the valid color and the message
        // collapses, while save stays disabled through the flag. Example: "a b" under the default
        // pattern gets the invalid color and the invalid message.
        if (!mIsShortcutValid && !TextUtils.isEmpty(mTemplateShortcut)) {
            mShortcutEditText.setTextColor(mInvalidShortcutTextColor);

            // A zero resource id skips both the text and the expansion.
            if (mShortcutErrorMessageResId > 0) {
                mShortcutErrorMessage.setText(mShortcutErrorMessageResId);

                // show if not
                if (mShortcutErrorMessage.getVisibility() != View.VISIBLE) {
                    AnimUtil.verticalExpand(
                            mShortcutErrorMessage,
                            200L,
                            null);
                }
            }
        } else {
            mShortcutEditText.setTextColor(mValidShortcutTextColor);
            mShortcutErrorMessage.setText(null);
            if (mShortcutErrorMessage.getVisibility() == View.VISIBLE) {
                AnimUtil.verticalCollapse(
                        mShortcutErrorMessage,
                        200L,
                        null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Clears first so only this fragment's items appear.
        menu.clear();
        inflater.inflate(R.menu.edit_email_template, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Item references are refreshed whenever the menu is prepared; the delete item is hidden
        // in new mode.
        mSaveTemplateMenuItem = menu.findItem(R.id.action_save_email_template);

        mDeleteTemplateMenuItem = menu.findItem(R.id.action_delete_email_template);
        if (mDeleteTemplateMenuItem != null) {
            mDeleteTemplateMenuItem.setVisible(mIsEditMode);
        }

        updateSaveTemplateMenuItemView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unmatched items are still logged, as "unknown", and return false so other handlers can
        // take them.
        String logEventName = "unknown";
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.action_save_email_template:
                logEventName = getSaveEmailTemplateButtonName("action");
                saveTemplate();
                break;

            case R.id.action_delete_email_template:
                logEventName = "action_delete_email_template_attempt";
                showDeleteConfirmationDialog();
                break;

            default:
                processed = false;
                break;
        }

        TrackingClient.logClick(logEventName, TAG);

        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(
                mIsEditMode
                        ? R.string.compose_email_email_template_editor_title_edit
                        : R.string.compose_email_email_template_editor_title_new);
    }

    @Override
    public void onDestroyView() {
        // Clears listeners on the cached items and closes any progress dialog so none stays
        // attached once the view is gone.
        if (mSaveTemplateMenuItem != null) {
            mSaveTemplateMenuItem.setOnMenuItemClickListener(null);
        }

        if (mDeleteTemplateMenuItem != null) {
            mDeleteTemplateMenuItem.setOnMenuItemClickListener(null);
        }

        dismissProgress();

        super.onDestroyView();
    }

    private void updateSaveTemplateMenuItemView() {
        // enable save when shortcut and body are valid
        final boolean isEnabled = mIsShortcutValid && mIsBodyValid;

        if (mSaveTemplateMenuItem != null) {
            mSaveTemplateMenuItem.setEnabled(isEnabled);
        }
    }

    private boolean isShortcutInputValid(final String input) {
        final boolean notEmpty = !TextUtils.isEmpty(input);
        // find with the anchored default pattern requires the whole string to be non-whitespace.
        final boolean matchPattern = notEmpty && mShortcutRegexPattern.matcher(input).find();

        // Refreshed on each call so shortcuts saved since the last check count as taken.
        if (mListener != null) {
            mShortcutToTemplateMap = mListener.getShortcutToTemplateMap();
        }

        boolean duplicate = mShortcutToTemplateMap.containsKey(input);
        // In new mode, or with no original shortcut, any key in the map is a duplicate. Example in
        // edit mode with original "hi" and keys "hi" and "bye": "hi" is reset to not duplicate,
        // "bye" stays duplicate.
        if (duplicate &&
                mIsEditMode &&
                !TextUtils.isEmpty(mExistingTemplateShortcut)) {

            duplicate = !mExistingTemplateShortcut.equals(input);
        }

        // A pattern failure takes priority over a duplicate, so "" gets the invalid message.
        if (!matchPattern) {
            mShortcutErrorMessageResId =
                    R.string.compose_email_email_template_editor_shortcut_error_message_invalid;
        } else if (duplicate) {
            mShortcutErrorMessageResId =
                    R.string.compose_email_email_template_editor_shortcut_error_message_duplicate;
        } else {
            mShortcutErrorMessageResId = 0;
        }

        return matchPattern && !duplicate;
    }

    private boolean isBodyValid(final String body) {
        return !TextUtils.isEmpty(body);
    }

    private void saveTemplate() {
        // Sends the current id, which is null in new mode, with the current text; the outcome
        // arrives through the save observer.
        EmailTemplateDTO template = EmailTemplates.newInstance(
                mTemplateId, mTemplateShortcut, mTemplateBody);
        mEmailTemplateViewModel.saveTemplate(template);
    }

    private void deleteTemplate() {
        // Does nothing without an id.
        if (!TextUtils.isEmpty(mTemplateId)) {
            mEmailTemplateViewModel.deleteTemplate(mTemplateId);
        }
    }

    private void showDeleteConfirmationDialog() {
        final Dialog alert = new AlertDialog.Builder(
                getActivity(),
                R.style.RIQRedTitleAlertDialogTheme)
                .setTitle(R.string.compose_email_email_template_editor_delete_dialog_title)
                .setMessage(R.string.compose_email_email_template_editor_delete_dialog_message)
                .setIcon(R.drawable.ic_alert_grey)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Logs the confirmation and deletes; Cancel has a null listener and only
                        // closes the dialog.
                        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                            TrackingClient.logClick(
                                    "btn_delete_email_template_confirm", TAG);
                            deleteTemplate();
                        }
                    }
                })
                .setNeutralButton(R.string.cancel, null)
                .create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // Buttons exist only once the dialog is shown, so coloring happens here, and it is
                // skipped when the fragment is no longer added.
                final boolean isAttached = EmailTemplateEditorFragment.this.isAdded();
                if (isAttached && dialog != null && dialog instanceof AlertDialog) {
                    final AlertDialog alert = (AlertDialog) dialog;

                    final Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                    posButton.setTextColor(mAlertDialogTextColorRed);
                }
            }
        });

        alert.show();
    }

    private String getSaveEmailTemplateButtonName(String prefix) {
        // Example: prefix "btn" in edit mode gives "btn_save_email_template_edit".
        return prefix + (mIsEditMode
                ? "_save_email_template_edit" : "_save_email_template_new");
    }

    /**
     * Returns false without a dialog when nothing changed; returns true once the save, discard or
     * cancel dialog is shown.
     */
    public boolean showConfirmationDialogWhenUserHasMadeChanges() {
        if (!hasUserChanges()) {
            return false;
        }

        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                String logEventId = "unknown";
                switch (whichButton) {
                    // Cancel is registered without this listener, so only Save and Discard reach
                    // here; any other button logs "unknown".
                    case AlertDialog.BUTTON_POSITIVE:
                        logEventId = getSaveEmailTemplateButtonName("btn");
                        saveTemplate();
                        break;

                    case AlertDialog.BUTTON_NEUTRAL:
                        logEventId = "btn_edit_email_template_user_changes_discard";
                        if (mListener != null) {
                            mListener.onDiscardEmailTemplateChanges();
                        }
                        break;

                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        break;
                }

                TrackingClient.logClick(logEventId, TAG);
            }
        };

        final Dialog alert = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.compose_email_email_template_editor_save_dialog_message)
                .setPositiveButton(R.string.save, buttonListener)
                .setNeutralButton(R.string.discard, buttonListener)
                .setNegativeButton(R.string.cancel, null)
                .create();

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                final boolean isAttached = EmailTemplateEditorFragment.this.isAdded();
                if (isAttached && dialog != null && dialog instanceof AlertDialog) {
                    final AlertDialog alert = (AlertDialog) dialog;
                    final Resources res = getResources();
                    final Button negButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                    final Button neuButton = alert.getButton(AlertDialog.BUTTON_NEUTRAL);

                    neuButton.setTextColor(mAlertDialogTextColorRed);
                    negButton.setTextColor(res.getColor(R.color.secondary_text_default_material_light));

                    // With either field invalid, Save is greyed and made unclickable, so this
                    // dialog never saves input the menu item would refuse.
                    if (!mIsShortcutValid || !mIsBodyValid) {
                        final Button posButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                        posButton.setTextColor(res.getColor(R.color.secondary_text_disabled_material_light));
                        posButton.setClickable(false);
                    }
                }
            }
        });
        alert.show();
        return true;
    }

    private boolean hasUserChanges() {
        // Objects.equals treats two nulls as equal. Example: shortcut unchanged and body edited
        // gives true.
        if (mIsEditMode) {
            return !Objects.equals(mExistingTemplateShortcut, mTemplateShortcut)
                    || !Objects.equals(mExistingTemplateBody, mTemplateBody);
        }

        // In new mode any non-empty field counts; typing and then clearing both fields gives
        // false.
        return !TextUtils.isEmpty(mTemplateShortcut)
                || !TextUtils.isEmpty(mTemplateBody);
    }
}
