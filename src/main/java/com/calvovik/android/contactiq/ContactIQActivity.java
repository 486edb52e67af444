/*
 * Reads an email and a name from the launch intent and shows a ContactIQFragment for them in the
 * main frame. It may first hand the email to the activity-scoped ClosestConnectionsViewModel to
 * look up closest connections. It also hosts and controls its fragments: content requests replace
 * the main frame, setTitle shows or hides the toolbar, and counts of newly found connections are
 * passed to the fragment as a pill.
 */
package com.calvovik.android.contactiq;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.event.EventViewUtils;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsUtils;
import com.calvovik.android.contactiq.closestconnections.ClosestConnectionsViewModel;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.PhoneUtil;

import java.util.Set;

public class ContactIQActivity extends AppCompatActivity implements ContactIQPropertiesFragment.Listener,
        RIQFragmentHost, RIQFragmentController {

    private Toolbar mToolbar;
    private String mEmail = null;
    private String mName = null;
    private ContactIQFragment mContactIQFragment;

    /**
     * The "email" and "name" extra keys must match the ones onCreate reads back.
     */
    public static void start(Activity activity, String email, String name) {
        Intent intent = new Intent(activity, ContactIQActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow behaves the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            mEmail = intent.getStringExtra("email");
            mName = intent.getStringExtra("name");
        }

        // Returning here skips setContentView, so mToolbar and mContactIQFragment stay null and
        // the activity shows no content.
        if (TextUtils.isEmpty(mEmail)) {
            Toast.makeText(this, R.string.event_attendee_load_contact_info_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // ViewModelProviders.of(this) scopes the model to this activity, so fragments that ask
        // this activity for the same model see the email set here.
        requestClosestConnections();

        setContentView(R.layout.activity_contact_iq);
        mContactIQFragment = ContactIQFragment.newInstance(mEmail, mName);
        showContentFragment(mContactIQFragment, false, -1);
        // The toolbar is looked up here because setTitle depends on mToolbar.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
    }

    private void requestClosestConnections() {
        if (TextUtils.isEmpty(mEmail)) {
            return;
        }

        Set<String> accountEmailDomains = ClosestConnectionsUtils.getAccountDomains(this);
        String emailDomain = EventViewUtils.extractDomainNameFromEmail(mEmail);
        // The lookup runs only for outside contacts. If the contact's domain matches one of the
        // user's account domains, it is skipped unless that domain is also in the generic set.
        if (!accountEmailDomains.contains(emailDomain) ||
                ClosestConnectionsUtils.getGenericEmailDomains().contains(emailDomain)) {
            final ClosestConnectionsViewModel model = ViewModelProviders.of(this)
                    .get(ClosestConnectionsViewModel.class);
            model.setEmail(mEmail);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // launch the call-log dialog when we have window-focus
        if (hasFocus) {
            // This runs every time the window regains focus, not only once after creation.
            PhoneUtil.logCallPrompt(this, getLayoutInflater());
        }
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int itemId) {
        showContentFragment(fragment, addToBackStack, itemId, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack, int itemId, String callingFunction) {
        // itemId and callingFunction are ignored. Every request replaces the fragment in
        // R.id.main_frame.
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame, fragment, null, addToBackStack, false);
    }

    @Override
    public void launchSalesforceActivity(Uri uri) {
        SalesforceUtil.launchSalesforceActivity(this, uri);
    }

    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return null;
    }

    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }

    @Override
    public void unlockDrawer(boolean b) {

    }

    @Override
    public void updateNavigation() {

    }

    /**
     * The count is dropped if the fragment has not been created yet.
     */
    @Override
    public void onNewClosestConnectionsFound(int size) {
        if (mContactIQFragment != null) {
            mContactIQFragment.showNewClosestConnectionsPill(size);
        }

    }

    @Override
    public void launchContactIQActivity(String email, String name) {

    }

    @Override
    public void setTitle(CharSequence title) {
        // A non-empty title installs the toolbar as the action bar before enabling the home
        // button, because setHomeButtonEnabled reads getSupportActionBar. An empty title disables
        // the button while the action bar still exists, then removes it.
        if (!TextUtils.isEmpty(title)) {
            mToolbar.setVisibility(View.VISIBLE);
            mToolbar.setFitsSystemWindows(true);
            mToolbar.requestApplyInsets();
            setSupportActionBar(mToolbar);
            setHomeButtonEnabled(true);
            mToolbar.setTitle(title);
        } else {
            setHomeButtonEnabled(false);
            setSupportActionBar(null);
            mToolbar.setFitsSystemWindows(false);
            mToolbar.requestApplyInsets();
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * The null check covers the case where the action bar has been cleared.
     */
    private void setHomeButtonEnabled(boolean isEnabled) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(isEnabled);
            ab.setHomeButtonEnabled(isEnabled);
        }
    }
}
