/*
 * Lets the user pick a Salesforce email template, optionally choose a recipient and a related
 * record, and returns the rendered subject, bodies and "to" address to the calling activity.
 * Fragments report back through the listener interfaces. Choosing a template pushes the options
 * screen, the options screen asks for pickers, and picked objects are stored in mRecipient and
 * mRelatedTo, which the getters expose. The rendered result arrives in onTemplateRendered. The
 * accept menu item is enabled only while a rendered template is held, and each change calls
 * invalidateOptionsMenu so onPrepareOptionsMenu refreshes it. Folder navigation on the root picker
 * is kept in an activity-scoped view model.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.mail.ui.RIQFragmentController;
import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.model.SalesforceCrmEmailTemplate;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.crmprovider.dto.client.CrmDataDTO;
import com.calvovik.crmprovider.dto.client.CrmEmailTemplateDTO;
import com.calvovik.crmprovider.dto.client.CrmPersonDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Flow is template picker (root), then options, then object pickers or search stacked on top. The
 * back stack depth and the fragment on top tell onBackPressed which screen is being left.
 */
public class SalesforceRenderTemplateActivity extends AppCompatActivity
        implements SalesforceObjectPickerFragment.ObjectPickedListener, RIQFragmentHost, RIQFragmentController, SalesforceTemplatePickerListener, SalesforceTemplateOptionsListener {
    private RIQToolbarController mToolbarController;
    /**
     * Assigned when the menu is inflated; until then onPrepareOptionsMenu leaves it alone.
     */
    private MenuItem mActionAccept;
    /**
     * Record types passed to both pickers; after onCreate it holds only "Lead".
     */
    private ArrayList<String> mSingleSelectTypes = new ArrayList<>(2);
    /**
     * Stays null until a picker returns an object. It is cleared when a new template is chosen,
     * when the options screen reports a removal, or when the abandon dialog is confirmed.
     */
    private CrmDataDTO mRecipient;
    private CrmDataDTO mRelatedTo;
    private ArrayList<String> mEmails;
    /**
     * Holds the last render. When it is non-null, accept is enabled, and onAccept reads it without
     * a null check, so accept has to stay disabled while it is null.
     */
    private CrmEmailTemplateDTO mTemplateMerged;
    /**
     * Obtained for this activity, so it outlives configuration changes and is shared with any
     * fragment that requests it for the same activity.
     */
    private SalesforceTemplatesViewModel mTemplatesViewModel;
    /**
     * Recovered across recreation through onSaveInstanceState, so onBackPressed and
     * onTemplateNotFound can still reach the root picker.
     */
    private SalesforceTemplatePickerFragment mSalesforceTemplatePickerFragment;
    /**
     * The last error snackbar, kept so a new one is not queued while it is still shown.
     */
    private Snackbar mSnackBar = null;

    /**
     * onAccept returns RESULT_OK with the rendered fields; leaving from the root through back sets
     * no result, so the caller sees the default canceled result.
     */
    public static void startRenderTemplateForResult(Activity activity, ArrayList<String> emails, int requestCode) {
        Intent intent = new Intent(activity, SalesforceRenderTemplateActivity.class);
        intent.putExtra("emails", emails);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Intent without extras fails here, before any view or fragment is set up.
        if(getIntent().getExtras() == null) {
            throw new IllegalStateException("Mandatory parameters not present in Intent");
        }
        mEmails = getIntent().getExtras().getStringArrayList("emails");
        // onCreate runs once per instance and each instance starts with a fresh list, so the list
        // holds a single entry even after recreation.
        mSingleSelectTypes.add("Lead");
        setContentView(R.layout.activity_salesforce_render_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mToolbarController = new RIQToolbarController(this);
        mToolbarController.onCreate();
        mTemplatesViewModel = ViewModelProviders.of(this).get(SalesforceTemplatesViewModel.class);
        // After recreation the fragment manager restores the stack, and the root picker reference
        // is looked up by the key saved in onSaveInstanceState instead of creating a new picker.
        if (savedInstanceState != null) {
            mSalesforceTemplatePickerFragment = (SalesforceTemplatePickerFragment) getSupportFragmentManager().getFragment(savedInstanceState, "template_picker");
            return;
        }
        mSalesforceTemplatePickerFragment = SalesforceTemplatePickerFragment.newInstance();
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_render_template_fragment_container, mSalesforceTemplatePickerFragment, null, false, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the root picker under the key that onCreate reads back after recreation.
        getSupportFragmentManager().putFragment(outState, "template_picker", mSalesforceTemplatePickerFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.salesforce_render_template, menu);
        mActionAccept = menu.findItem(R.id.action_render_template_accept);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Before the menu is inflated there is no item to update.
        if(mActionAccept != null) {
            if(mTemplateMerged != null) {
                mActionAccept.setIcon(R.drawable.ic_action_accept);
                mActionAccept.setEnabled(true);
            } else {
                mActionAccept.setIcon(R.drawable.ic_action_accept_disabled);
                mActionAccept.setEnabled(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_render_template_accept:
                TrackingClient.logClick("action_render", "SalesforceTemplateOptionsFragment");
                onAccept();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onAccept() {
        // The template is stored as recent before the result is built, so the picker can offer it
        // next time.
        RIQDefaultSharedPreferences.getInstance(this).addRecentEmailTemplate(mTemplateMerged);
        Intent intent = new Intent();
        // The error message and the bodies are passed exactly as the render returned them, nulls
        // included, so the caller must handle missing values.
        intent.putExtra("error_message", mTemplateMerged.getErrorMessage());
        intent.putExtra("subject", mTemplateMerged.getSubject());
        intent.putExtra("text_body", mTemplateMerged.getPlainTextBody());
        intent.putExtra("html_body", mTemplateMerged.getHtmlBody());
        // Only a person record with a non-empty email supplies "to". For example, name N with
        // email E gives "N <E>", and an empty name gives just "E".
        if(mRecipient != null && mRecipient instanceof CrmPersonDTO) {
            CrmPersonDTO person = (CrmPersonDTO) mRecipient;
            if(!TextUtils.isEmpty(person.getEmail())) {
                if(!TextUtils.isEmpty(person.getName())) {
                    intent.putExtra("to", person.getName() + " <" + person.getEmail() + ">");
                } else {
                    intent.putExtra("to", person.getEmail());
                }
            }
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // A back stack depth of 0 means the root template picker is showing.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // returning to root fragment
            if(mTemplatesViewModel.getTopFolder() != null) {
                mTemplatesViewModel.popStack();
                mSalesforceTemplatePickerFragment.onResume();
                return;
            } else {
                TrackingClient.logClick("action_back", "SalesforceTemplatePickerFragment");
                finish();
            }
        } else if(getSupportFragmentManager().findFragmentById(R.id.salesforce_render_template_fragment_container) instanceof SalesforceTemplateOptionsFragment) {
            // returning to the Action fragment
            if(mRecipient != null || mRelatedTo != null) {
                showDialogAlert();
                return;   // the handler of the alert will return to the action fragment
            } else {
                // Dropping the rendered template disables accept when the menu is invalidated.
                mTemplateMerged = null;
                TrackingClient.logClick("action_back", "SalesforceTemplateOptionsFragment");
                invalidateOptionsMenu();
            }
        }
        // Reached on root exit, on leaving the options screen without picks, and from any picker
        // or search screen, which is simply popped with no other state change.
        KeyboardUtil.dismissKeyboard(this, getWindow().getCurrentFocus());
        super.onBackPressed();
    }

    @Override
    public void onSearchTemplates(boolean globalSearch, String query, String folderId) {
        // Search is pushed onto the back stack above the picker, so Back returns to the folder
        // view.
        Fragment fragment = SalesforceTemplatePickerSearchFragment.newInstance(globalSearch, query, folderId);
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(),
                R.id.salesforce_render_template_fragment_container, fragment, null, true, false);
        invalidateOptionsMenu();
    }

    @Override
    public void onTemplateSelected(CrmEmailTemplateDTO crmEmailTemplateDTO) {
        // A newly chosen template starts without a recipient or related record, so earlier picks
        // do not carry over to it.
        mRecipient = null;
        mRelatedTo = null;
        Fragment fragment = SalesforceTemplateOptionsFragment.newInstance(new SalesforceCrmEmailTemplate(crmEmailTemplateDTO));
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(),
                R.id.salesforce_render_template_fragment_container, fragment, null, true, false);
        invalidateOptionsMenu();
    }

    @Override
    public void onTemplateLoadingError(@StringRes int resId) {
        // A snackbar is shown only when none is showing or queued, so a burst of loading errors
        // produces a single message.
        if((mSnackBar == null) || (mSnackBar != null && !mSnackBar.isShownOrQueued())) {
            mSnackBar = SnackbarUtil.makeAndShowSimpleSnackbar(this, findViewById( R.id.salesforce_render_template_fragment_container),
                    getString(resId), R.color.coral_minus2, Snackbar.LENGTH_SHORT);
        }
    }

    @Override
    public void objectsPicked(int actionId, List<CrmDataDTO> objects) {
        // The pickers are created in single-select mode, so only the first object is used; an
        // empty list throws IndexOutOfBoundsException.
        CrmDataDTO pickedObject = objects.get(0);
        // actionId is the first argument given to the picker's newInstance: 0 from onPickRecipient
        // and 1 from pickRelated. Any other id stores nothing but still closes the picker.
        switch(actionId) {
            case 0:
                TrackingClient.logClick("recipient_item", "SalesforceTemplateOptionsFragment");
                mRecipient = pickedObject;
                break;
            case 1:
                TrackingClient.logClick("related_to_item", "SalesforceTemplateOptionsFragment");
                mRelatedTo = pickedObject;
                break;
        }
        // Closes the picker and returns to the options screen. The picker is still on top
        // here, so no abandon dialog appears.
        onBackPressed();
        // Refreshes the accept item after the picker closes.
        invalidateOptionsMenu();
    }

    @Override
    public CrmDataDTO getRecipient() {
        return mRecipient;
    }

    @Override
    public CrmDataDTO getRelatedTo() {
        return mRelatedTo;
    }

    @Override
    public void onPickRecipient(ArrayList<String> selectedIds) {
        // Action id 0 makes objectsPicked store the result in mRecipient.
        SalesforceObjectPickerFragment objectPickerFragment = SalesforceObjectPickerFragment.newInstance(
                0, selectedIds, selectedIds, mEmails, false, mSingleSelectTypes, null);
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(),
                R.id.salesforce_render_template_fragment_container, objectPickerFragment, null, true, false);
        invalidateOptionsMenu();
    }

    @Override
    public void pickRelated(ArrayList<String> selectedIds) {
        // Action id 1 makes objectsPicked store the result in mRelatedTo.
        SalesforceObjectPickerFragment objectPickerFragment = SalesforceObjectPickerFragment.newInstance(
                1, selectedIds, selectedIds, mEmails, false, mSingleSelectTypes, null);
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(),
                R.id.salesforce_render_template_fragment_container, objectPickerFragment, null, true, false);
        invalidateOptionsMenu();
    }

    @Override
    public void onTemplateRendered(CrmEmailTemplateDTO crmEmailTemplateDTO) {
        // The last render wins: rendering again after a new pick replaces the held result.
        mTemplateMerged = crmEmailTemplateDTO;
        invalidateOptionsMenu();
    }

    /**
     * Removal does not touch mTemplateMerged, so the accept state stays as the last render left
     * it.
     */
    @Override
    public void onRecipientRemoved() {
        mRecipient = null;
    }

    @Override
    public void onRelatedToRemoved() {
        mRelatedTo = null;
    }

    @Override
    public void onTemplateNotFound(CrmEmailTemplateDTO crmEmailTemplateDTO) {
        // The template is removed both from the stored recent list and from the picker's current
        // list, so it is not offered again.
        RIQDefaultSharedPreferences.getInstance(this).removeRecentEmailTemplate(crmEmailTemplateDTO);
        mSalesforceTemplatePickerFragment.removeRecentEmailTemplate(crmEmailTemplateDTO);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on resume, so the first loading error after returning always shows a snackbar.
        mSnackBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissed on pause so an error message does not stay up after the screen is left.
        if (mSnackBar != null) {
            mSnackBar.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The toolbar controller is torn down before the superclass runs its own destroy.
        mToolbarController.onDestroy();
        super.onDestroy();
    }

    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int transition) {
        showContentFragment(fragment, addToBackStack, transition, null);
    }

    /**
     * Calls from hosted fragments to this hook and the other empty overrides below have no effect
     * in this activity.
     */
    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int transition, String tag) {}

    @Override
    public void unlockDrawer(boolean replaceDrawableWithUnlock) {}

    @Override
    public void launchSalesforceActivity(Uri uri) {}

    @Override
    public void launchContactIQActivity(String id, String fromAppGroup) {
        ContactIQActivity.start(this, id, fromAppGroup);
    }

    @Override
    public void updateNavigation() {}

    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    /**
     * Asks before discarding the picked recipient and related record. The dialog is not
     * cancelable, so the user must choose one of its two buttons.
     */
    private void showDialogAlert() {
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // Clearing both picks first means the repeated onBackPressed takes the
                        // no-picks path: it drops the rendered template and pops the options
                        // screen instead of showing the dialog again.
                        mRecipient = null;
                        mRelatedTo = null;
                        onBackPressed();
                        break;
                    // Cancel changes nothing, and the options screen stays on top.
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DestructiveAlertDialogTheme);
        builder.setCancelable(false);
        builder.setTitle(R.string.abandon_changes);
        builder.setMessage(R.string.abandon_changes_message);
        builder.setPositiveButton(R.string.abandon, dialogListener);
        builder.setNegativeButton(R.string.cancel, dialogListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
