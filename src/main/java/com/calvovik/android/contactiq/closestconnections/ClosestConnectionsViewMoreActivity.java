/*
 * Shows one screen listing a contact's closest connections inside a single content frame. start()
 * packs the contact's email, name, connection list and image-URL map into intent extras under the
 * fragment's own keys. onCreate reads the extras back, sets up the toolbar and passes the same
 * four values to ClosestConnectionsViewMoreFragment.newInstance, then places that fragment in
 * R.id.main_frame. The activity also acts as the fragment's host and controller: it hands out its
 * toolbar controller, sends titles to the support action bar and treats the Up arrow as Back.
 */
package com.calvovik.android.contactiq.closestconnections;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.data.model.NormalizedConnectionDTO;
import com.calvovik.android.ui.SupportFragmentUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClosestConnectionsViewMoreActivity extends AppCompatActivity
        implements RIQFragmentHost, RIQFragmentController {

    /**
     * Created in initToolbarController during onCreate and released in onDestroy; fragments reach
     * it through getToolbarController.
     */
    private RIQToolbarController mToolbarController;

    private String mContactIQEmail;
    private String mContactIQName;
    /**
     * These empty defaults are replaced in onCreate whenever the intent carries extras, and then
     * hold whatever the extras contain.
     */
    private ArrayList<NormalizedConnectionDTO> mClosestConnectionsList = new ArrayList<>();
    private Map<String, String> mContactIQImageUrls = new HashMap<>();

    public static void start(AppCompatActivity context,
                             String contactIQEmail,
                             String contactIQName,
                             ArrayList<NormalizedConnectionDTO> closestConnectionsList,
                             Map<String, String> contactIQImageUrls) {

        Intent intent = new Intent(context, ClosestConnectionsViewMoreActivity.class);

        // The capacity of 4 matches the four values stored below.
        Bundle bundle = new Bundle(4);
        bundle.putString(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_EMAIL, contactIQEmail);
        bundle.putString(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_NAME, contactIQName);
        bundle.putParcelableArrayList(ClosestConnectionsViewMoreFragment.EXTRA_CLOSEST_CONNECTIONS_LIST, closestConnectionsList);
        // Bundle stores a map only as a Serializable, so the map passed in must really be
        // serializable (a HashMap is), or this cast throws ClassCastException.
        bundle.putSerializable(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_IMAGE_URLS, (Serializable) contactIQImageUrls);

        intent.putExtras(bundle);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Values are read only when extras exist; otherwise finish() asks the system to close the
        // activity.
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            mContactIQEmail = bundle.getString(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_EMAIL);
            mContactIQName = bundle.getString(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_NAME);
            mClosestConnectionsList = bundle.getParcelableArrayList(ClosestConnectionsViewMoreFragment.EXTRA_CLOSEST_CONNECTIONS_LIST);
            // This unchecked cast mirrors the putSerializable call in start, which is what gives
            // the value its type.
            mContactIQImageUrls = (Map<String, String>) bundle.getSerializable(ClosestConnectionsViewMoreFragment.EXTRA_CONTACT_IQ_IMAGE_URLS);
        } else {
            finish();
        }

        // The layout must contain R.id.main_frame, the container that showContentFragment
        // replaces.
        setContentView(R.layout.activity_closest_connections_view_more);

        // Set up before the fragment is placed, so the host already holds a toolbar controller
        // when the content appears.
        initToolbarController();

        final ClosestConnectionsViewMoreFragment closestConnectionsViewMoreFragment =
                ClosestConnectionsViewMoreFragment.newInstance(mContactIQEmail,
                        mContactIQName,
                        mClosestConnectionsList,
                        mContactIQImageUrls);

        // The first content is not added to the back stack, so Back never reveals an empty frame;
        // the -1 transaction value is not used by either overload below.
        showContentFragment(closestConnectionsViewMoreFragment, false, -1);
    }

    private void initToolbarController() {
        mToolbarController = new RIQToolbarController(this);

        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            // Clearing the icon and the logo leaves only the title and the Up arrow in the action
            // bar.
            ab.setIcon(null);
            ab.setDisplayUseLogoEnabled(false);

            ab.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        switch (itemId) {
            case android.R.id.home:
                // Up is handled as a Back press rather than by navigating to a parent activity.
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The controller is released before the activity's own teardown runs.
        mToolbarController.onDestroy();
        super.onDestroy();
    }

    @Override
    public void setTitle(CharSequence title) {
        // The fragment's onResume sets its title through this method, so the title lands on the
        // support action bar whenever one exists.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        } else {
            super.setTitle(title);
        }
    }


    @Override
    public RIQFragmentController getFragmentController() {
        return null;
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack,
                                    int transaction) {
        // Delegates with no clicked item name.
        showContentFragment(fragment, addToBackStack, transaction, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean addToBackStack,
                                    int transaction, String clickedViewModeItemName) {
        // Replaces whatever occupies main_frame; the transaction value and clickedViewModeItemName
        // are not passed on, and addToBackStack is forwarded unchanged.
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame,
                fragment, null, addToBackStack, false);

    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    @Override
    public boolean shouldHideMenuItems() {
        // Returning false keeps menu items visible on this screen.
        return false;
    }

    @Override
    public void unlockDrawer(boolean unlock) {

    }

    @Override
    public void updateNavigation() {

    }

    @Override
    public void launchContactIQActivity(String contactEmail, String contactName) {

    }

    @Override
    public void launchSalesforceActivity(Uri uri) {

    }
}
