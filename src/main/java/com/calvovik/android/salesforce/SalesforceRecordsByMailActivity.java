/*
 * Hosts one SalesforceEntitiesByMailFragment and configures it from Intent extras set by three
 * static starters: logging an email message, logging a call, or viewing records for a list of
 * addresses. onCreate reads the extras and sets up the toolbar. Only on a fresh start does it
 * place the fragment that matches those extras in the content container; after recreation the
 * fragment manager's restored copy is kept. The activity also serves as the fragments' host and
 * controller, so later fragments replace the same container and titles go to the support action
 * bar.
 */
package com.calvovik.android.salesforce;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.mail.providers.Message;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.ui.SupportFragmentUtil;

import java.util.ArrayList;

public class SalesforceRecordsByMailActivity extends AppCompatActivity
        implements RIQFragmentController, RIQFragmentHost {
    /**
     * Created in onCreate and handed to hosted fragments through getToolbarController, so it is
     * null before onCreate runs.
     */
    private RIQToolbarController mToolbarController;

    /**
     * onCreate checks email_message before every other extra, so an Intent from this starter
     * always takes the email-message branch.
     */
    public static void startLogEmail(Context context, ArrayList<String> emails, Message message) {
        Intent intent = new Intent(context, SalesforceRecordsByMailActivity.class);
        intent.putExtra("emails", emails);
        intent.putExtra("email_message", message);
        context.startActivity(intent);
    }

    /**
     * Only call_info is set, so emails is null in onCreate and the call branch is chosen.
     */
    public static void startLogCall(Context context, SalesforceCallInfo info) {
        Intent intent = new Intent(context, SalesforceRecordsByMailActivity.class);
        intent.putExtra("call_info", info);
        context.startActivity(intent);
    }

    /**
     * With no message, content URI or call info, onCreate falls through to the last branch, which
     * builds the fragment from the addresses alone.
     */
    public static void startViewRecords(Context context, ArrayList<String> emails) {
        Intent intent = new Intent(context, SalesforceRecordsByMailActivity.class);
        intent.putExtra("emails", emails);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An Intent with no extras at all fails here, before the layout is inflated or any
        // fragment is created.
        if(getIntent().getExtras() == null) {
            throw new IllegalStateException("Mandatory parameters not present in Intent");
        }
        setContentView(R.layout.activity_salesforce_log_email);
        mToolbarController = new RIQToolbarController(this);
        mToolbarController.onCreate();

        getIntent().getBooleanExtra("create", false);
        ArrayList<String> emails = getIntent().getExtras().getStringArrayList("emails");
        // Yields null when the extra is absent; a present value of another type throws
        // ClassCastException at the cast.
        Message emailMessage = (getIntent().getExtras().get("email_message") != null) ?
                (Message)getIntent().getExtras().get("email_message") : null;
        SalesforceCallInfo callInfo = (getIntent().getExtras().get("call_info") != null) ?
                (SalesforceCallInfo)getIntent().getParcelableExtra("call_info") : null;
        // None of the starters above set this extra, but an Intent that carries it without
        // email_message selects the content-URI branch.
        String emailContentUri = getIntent().getStringExtra("email_content_uri");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the existing fragment, so returning here
        // keeps a second copy from being placed in the container.
        if(savedInstanceState != null) {
            return;
        }
        // The order of the checks sets the priority: message, then content URI, then call info,
        // then plain viewing. For example, an Intent with both email_message and call_info logs
        // the email.
        if(emailMessage != null) {
            SalesforceEntitiesByMailFragment fragment = SalesforceEntitiesByMailFragment.newInstance(null, emails,
                    1, emailMessage);
            // false is passed where showContentFragment passes addToBackStack, so this first
            // fragment is not pushed onto the back stack.
            SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_log_email_fragment_container, fragment, null, false, false);
        } else if(emailContentUri != null) {
            SalesforceEntitiesByMailFragment fragment = SalesforceEntitiesByMailFragment.newInstance(null, emails,
                    1, emailContentUri);
            SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_log_email_fragment_container, fragment, null, false, false);
        } else if(callInfo != null) {
            SalesforceEntitiesByMailFragment fragment = SalesforceEntitiesByMailFragment.newInstance(callInfo,
                    1);
            SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_log_email_fragment_container, fragment, null, false, false);
        } else {
            // Unlike the other branches, this one passes null instead of 1 as the third argument,
            // which is the viewing mode used by startViewRecords.
            SalesforceEntitiesByMailFragment fragment = SalesforceEntitiesByMailFragment.newInstance(null, emails,
                    null, null);
            SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_log_email_fragment_container, fragment, null, false, false);
        }
    }

    /**
     * Both setTitle overloads write to the support action bar, so titles from hosted fragments
     * appear on the toolbar set in onCreate and are dropped while there is no action bar.
     */
    @Override
    public void setTitle(int titleId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(titleId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow behaves like Back: it pops a stacked fragment, or finishes the activity
        // when none is left.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int transition) {
        showContentFragment(fragment, addToBackStack, transition, null);
    }

    /**
     * Replaces whatever fragment occupies the single content container, so only one content
     * fragment is visible at a time.
     */
    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int transition, String tag) {
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.salesforce_log_email_fragment_container, fragment, null, addToBackStack, false);
    }

    @Override
    public void launchSalesforceActivity(Uri uri) {
        SalesforceUtil.launchSalesforceActivity(this, uri);
    }

    @Override
    public void launchContactIQActivity(String id, String fromAppGroup) {
        ContactIQActivity.start(this, id, fromAppGroup);
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    /**
     * The activity is its own fragment controller, so fragments reach showContentFragment and the
     * launchers through the host.
     */
    public RIQFragmentController getFragmentController() {
        return this;
    }

    /**
     * Hosted fragments keep their menu items visible.
     */
    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    /**
     * This screen has no drawer or navigation of its own, so this hook and updateNavigation do
     * nothing.
     */
    @Override
    public void unlockDrawer(boolean replaceDrawableAndUnlock) {

    }

    @Override
    public void updateNavigation() {

    }
}
