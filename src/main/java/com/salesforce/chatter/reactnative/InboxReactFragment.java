/*
 * Hosts a React Native component inside an Android Fragment. onCreate reads the arguments set by
 * Builder or newInstance and starts the component in a ReactRootView, with launch options that
 * include a per-instance displayId. Between onResume and onPause the fragment sends events to JS
 * for network-status changes, email and calendar content-provider changes and taps on the right
 * nav button. In the same window it also keeps the root view sized to its parent. onPause removes
 * everything onResume registers, so events flow only while the fragment is resumed. Toolbar
 * changes made when the view is created are undone in onDestroyView, and the shared
 * ReactInstanceManager is told of host resume, pause and destroy.
 */
package com.salesforce.chatter.reactnative;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.android.email.provider.EmailProvider;
import com.facebook.infer.annotation.Assertions;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.crm.RIQToolbarController;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

public class InboxReactFragment extends Fragment {

    /**
     * Emitted with a single boolean under IS_NETWORK_OFFLINE_PARAM.
     */
    private static final String NETWORK_CONNECTION_OFFLINE = "NetworkConnectionOffline";
    private static final String IS_NETWORK_OFFLINE_PARAM = "isOffline";

    /**
     * This event and CALENDAR_DB_UPDATE are emitted with a null payload.
     */
    private static final String EMAIL_DB_UPDATE = "EmailDbUpdate";

    private static final String CALENDAR_DB_UPDATE = "CalendarDbUpdate";

    /**
     * Emitted when the "Add" menu item is tapped, carrying this fragment's displayId so JS can
     * tell which mounted component the tap belongs to.
     */
    private static final String DID_TAP_RIGHT_NAV_BUTTON = "DidTapRightBarButton";

    ////////////////
    // Arguments
    ////////////////
    public static final String ARG_COMPONENT_NAME = "arg_component_name";
    public static final String ARG_FRAGMENT_TITLE = "arg_fragment_title";
    public static final String ARG_TOOLBAR_OPTIONS = "arg_toolbar_options";
    public static final String ARG_LAUNCH_OPTIONS = "arg_launch_options";
    public static final String ARG_NAVIGATION_ITEMS = "arg_navigation_items";

    ////////////////
    // JS Nav Items keys
    ////////////////
    private static final String RIGHT_BAR_BUTTON = "rightBarButton";
    ////////////////
    // Toolbar Options
    ////////////////
    public static final int DEFAULT_TOOLBAR = 0;
    /**
     * configureToolbar applies these options when the view is created, and resetToolbar reverses
     * them in onDestroyView.
     */
    public static final int HIDE_TOOLBAR = 1;
    public static final int HIDE_SHADOW = 2;

    /**
     * Specifies the toolbar options for the component.
     */
    @IntDef(value = {
            DEFAULT_TOOLBAR,
            HIDE_TOOLBAR,
            HIDE_SHADOW
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ToolbarOptions {}

    private DoubleTapDevMenuRecognizer mDoubleTapDevMenuRecognizer;
    private ReactRootView mReactRootView;
    private RIQFragmentHost mFragmentHost;

    private String mComponentName;
    private String mFragmentTitle;
    @ToolbarOptions
    private int mToolbarOptions;

    /**
     * A random UUID generated in onCreate, passed to JS as a launch prop and echoed back in the
     * nav-button event.
     */
    private String mDisplayId;

    private Bundle mLaunchOptions;
    private Bundle mNavigationItems;

    /**
     * The "type" of the rightBarButton navigation item; only "add" produces a menu item.
     */
    private String mNavButton;

    /**
     * Set in onResume and cleared in onPause; it is the view whose tree the layout listener is
     * attached to.
     */
    private View mParentView;

    // Last parent size applied to mReactRootView; the layout params are only
    // updated when the parent's size actually changes.
    private int mPrevHeight = 0;
    private int mPrevWidth = 0;

    /**
     * Copies the parent's size onto the root view's layout params only when the size differs from
     * the last one applied. setLayoutParams requests a new layout, so reapplying an unchanged size
     * on every pass would keep triggering layouts. For example, a parent going from 1080x1920 to
     * 1920x1080 updates the params once, and later passes at that size do nothing.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if(mParentView == null) return;
            final int newW = mParentView.getWidth();
            final int newH = mParentView.getHeight();
            if(mPrevWidth != newW
                    || mPrevHeight != newH) {
                if(mReactRootView != null){
                    ViewGroup.LayoutParams params =
                            mReactRootView.getLayoutParams();
                    params.height = newH;
                    params.width = newW;
                    mReactRootView.setLayoutParams(params);
                    // The stored size is updated only after it has been applied, so if the root
                    // view is null the change is retried on the next layout pass.
                    mPrevWidth = newW;
                    mPrevHeight = newH;
                }
            }
        }
    };

    /**
     * Any value other than "NetworkDisconnected", including null, is reported as online (isOffline
     * false).
     */
    private final Observer<String> mNetworkStatusObserver = new Observer<String>() {
        @Override
        public void onChanged(@Nullable final String s) {
            // This chain has no null checks, unlike sendEvent(String, WritableMap); the observer
            // is only registered while the fragment is resumed.
            ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
            WritableMap map = Arguments.createMap();
            if (TextUtils.equals(s, "NetworkDisconnected")) {
                map.putBoolean(IS_NETWORK_OFFLINE_PARAM, true);
            } else {
                map.putBoolean(IS_NETWORK_OFFLINE_PARAM, false);
            }
            sendEvent(reactContext, NETWORK_CONNECTION_OFFLINE, map);
        }
    };

    /**
     * The first three calendar batches are reported after 5 s and all later ones after 30 s.
     * mCalendarUpdateCounter is only ever incremented, so once three batches have been sent, every
     * later batch waits 30 s for the life of the fragment.
     */
    private static final int CALENDAR_DB_UPDATE_INTERVAL_SHORT   = 5000; // ms
    private static final int CALENDAR_DB_UPDATE_INTERVAL         = 30000; // ms
    private static final int CALENDAR_DB_UPDATE_COUNTER_MAX      = 3;

    /**
     * The handler binds to the looper of the thread that constructs the fragment. Both content
     * observers dispatch onChange through it and the runnable is posted to it, so the flag and
     * counter below are touched from that one thread.
     */
    private Handler mHandler = new Handler();

    private final Runnable mCalendarDbUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // Calendar DB can change often from background (syncing of local and server calendars)
            // so changes are batched and reported to React Native after a delay.
            sendEvent(CALENDAR_DB_UPDATE, null);
            // Clearing the flag lets the next calendar change schedule a new batch.
            mCalendarUpdateRequired = false;
            mCalendarUpdateCounter++;
        }
    };

    /**
     * Email changes are sent immediately with no batching. The observer is registered for two
     * URIs, so a change under either one fires it.
     */
    private final ContentObserver mEmailDbObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            ReactNativeHost reactNativeHost = getReactNativeHost();
            ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
            ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
            sendEvent(reactContext, EMAIL_DB_UPDATE, null);
        }
    };

    /**
     * True while a calendar update runnable is pending; it keeps a burst of changes to a single
     * post.
     */
    private boolean mCalendarUpdateRequired = false;
    private int     mCalendarUpdateCounter  = 0;

    private final ContentObserver mCalendarDbObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Example: with the counter at 0, changes at 0 s, 1 s and 3 s cause one post at 0 s
            // and one event at 5 s, and the counter becomes 1. The later changes are absorbed by
            // the pending post.
            if (!mCalendarUpdateRequired) {
                // delay event with the interval depending on count of previous updates
                // if updates are coming too often, report them to JS less often
                int updateInterval = mCalendarUpdateCounter < CALENDAR_DB_UPDATE_COUNTER_MAX
                        ? CALENDAR_DB_UPDATE_INTERVAL_SHORT
                        : CALENDAR_DB_UPDATE_INTERVAL;
                mCalendarUpdateRequired = true;
                mHandler.postDelayed(mCalendarDbUpdateRunnable, updateInterval);
            }
            // else - calendar update already scheduled
        }
    };

    /**
     * Values go into the argument Bundle, which the fragment keeps across recreation, and onCreate
     * reads them back.
     */
    static InboxReactFragment newInstance(String componentName, String fragmentTitle,
                                          @InboxReactFragment.ToolbarOptions int options,
                                          Bundle launchOptions,
                                          Bundle navigationItems) {
        Bundle args = new Bundle();
        InboxReactFragment f = new InboxReactFragment();

        args.putString(ARG_COMPONENT_NAME, componentName);
        args.putString(ARG_FRAGMENT_TITLE, fragmentTitle);
        args.putInt(ARG_TOOLBAR_OPTIONS, options);
        args.putBundle(ARG_LAUNCH_OPTIONS, launchOptions);
        args.putBundle(ARG_NAVIGATION_ITEMS, navigationItems);

        f.setArguments(args);
        return f;
    }

    /**
     * Only the component name is required; the title may stay null and the toolbar option defaults
     * to DEFAULT_TOOLBAR.
     */
    public static class Builder {

        private final String componentName;
        private String title;
        @InboxReactFragment.ToolbarOptions
        private int toolbarOptions = InboxReactFragment.DEFAULT_TOOLBAR;
        private Bundle launchOptions;
        private Bundle navItems;

        public Builder(String name) {
            componentName = name;
        }

        public Builder setFragmentTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setToolbarOptions(@InboxReactFragment.ToolbarOptions int options) {
            this.toolbarOptions = options;
            return this;
        }

        public Builder setLaunchOptions(Bundle options) {
            this.launchOptions = options;
            return this;
        }

        public Builder setNavigationItems(Bundle navItems) {
            this.navItems = navItems;
            return this;
        }

        /**
         * Empty bundles are substituted because onCreate calls putString on the launch options and
         * containsKey on the navigation items without null checks.
         */
        public InboxReactFragment build() {
            if (this.launchOptions == null) {
                this.launchOptions = new Bundle();
            }
            if (this.navItems == null) {
                this.navItems = new Bundle();
            }
            return InboxReactFragment.newInstance(componentName, title, toolbarOptions, launchOptions, navItems);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu before this fragment adds its own button.
        menu.clear();

        if (mNavButton != null) {
            switch (mNavButton){
                // Only the "add" type produces a button; any other type leaves the menu empty.
                case "add":
                    menu.add(R.string.add)
                            .setIcon(R.drawable.ic_add_circle_outline_24_white)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // The item is matched by its visible title, so this case runs only when R.string.add
        // resolves to exactly "Add"; any other title goes to the default branch.
        switch (item.getTitle().toString()) {
            case "Add": {
                ReactNativeHost reactNativeHost = getReactNativeHost();
                ReactInstanceManager reactInstanceManager = reactNativeHost.getReactInstanceManager();
                ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
                WritableMap params = Arguments.createMap();
                params.putString("displayId", mDisplayId);

                handled = true;
                sendEvent(reactContext, DID_TAP_RIGHT_NAV_BUTTON, params);
                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mFragmentHost is set only when the context implements RIQFragmentHost; setTitle,
        // configureToolbar and resetToolbar call it directly.
        if (context instanceof RIQFragmentHost) {
            mFragmentHost = (RIQFragmentHost) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // Without arguments the component name stays null and the check below throws.
        if (getArguments() != null) {
            mComponentName = bundle.getString(ARG_COMPONENT_NAME);
            mFragmentTitle = bundle.getString(ARG_FRAGMENT_TITLE);
            mToolbarOptions = bundle.getInt(ARG_TOOLBAR_OPTIONS);
            mLaunchOptions = bundle.getBundle(ARG_LAUNCH_OPTIONS);
            mNavigationItems = bundle.getBundle(ARG_NAVIGATION_ITEMS);
        }
        if (mComponentName == null) {
            throw new IllegalStateException(
                    "Cannot loadApp if component name is null");
        }
        mDoubleTapDevMenuRecognizer = new DoubleTapDevMenuRecognizer();
        mReactRootView = new ReactRootView(this.getContext());

        // Navigation items
        if (mNavigationItems.containsKey(RIGHT_BAR_BUTTON)) {
            // The options menu is enabled only when a right bar button is declared, so
            // onCreateOptionsMenu runs only in that case.
            setHasOptionsMenu(true);
            Bundle rightBarButton = mNavigationItems.getBundle(RIGHT_BAR_BUTTON);
            if (rightBarButton != null) {
                mNavButton = rightBarButton.getString("type");
            }
        }
        // A navigation "title" overrides the argument title only when it is non-empty.
        if (mNavigationItems.containsKey("title")) {
            String title =  mNavigationItems.getString("title");
            if (!TextUtils.isEmpty(title)) {
                mFragmentTitle = title;
            }
        }

        // A new id is generated on every onCreate, so a recreated fragment presents a different
        // displayId to JS.
        mDisplayId = UUID.randomUUID().toString();
        mLaunchOptions.putString("displayId", mDisplayId);

        // The root view is created and started here, once per fragment instance, and onCreateView
        // returns that same instance each time the view is built.
        mReactRootView.startReactApplication(
                getReactNativeHost().getReactInstanceManager(),
                mComponentName,
                mLaunchOptions);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Toolbar options are applied on every view creation and undone by resetToolbar in
        // onDestroyView.
        configureToolbar();
        return mReactRootView;
    }

    /**
     * A null context, for example before React Native has loaded its context, drops the event
     * silently; params may be null for events with no payload.
     */
    public static void sendEvent(@Nullable ReactContext reactContext,
                                  String eventName,
                                  @Nullable WritableMap params) {
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }
    }

    /**
     * Finds the current context through the host and returns silently when the host or instance
     * manager is null.
     */
    public void sendEvent(String eventName, @Nullable WritableMap params) {
        ReactNativeHost reactNativeHost = getReactNativeHost();
        if (reactNativeHost == null) return;
        ReactInstanceManager instanceManager = reactNativeHost.getReactInstanceManager();
        if (instanceManager == null) return;

        ReactContext reactContext = instanceManager.getCurrentReactContext();
        sendEvent(reactContext, eventName, params);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The parent exists only once the view is attached to its container, which is the case by
        // onResume.
        View view = getView();
        if (view != null) {
            View parent = (View) view.getParent();
            if (parent != null) {
                mParentView = parent;
                parent.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
            }
        }

        setTitle();

        // hasInstance avoids creating a React instance just to notify it. The cast requires the
        // activity to implement DefaultHardwareBackBtnHandler.
        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager()
                    .onHostResume(getActivity(), (DefaultHardwareBackBtnHandler) getActivity());
        }

        // With this fragment as lifecycle owner, LiveData also delivers its latest stored value,
        // so JS receives the current network state when the fragment resumes.
        LucidAndroidApplication.sNetworkStatusLiveData.observe(this, mNetworkStatusObserver);

        // listen to email DB changes so the mail list can be reloaded
        requireActivity().getContentResolver()
                .registerContentObserver(EmailProvider.UIPROVIDER_INSIGHT_NOTIFIER, true, mEmailDbObserver);
        // The same observer is registered for a second URI; passing true also delivers changes to
        // descendant URIs.
        requireActivity().getContentResolver()
                .registerContentObserver(EmailProvider.UIPROVIDER_MESSAGE_MAILBOX_NOTIFIER, true, mEmailDbObserver);

        // listen to calendar DB changes
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            // Registered only when both calendar permissions are held. Passing false limits
            // notifications to the events URI itself, without its descendants.
            requireActivity().getContentResolver()
                    .registerContentObserver(CalendarContract.Events.CONTENT_URI, false,
                            mCalendarDbObserver);
        }
    }

    /**
     * Falls back to the activity title when the host has no toolbar controller.
     */
    public void setTitle() {
        RIQToolbarController toolbarController = mFragmentHost.getToolbarController();
        if (toolbarController != null) {
            toolbarController.setTitle(mFragmentTitle);
        } else {
            requireActivity().setTitle(mFragmentTitle);
        }
    }

    public void configureToolbar() {
        RIQToolbarController toolbarController = mFragmentHost.getToolbarController();
        if (toolbarController != null) {
            switch (mToolbarOptions) {
                case HIDE_TOOLBAR:
                    toolbarController.hideToolbarView();
                    break;
                case HIDE_SHADOW:
                    toolbarController.setShadowEnabled(false);
                    break;
                case DEFAULT_TOOLBAR:
                default:
                    break;
            }
        }
    }

    /**
     * Mirrors configureToolbar so the host's toolbar returns to its default state when this view
     * goes away.
     */
    public void resetToolbar() {
        RIQToolbarController toolbarController = mFragmentHost.getToolbarController();
        if (toolbarController != null) {
            switch (mToolbarOptions) {
                case HIDE_TOOLBAR:
                    toolbarController.showToolbarView();
                    break;
                case HIDE_SHADOW:
                    toolbarController.setShadowEnabled(true);
                    break;
                case DEFAULT_TOOLBAR:
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        // Undoes each registration made in onResume; unregistering an observer that was never
        // registered, such as the calendar one without permissions, is allowed.
        LucidAndroidApplication.sNetworkStatusLiveData.removeObserver(mNetworkStatusObserver);
        requireActivity().getContentResolver().unregisterContentObserver(mEmailDbObserver);
        requireActivity().getContentResolver().unregisterContentObserver(mCalendarDbObserver);

        // cancel a scheduled calendar update; this also prevents duplicate update messages
        // when the fragment is shown again
        mHandler.removeCallbacks(mCalendarDbUpdateRunnable);
        // Without this reset, the flag would stay true after the pending runnable is removed, and
        // calendar changes would never be reported again.
        mCalendarUpdateRequired = false;

        if(mParentView != null) {
            mParentView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
            mParentView = null;
        }

        super.onPause();
        // The shared instance manager is paused only if an instance already exists.
        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onHostPause(requireActivity());
        }
    }

    @Override
    public void onDestroyView() {
        resetToolbar();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Unmounting stops the JS component before the root view is released.
        if (mReactRootView != null) {
            mReactRootView.unmountReactApplication();
            mReactRootView = null;
        }
        if (getReactNativeHost().hasInstance()) {
            ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
            // onHostDestroy is skipped while the shared manager is in RESUMED state and is called
            // otherwise.
            if (reactInstanceManager.getLifecycleState() != LifecycleState.RESUMED) {
                reactInstanceManager.onHostDestroy(getActivity());
            }
        }

        super.onDestroy();
    }

    /**
     * Passes back presses to React Native so JS can handle them; nothing happens when no instance
     * exists.
     */
    public void onBackPressed() {
        if (getReactNativeHost().hasInstance()) {
            getReactNativeHost().getReactInstanceManager().onBackPressed();
        }
    }

    /**
     * Developer-support key shortcuts: a double M or double volume-down opens the dev menu, and a
     * double R reloads JS. Returning true consumes the key, and false leaves it for normal
     * handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (getReactNativeHost().getUseDeveloperSupport() && getReactNativeHost().hasInstance()) {
            View view = requireActivity().getCurrentFocus();

            boolean didDoubleTapM = Assertions.assertNotNull(
                    mDoubleTapDevMenuRecognizer).didDoubleTapM(keyCode, view);
            boolean didDoubleTapR = Assertions.assertNotNull(
                    mDoubleTapDevMenuRecognizer).didDoubleTapR(keyCode, view);
            boolean didDoubleTapVolDown = Assertions.assertNotNull(
                    mDoubleTapDevMenuRecognizer)
                    .didDoubleTapVolumeDown(keyCode, view);

            // The dev-menu check comes first, so it wins if both recognizers report a double tap
            // for the same key.
            if (didDoubleTapM || didDoubleTapVolDown) {
                getReactNativeHost().getReactInstanceManager().showDevOptionsDialog();
                return true;
            } else if (didDoubleTapR) {
                getReactNativeHost().getReactInstanceManager().getDevSupportManager().handleReloadJS();
                return true;
            }
        }
        return false;
    }

    /**
     * Requires an attached activity whose Application implements ReactApplication; requireActivity
     * throws when the fragment is detached.
     */
    private ReactNativeHost getReactNativeHost() {
        return
                ((ReactApplication) requireActivity().getApplication()).getReactNativeHost();
    }


}
