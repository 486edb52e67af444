/*
 * Hosts the flow for creating a Salesforce record. Callers launch it through startAddRecords,
 * which carries emails, an object type, optional task fields and optional source event details as
 * intent extras. onCreate reads those extras and asks SalesforceCreateActivityViewModel to resolve
 * a primary record. Only once that lookup settles, loaded or failed, does initializeViewModel
 * start the record-type lookup. That result sets a navigation mode on the view model, and the
 * navigation observer swaps the matching fragment into the container, while hosted fragments call
 * back through the RIQFragmentHost and RIQFragmentController methods this activity implements.
 */
package com.calvovik.android.salesforce.records;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.core.OnBackPressedListener;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.model.SalesforceCrmObjectTypes;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.salesforce.TaskFields;
import com.calvovik.android.salesforce.records.form.SalesforceAddRecordFragment;
import com.calvovik.android.salesforce.records.viewmodel.SalesforceCreateActivityViewModel;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.crmprovider.dto.client.CrmRecordTypeDTO;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

public class SalesforceCreateRecordActivity extends AppCompatActivity
        implements RIQFragmentHost, RIQFragmentController {

    /**
     * Copied from the launch extras in onCreate and passed unchanged to the view model's init;
     * mSalesforceCrmObjectType is -1 when the "type" extra is missing.
     */
    private ArrayList<String> mEmails;
    private int mSalesforceCrmObjectType;
    private TaskFields mTaskFields;

    /**
     * Looked up in onCreate after setContentView, before any observer is registered, because the
     * observers toggle these views' visibility as soon as a resource arrives.
     */
    TextView mErrorView;
    ProgressBar mProgressBar;
    FrameLayout mFragmentContainer;

    private SalesforceCreateActivityViewModel mSalesforceCreateViewModel;
    private RIQToolbarController mToolbarController;

    /**
     * Puts only the "emails" and "type" extras; the task, title and start-time extras are left
     * out, so onCreate reads them as null and 0.
     */
    public static void startAddRecords(Context context, ArrayList<String> emails, int type) {
        Intent intent = new Intent(context, SalesforceCreateRecordActivity.class);
        intent.putExtra("emails", emails);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Delegates with a null title and a start time of 0, both of which the full overload's checks
     * keep out of the intent.
     */
    public static void startAddRecords(Context context, ArrayList<String> emails,
                                       int type, TaskFields taskFields) {
        SalesforceCreateRecordActivity.startAddRecords(context, emails, type, taskFields,
                null, 0 );
    }

    /**
     * The extra keys written here must match the ones onCreate reads. The title is added only when
     * non-empty and the start time only when positive.
     */
    public static void startAddRecords(Context context, ArrayList<String> emails,
                                      int type, TaskFields taskFields,
                                      String sourceEventTitle,
                                      long eventStartDate) {
        Intent intent = new Intent(context, SalesforceCreateRecordActivity.class);
        intent.putExtra("emails", emails);
        intent.putExtra("type", type);
        intent.putExtra("taskDetail", taskFields);
        if(!TextUtils.isEmpty(sourceEventTitle)) {
            intent.putExtra("sourceEventTitle", sourceEventTitle);
        }
        if(eventStartDate > 0) {
            intent.putExtra("sourceEventStartMillis", eventStartDate);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras there is nothing to create, so the activity finishes before inflating its
        // layout.
        Bundle arguments = getIntent().getExtras();
        if (arguments == null) {
            Log.e("SFDCCreateRecordAct", "Could not get arguments");
            finish();
            return;
        }

        setContentView(R.layout.activity_sfdc_create_records);
        mEmails = arguments.getStringArrayList("emails");
        // -1 marks a missing type, and it still goes into the tracking page name below.
        mSalesforceCrmObjectType = arguments.getInt("type", -1);
        TrackingClient.logPageView("SFDCCreateRecord_" +
                SalesforceCrmObjectTypes.getTrackingObjectTypeName(mSalesforceCrmObjectType));
        mTaskFields = arguments.getParcelable("taskDetail");
        String sourceEventTitle = arguments.getString("sourceEventTitle");
        // getLong returns 0 when the extra was left out, which matches the launchers' rule that
        // only a positive value means a start time.
        long eventStartDate = arguments.getLong("sourceEventStartMillis");

        mToolbarController = new RIQToolbarController(this);
        mToolbarController.setHomeButtonEnabled(true);
        mProgressBar = findViewById(R.id.progress_bar);
        mFragmentContainer = findViewById(R.id.fragment_container);
        mErrorView = findViewById(R.id.error_text);

        // Scoped to this activity, so the same view model instance is returned after a
        // configuration change.
        mSalesforceCreateViewModel =
                ViewModelProviders.of(this).get(SalesforceCreateActivityViewModel.class);
        // The primary record is requested first; initializeViewModel runs only from the observer
        // below, once this lookup settles.
        mSalesforceCreateViewModel.setPrimaryRecord(sourceEventTitle, eventStartDate);
        mSalesforceCreateViewModel.getPrimaryRecordData().observe(this, mPrimaryRecordObserver);
    }

    /**
     * Status 0 shows the spinner. Status 1 attaches the loaded record to mTaskFields as the
     * related-to record, but only when it has an id. Statuses 2 to 7 are logged. Both 1 and 2 to 7
     * then call initializeViewModel, so a failed lookup still lets the user create the record,
     * just without the link.
     */
    private final Observer<Resource<SalesforceRecordInfo>> mPrimaryRecordObserver
            = new Observer<Resource<SalesforceRecordInfo>>() {
        @Override
        public void onChanged(Resource<SalesforceRecordInfo> resource) {
            if(resource != null) {
                switch (resource.mStatus) {
                    case 1:
                        // loaded
                        mProgressBar.setVisibility(View.GONE);
                        SalesforceRecordInfo salesforceRecordInfo = resource.getData();
                        if(salesforceRecordInfo != null && salesforceRecordInfo.mId != null) {
                            mTaskFields.setRelateToWhat(salesforceRecordInfo);
                        }
                        initializeViewModel();
                        break;
                    case 0:
                        // loading
                        mProgressBar.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        mProgressBar.setVisibility(View.GONE);
                        // Log the error and move ahead.
                        Log.e("SFDCCreateRecordAct", "Error fetching primary record");
                        initializeViewModel();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Hands the launch data to the view model, then watches the record-type result and the
     * navigation mode; the first feeds the second through setNavigationMode.
     */
    private void initializeViewModel() {

        mSalesforceCreateViewModel.init(mEmails, mSalesforceCrmObjectType, mTaskFields);

        // Exactly one record type skips the chooser: it is selected, and mode 2 opens the form.
        // Any other count, including an empty list, sets mode 1 for the chooser; for example,
        // three types show the chooser. A null list changes nothing, and statuses 2 to 7 show the
        // error text instead.
        mSalesforceCreateViewModel.getRecordTypes().observe(this,
                new Observer<ConsumableResource<List<CrmRecordTypeDTO>>>() {
                    @Override
                    public void onChanged(ConsumableResource<List<CrmRecordTypeDTO>> resource) {
                        if(resource != null) {
                            switch (resource.mStatus) {
                                case 1:
                                    mProgressBar.setVisibility(View.GONE);
                                    List<CrmRecordTypeDTO> recordTypes = resource.getValueAndConsume();
                                    if(recordTypes != null) {
                                        if (recordTypes.size() == 1) {
                                            // move ahead to form
                                            mSalesforceCreateViewModel.setSelectedRecordType(
                                                    recordTypes.get(0));
                                            mSalesforceCreateViewModel
                                                    .setNavigationMode(2);
                                        } else {
                                            // show record type chooser
                                            mSalesforceCreateViewModel
                                                    .setNavigationMode(1);
                                        }
                                    }
                                    break;
                                case 0:
                                    mProgressBar.setVisibility(View.VISIBLE);
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    mProgressBar.setVisibility(View.GONE);
                                    mErrorView.setVisibility(View.VISIBLE);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });

        // Mode 2 opens the form for the view model's object type, 1 the chooser and 3 the success
        // screen for the launch type, and 4 the form for type 6. Other values are ignored.
        mSalesforceCreateViewModel.getNavigation().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer navMode) {
                if(navMode != null) {
                    switch (navMode) {
                        case 2:
                            // form for the selected record type
                            showCreateFormFragment(mSalesforceCreateViewModel.getObjectType());
                            break;
                        case 1:
                            // record type chooser
                            showRecordTypeFragment(mSalesforceCrmObjectType);
                            break;
                        case 3:
                            // record created
                            showCreateSuccessFragment(mSalesforceCrmObjectType);
                            break;
                        case 4:
                            showCreateFormFragment(6);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Toolbar home goes through onBackPressed, so visible fragments get the same chance to
            // handle it as the system back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Asks each visible fragment that implements OnBackPressedListener, in the manager's
        // order. The first one that returns true consumes the event, and the default back
        // behaviour runs only if none does.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment instanceof OnBackPressedListener && fragment.isVisible()) {
                boolean didHandle = ((OnBackPressedListener) fragment).onBackPressed();
                if (didHandle) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }
    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int frameAnim) {
        showContentFragment(fragment, addToBackStack, frameAnim, null);
    }

    /**
     * Every content fragment replaces whatever is in R.id.fragment_container; the shorter overload
     * passes a null tag.
     */
    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int frameAnim, String tag) {
        FragmentManager fm = getSupportFragmentManager();
        SupportFragmentUtil.replaceFragment(fm, R.id.fragment_container, fragment, tag, addToBackStack, true);
    }

    @Override
    public void launchContactIQActivity(String email, String displayName) {

    }

    @Override
    public void launchSalesforceActivity(Uri webLink) {
        SalesforceUtil.launchSalesforceActivity(this, webLink);
    }

    @Override
    public void updateNavigation() {

    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    /**
     * The form, chooser and success screens each replace the previous screen without adding a
     * back-stack entry.
     */
    void showCreateFormFragment(final int type) {
        SalesforceAddRecordFragment and = SalesforceAddRecordFragment.newInstance(type);
        showContentFragment(and, false, 0);
    }

    void showCreateSuccessFragment(final int type) {
        FragmentManager fm = getSupportFragmentManager();
        // Pops the top back-stack entry, if there is one, before showing the success screen.
        fm.popBackStack();
        SalesforceRecordCreatedFragment rcf = SalesforceRecordCreatedFragment.newInstance(type);
        showContentFragment(rcf, false, 0);
    }

    void showRecordTypeFragment( final int type) {
        SalesforceRecordTypeFragment rtf = SalesforceRecordTypeFragment.newInstance(type);
        showContentFragment(rtf, false, 0);
    }

    /**
     * The activity is its own fragment controller, so hosted fragments reach showContentFragment
     * and the launch methods through it.
     */
    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    @Override
    public void unlockDrawer(boolean unlock) {

    }
}
