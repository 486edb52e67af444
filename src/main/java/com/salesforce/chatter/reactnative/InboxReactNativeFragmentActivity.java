/*
 * Hosts a React Native screen inside a native activity with a toolbar. startRecordOverview packs a
 * component name, a parameter bundle and navigation items into an Intent; onCreate unpacks them,
 * keeps the email parameter, and hands everything to showReactNativeView, which builds an
 * InboxReactFragment and places it in the main frame. The activity acts as its own fragment host
 * and fragment controller, with several host callbacks left empty, and returns back handling to
 * the framework when React Native passes it on.
 */
package com.salesforce.chatter.reactnative;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.mail.ui.RIQFragmentController;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.PhoneUtil;

import java.util.List;

public class InboxReactNativeFragmentActivity
        extends AppCompatActivity
        implements DefaultHardwareBackBtnHandler, RIQFragmentHost, ReactNativeHostActivity, RIQFragmentController {

    /**
     * Created in onCreate and returned by getToolbarController; it is null before onCreate runs.
     */
    private RIQToolbarController mController;
    private static final String ARG_COMPONENTNAME = "componentName";
    private static final String ARG_TITLE = "title";
    private static final String ARG_PARAMS = "params";
    private static final String ARG_NAV_ITEMS = "navItems";
    private static final String RIGHT_BAR_BUTTON = "rightBarButton";
    /**
     * Read from the launch parameters in onCreate; null when the caller gave no email.
     */
    private String contactEmail;

    /**
     * React Native calls this when the JS side does not consume a back press, so the activity
     * falls back to its normal back behaviour.
     */
    @Override
    public void invokeDefaultOnBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home arrow enabled in onCreate goes through onBackPressed, so it acts like the
        // hardware back button.
        if (id == android.R.id.home) {
        /* onBackPressed will handle the back navigation. Let it handle the logic. */
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.react_native_activity);
        mController = new RIQToolbarController(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The Intent must carry the ARG_PARAMS bundle, because getString is called on it without a
        // null check; startRecordOverview always adds one.
        Intent startingIntent = getIntent();
        String componentName = startingIntent.getStringExtra(ARG_COMPONENTNAME);
        String fragmentTitle = startingIntent.getStringExtra(ARG_TITLE);
        Bundle parameters = startingIntent.getBundleExtra(ARG_PARAMS);
        Bundle navItems = startingIntent.getBundleExtra(ARG_NAV_ITEMS);
        contactEmail = parameters.getString("email");
        // The initial screen uses style 0 and forcePush false.
        showReactNativeView(componentName, fragmentTitle, 0, parameters, navItems, false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            PhoneUtil.logCallPrompt(this, getLayoutInflater());
        }
    }

    /**
     * Opens the record screen without putting an email in its parameters.
     */
    public static void startRecordOverview(Activity callingActivity, String recordId) {
        startRecordOverview(callingActivity, recordId, null);
    }

    /**
     * Builds the launch Intent for the RecordOverview component: recordId always goes into the
     * params bundle, email only when non-null, and navItems holds a rightBarButton bundle of type
     * add.
     */
    public static void startRecordOverview(Activity callingActivity, String recordId, String email) {
        Intent startRecordOverviewIntent = new Intent(callingActivity, InboxReactNativeFragmentActivity.class);
        startRecordOverviewIntent.putExtra(ARG_COMPONENTNAME, "RecordOverview");
        Bundle parameters = new Bundle();
        parameters.putString("recordId", recordId);
        if (email != null) {
            parameters.putString("email", email);
        }
        startRecordOverviewIntent.putExtra(ARG_PARAMS, parameters);
        Bundle navItems = new Bundle();
        Bundle rightBarButton = new Bundle();
        rightBarButton.putString("type", "add");
        navItems.putBundle(RIGHT_BAR_BUTTON, rightBarButton);
        startRecordOverviewIntent.putExtra(ARG_NAV_ITEMS, navItems);
        callingActivity.startActivity(startRecordOverviewIntent);
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mController;
    }

    @Override
    public void showReactNativeView(String componentName, String fragmentTitle, int style, Bundle parameters, Bundle navItems, boolean forcePush) {
        // Launch options, navigation items, title and style all go to the fragment builder; the
        // position -1 passed on is not used by showContentFragment.
        Fragment fragment = new InboxReactFragment.Builder(componentName)
                .setLaunchOptions(parameters)
                .setNavigationItems(navItems)
                .setFragmentTitle(fragmentTitle)
                .setToolbarOptions(style)
                .build();
        showContentFragment(fragment, forcePush, -1);
    }

    private InboxReactFragment getVisibleReactFragment() {
        InboxReactFragment fragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null && f instanceof InboxReactFragment && f.isVisible()) {
                    fragment = (InboxReactFragment) f;
                    break;
                }
            }
        }
        return fragment;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    //////////////////////////////////////////////////////////////////////////
    // Implement RIQFragmentHost
    //////////////////////////////////////////////////////////////////////////

    @Override
    public void showContentFragment(Fragment f, boolean forcePush, int position) {
        showContentFragment(f, forcePush, position, null);
    }

    /**
     * Both overloads end here; position and push are not used, and the fragment and forcePush go
     * to SupportFragmentUtil.replaceFragment for the main_frame container.
     */
    @Override
    public void showContentFragment(Fragment f, boolean forcePush, int position, String push) {
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame, f, null, forcePush, false);
    }

    /**
     * Exposes the email read in onCreate to code that holds this activity.
     */
    public String getContactEmail() {
        return this.contactEmail;
    }

    /**
     * Host callbacks this activity does not act on have empty bodies or fixed answers.
     */
    @Override
    public void launchContactIQActivity(String email, String modelId) {}
    @Override
    public void launchSalesforceActivity(Uri salesforceUri) {}
    @Override
    public boolean shouldHideMenuItems() {
        return false;
    }
    @Override
    public void unlockDrawer(boolean unlocked) {}
    @Override
    public void updateNavigation() {}
    /**
     * The activity implements RIQFragmentController itself and returns itself here.
     */
    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }
}
