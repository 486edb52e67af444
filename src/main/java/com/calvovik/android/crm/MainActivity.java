/*
 * Acts as the single controller behind the mail screens and the CRM screens; the list, drawer and
 * pager reach it through the ControllableActivity getters and its many interfaces. Account, folder
 * and conversation state lives in mAccount, mFolder and mConversationListCursor. loadAccounts,
 * setAccount, setFolder and loadConversationList update them in that order and announce each
 * change through a DataSetObservable. The list, CRM screens and pager share one frame, and
 * mViewMode changes drive the drawer lock and the bottom navigation. mSafeToModifyFragments blocks
 * fragment changes from state saving until the next start.
 */
package com.calvovik.android.crm;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Log;
import com.android.calendar.EventInfoActivity;
import com.android.calendar.agenda.AgendaFragment;
import com.android.calendar.event.EditEventActivity;
import com.android.calendar.event.model.AttendeeInfo;
import com.android.emailcommon.mail.Address;
import com.android.email.service.EmailServiceStub;
import com.android.email.service.GmailApiService;
import com.android.email.service.Office365ApiService;
import com.android.mail.browse.RSVPDialogFragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.bitmap.BitmapCache;
import com.android.bitmap.UnrefedBitmapCache;
import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ConversationListContext;
import com.android.mail.bitmap.ContactResolver;
import com.android.mail.bitmap.RIQContactResolver;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.RIQMessageHeaderView;
import com.android.mail.browse.RIQSelectedConversationsActionMenu;
import com.android.mail.browse.UndoCallback;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderWatcher;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.Message;
import com.android.mail.providers.UIProvider;
import com.android.mail.ui.AccountController;
import com.android.mail.ui.ActivityController;
import com.android.mail.ui.ControllableActivity;
import com.android.mail.ui.ConversationListCallbacks;
import com.android.mail.ui.ConversationSelectionSet;
import com.android.mail.ui.ConversationUpdater;
import com.android.mail.ui.DestructiveAction;
import com.android.mail.ui.DrawerController;
import com.android.mail.ui.ErrorListener;
import com.android.mail.ui.FolderController;
import com.android.mail.ui.FolderOperation;
import com.android.mail.ui.FolderSelector;
import com.android.mail.ui.RIQConversationListFragment;
import com.android.mail.ui.RIQConversationListHelper;
import com.android.mail.ui.RIQConversationPagerController;
import com.android.mail.ui.RIQDrawerFragment;
import com.android.mail.ui.RIQFragmentController;
import com.android.mail.ui.RIQViewMode;
import com.android.mail.ui.RecentFolderController;
import com.android.mail.ui.RecentFolderList;
import com.android.mail.ui.SnoozeSelectionDialog;
import com.android.mail.ui.ToastBarOperation;
import com.android.mail.ui.ViewMode;
import com.android.calendar.event.model.AccessCodeItem;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.SimpleBottomSheetListener;
import com.calvovik.android.contactiq.ContactIQActivity;
import com.calvovik.android.crm.elmstream.EntityListMemberAddCommentFragment;
import com.calvovik.android.crm.elmstream.EntityListMemberAddEventFragment;
import com.calvovik.android.crm.elmstream.EntityListMemberEventFragment;
import com.calvovik.android.crm.entitylist.EntityListMemberFragment;
import com.calvovik.android.crm.feed.FeedFragment;
import com.calvovik.android.core.AHBottomNavigationItemTyped;
import com.calvovik.android.core.LucidAndroidApplication;
import com.calvovik.android.core.NavigationItem;
import com.calvovik.android.crm.prefs.PreferenceViewModel;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.prefs.RIQPreferenceActivity;
import com.calvovik.android.crm.tasks.TaskListFragment;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.salesforce.SalesforceSharingSettingsFragment;
import com.calvovik.android.salesforce.SalesforceTaskListFragment;
import com.calvovik.android.salesforce.SalesforceTaskWatcher;
import com.calvovik.android.salesforce.SalesforceUtil;
import com.calvovik.android.salesforce.TaskFields;
import com.calvovik.android.salesforce.records.SalesforceCreateRecordActivity;
import com.calvovik.android.tutorial.MainActivityTutorialManager;
import com.calvovik.android.tutorial.TutorialManager;
import com.calvovik.android.tutorial.TutorialManagerHost;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.RateApp;
import com.calvovik.android.utils.SnackbarUtil;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.salesforce.chatter.reactnative.InboxReactFragment;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The main screen after sign-in. It shows the mail of the current account (the conversation
 * list, the conversation pager and the folder drawer), the CRM screens the user opens from there
 * or from a notification, and the bottom navigation between Now, mail, the feed and tasks. It is the
 * controller of the mail screens: it loads accounts, the current folder and its conversations
 * from the mail provider and carries out what the list asks of it.
 */
public class MainActivity extends AppCompatActivity implements ControllableActivity,
        ActivityController, RIQFragmentController, RIQFragmentHost, TutorialManagerHost,
        RIQConversationListFragment.Listener, DataSourceManager.EMailAccountManagerListener,
        EntityListMemberFragment.EntityListMemberFragmentListener, SimpleBottomSheetListener, RSVPDialogFragment.listener,
        SalesforceTaskWatcher.Listener, RateApp.Listener, DefaultHardwareBackBtnHandler,
        SalesforceSharingSettingsFragment.Listener {

    /** Extras of a notification's intent: the screen to open, its arguments and the source. */
    public static final String EXTRA_FRAGMENT = "extra_fragment";
    public static final String EXTRA_FRAGMENT_ARGUMENTS = "extra_fragment_arguments";
    public static final String EXTRA_FRAGMENT_SOURCE = "extra_fragment_source";
    /**
     * This value has no branch in handleIntent, so it takes the default path to the mail, as any
     * unknown value does.
     */
    public static final String FRAGMENT_EMAIL_INBOX = "extra_fragment_email_inbox";
    public static final String FRAGMENT_FEED = "extra_fragment_feed";
    /**
     * This screen needs arguments with list_id and member_id; without arguments the intent falls
     * through to the later branches.
     */
    public static final String FRAGMENT_ENTITY_LIST_MEMBER = "extra_fragment_entity_list_member";
    public static final String FRAGMENT_ENTITY_LIST_MEMBER_EVENT =
            "extra_fragment_entity_list_member_event";
    /** Extra of a folder shortcut: the uri of the account the folder belongs to. */
    public static final String EXTRA_ACCOUNT_URI = "account-uri";
    /** Types of the bottom navigation's tabs, as the user's order (NavigationItem) keeps them. */
    public static final int NAVIGATION_NOW = 1;
    /**
     * These values are what the saved tab order stores. Changing one makes stored orders miss that
     * tab, which then goes after the tabs that were found.
     */
    public static final int NAVIGATION_EMAIL = 2;
    public static final int NAVIGATION_FEED = 3;
    public static final int NAVIGATION_TASKS = 4;
    /** The React Native component of the Now tab. */
    private static final String NOW_COMPONENT = "InboxNow";

    private static final String TAG_CONVERSATION_LIST = "tag-conversation-list";
    private static final String TAG_DRAWER = "tag-drawer";
    /**
     * The default tag of CRM screens; onBackPressed and showConversationList find them by it, so a
     * screen shown under its own tag escapes both lookups.
     */
    private static final String TAG_CONTENT = "tag-content";
    /**
     * The id given to the access-code picker; onListItemSelected does not check it.
     */
    private static final int ACCESS_CODE_PICKER_ID = 1;

    private final RIQViewMode mViewMode = new RIQViewMode();
    private final ConversationSelectionSet mSelectedSet = new ConversationSelectionSet();
    private final RecentFolderList mRecentFolderList = new RecentFolderList();
    private final RIQConversationListHelper mConversationListHelper =
            new RIQConversationListHelper();
    /**
     * The content observers get this handler, so their onChange reloads run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Each observable fires for one kind of change, and fragments subscribe through the matching
     * register methods below.
     */
    private final DataSetObservable mAccountObservers = new DataSetObservable();
    private final DataSetObservable mAllAccountObservers = new DataSetObservable();
    private final DataSetObservable mFolderObservable = new DataSetObservable();
    private final DataSetObservable mFolderOrAccountObservers = new DataSetObservable();
    private final DataSetObservable mRecentFolderObservers = new DataSetObservable();
    private final DataSetObservable mConversationListObservable = new DataSetObservable();
    private final ArrayList<ActionBarListener> mActionBarListeners = new ArrayList<>();
    /**
     * Keyed by folder URI string and held in memory only, so positions are lost when the activity
     * is destroyed.
     */
    private final Map<String, Parcelable> mConversationListScrollPositions = new HashMap<>();

    private RIQToolbarController mToolbarController;
    private MainActivityTutorialManager mTutorialManager;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private AHBottomNavigation mBottomNavigation;
    /**
     * Bar positions are indices into this list, so the tab listener and getNavigationPosition
     * depend on the items being added to the bar in this order.
     */
    private final List<AHBottomNavigationItemTyped> mNavigationItems = new ArrayList<>();
    private SalesforceTaskWatcher mTaskWatcher;
    private View mConversationListFrame;
    private SearchView mSearchView;
    private RIQConversationPagerController mPagerController;
    private RIQSelectedConversationsActionMenu mCabActionMenu;

    private Account mAccount;
    /**
     * Starts empty rather than null, so loops over it are valid before the first load.
     */
    private Account[] mAllAccounts = new Account[0];
    private Folder mFolder;
    private Folder mInbox;
    private ConversationListContext mConvListContext;
    private ConversationCursor mConversationListCursor;
    private Conversation mCurrentConversation;
    private ToastBarOperation mPendingToastOp;
    private DialogInterface.OnClickListener mDialogListener;
    private FolderWatcher mFolderWatcher;
    private BitmapCache mSenderImageCache;
    /**
     * A one-shot hand-off between screens; getFragmentResult clears it.
     */
    private Object mFragmentResult;
    /**
     * True from onCreate, onStart and onResume; false after onSaveInstanceState or onStop. While
     * false, fragment changes are dropped, not deferred.
     */
    private boolean mSafeToModifyFragments;
    /**
     * Set by disableDrawerIndicator and cleared by updateNavigation or unlockDrawer; it keeps
     * onViewModeChanged from turning the drawer icon back on.
     */
    private boolean mDrawerIndicatorDisabled;
    private PreferenceViewModel mPreferenceViewModel;

    /** Reloads the accounts when the provider's account list changes. */
    private final ContentObserver mAccountsObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            // Registered with notifyForDescendants true, so any change under the accounts URI
            // reruns the full query.
            loadAccounts();
        }
    };

    /** Reloads the current folder (its counts and sync state) when the provider changes it. */
    private final ContentObserver mFolderContentObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            if (mFolder != null) {
                // The folder is queried again by its full URI; a null result, meaning the folder
                // is gone, keeps the old object.
                final Folder folder = queryFolder(mFolder.folderUri.fullUri);
                if (folder != null) {
                    mFolder = folder;
                    mFolderObservable.notifyChanged();
                }
            }
        }
    };

    /** Brings the list up to date when the conversations in the provider change. */
    private final ConversationCursor.ConversationListener mConversationListener =
            new ConversationCursor.ConversationListener() {
                @Override
                public void onRefreshReady() {
                    if (mConversationListCursor != null) {
                        // sync applies the provider's refreshed rows to the cursor; the
                        // notification then makes observers redraw.
                        mConversationListCursor.sync();
                        mConversationListObservable.notifyChanged();
                    }
                }
            };

    /** A swipe asked to snooze a conversation: the snooze picker opens for it. */
    private final BroadcastReceiver mSnoozeRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Conversation conversation =
                    intent.getParcelableExtra("com.android.mail.providers.Conversation");
            // The request is dropped after state saving, because the fragment manager rejects
            // showing a dialog then.
            if (conversation == null || mAccount == null || !mSafeToModifyFragments) {
                return;
            }
            final SnoozeSelectionDialog dialog = SnoozeSelectionDialog.newInstance(mAccount,
                    Conversation.listOf(conversation), mFolder);
            final RIQConversationListFragment list = getConversationListFragment();
            if (list != null) {
                // The list is made the snooze listener so that it hears the outcome.
                dialog.setSnoozeUpdateListener(list);
            }
            dialog.show(getSupportFragmentManager(), null);
        }
    };

    /**
     * Sign-in starts again: the backend refused the user's token (the app signed out and sends
     * the old token), or the user chose to log out (no old token), so the user is signed out here.
     */
    private final BroadcastReceiver mLoginRequiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.hasExtra("old_token")) {
                // The user's own logout signs out as the settings do; the launcher follows it. The
                // screen's own account and data work ends first, so none of it runs after the sign-out.
                getContentResolver().unregisterContentObserver(mAccountsObserver);
                DataSourceManager.getInstance().stop();
                if (mTaskWatcher != null) {
                    mTaskWatcher.stopWatching();
                }
                // The result arrives through getLogoutResultLiveData, whose observer in onCreate
                // clears the React Native host and calls backToSignIn.
                mPreferenceViewModel.logout();
                return;
            }
            // A refused token skips the logout call and leaves at once.
            backToSignIn();
        }
    };

    /** Closes the app's screens and opens the launcher, which starts sign-in again. */
    private void backToSignIn() {
        finishAffinity();
        // The clear flags make the launcher start in a fresh task, with nothing of the signed-in
        // stack under it.
        startActivity(new Intent(MainActivity.this, LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Implemented by content fragments that want the back and up buttons first.
     */
    public interface ActionBarListener {
        /** @return true if the fragment handled it */
        boolean onBackPressed();

        /** @return true if the fragment handled it */
        boolean onUpPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The toolbar controller is set up first because the drawer toggle and the tutorial
        // manager below both take its toolbar.
        mToolbarController = new RIQToolbarController(this);
        mToolbarController.onCreate();
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mConversationListFrame = findViewById(R.id.conversation_list_frame);
        mBottomNavigation = findViewById(R.id.bottom_navigation);
        // The saved tab order is read here, before handleIntent picks a tab.
        setUpBottomNavigation();

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                mToolbarController.getToolbar(), R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // syncState matches the drawer icon to the drawer's current open state.
        mDrawerToggle.syncState();

        // Both listeners are registered before loadAccounts, so the first mode change and
        // selection already reach this activity.
        mViewMode.addListener(this);
        mSelectedSet.addObserver(this);
        // Back from a CRM screen to the mail list puts the screen in list mode again.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getConversationListFragment() != null && mViewMode.isCalvoVikMode()) {
                mViewMode.enterConversationListMode();
            }
        });
        mPagerController = new RIQConversationPagerController(this, this);
        mTutorialManager = new MainActivityTutorialManager(this, mToolbarController.getToolbar(),
                (ViewGroup) findViewById(R.id.tutorial_parent), mViewMode);
        // Set here because handleIntent below may change fragments before onStart runs.
        mSafeToModifyFragments = true;
        mPreferenceViewModel = ViewModelProviders.of(this).get(PreferenceViewModel.class);
        // Signed out (on the backend too, or on the device alone if that failed): back to sign-in.
        mPreferenceViewModel.getLogoutResultLiveData().observe(this, resource -> {
            // A non-zero status means the logout has finished either way. Consuming the value
            // keeps the LiveData's redelivery to a recreated activity from navigating a second
            // time.
            if (resource != null && resource.mStatus != 0 && !resource.isConsumed()) {
                resource.getValueAndConsume();
                ((LucidAndroidApplication) getApplication()).getReactNativeHost().clear();
                backToSignIn();
            }
        });

        getContentResolver().registerContentObserver(MailAppProvider.getAccountsUri(), true,
                mAccountsObserver);
        // Accounts are loaded before handleIntent because the mail paths it takes (showMail,
        // openShortcutFolder, search) need mAccount and mAllAccounts.
        DataSourceManager.getInstance().setListener(this);
        loadAccounts();
        handleIntent(getIntent());
        // RateApp counts the launch and may call back into showRateAppWarningMessage.
        RateApp.appLaunched(this, this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the first one.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mSafeToModifyFragments = true;
        // The receivers are live only between onStart and onStop, so broadcasts sent while the
        // activity is stopped are not received here.
        LocalBroadcastManager.getInstance(this).registerReceiver(mSnoozeRequestReceiver,
                new IntentFilter("snooze-message-intent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mLoginRequiredReceiver,
                new IntentFilter("com.calvovik.android.auth/login_required"));
        // Stopped in onDestroy, or earlier on logout.
        DataSourceManager.getInstance().start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSafeToModifyFragments = true;
        updateDataSourceWarning();
        SalesforceMetadata.refresh(this, false);
        // The task watcher exists only for a CRM organization; it is created once, started on
        // every resume and stopped in onPause, so counts update only while the screen is in front.
        if (RIQDefaultSharedPreferences.getInstance(this).isSalesforceOrganization()) {
            if (mTaskWatcher == null) {
                mTaskWatcher = new SalesforceTaskWatcher(this, LoaderManager.getInstance(this),
                        this);
            }
            mTaskWatcher.startWatching();
        }
    }

    @Override
    protected void onPause() {
        if (mTaskWatcher != null) {
            mTaskWatcher.stopWatching();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Cleared before super, so anything triggered while the state is saved already sees false.
        mSafeToModifyFragments = false;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        mSafeToModifyFragments = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mSnoozeRequestReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginRequiredReceiver);
        if (mConversationListCursor != null) {
            // Operations held back for undo are sent to the provider when the screen leaves,
            // whatever their snackbar was doing.
            mConversationListCursor.commitPending();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(mAccountsObserver);
        getContentResolver().unregisterContentObserver(mFolderContentObserver);
        DataSourceManager.getInstance().stop();
        mPagerController.onDestroy();
        mToolbarController.onDestroy();
        if (mConversationListCursor != null) {
            // The listener is detached before close, so a late refresh callback does not touch the
            // closed cursor.
            mConversationListCursor.setListener(null);
            mConversationListCursor.close();
            mConversationListCursor = null;
        }
        super.onDestroy();
    }

    /**
     * Opens what the intent asks for: a notification's screen, a search (a suggestion picked in
     * the search box), or the folder of a home-screen shortcut. Anything else opens the inbox.
     */
    private void handleIntent(Intent intent) {
        final String fragment = intent.getStringExtra(EXTRA_FRAGMENT);
        final Bundle args = intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS);
        // The notification extras are checked before the action, so they win over a search or a
        // shortcut.
        if (FRAGMENT_FEED.equals(fragment)) {
            final Fragment feed = FeedFragment.newInstance();
            // A feed without arguments gets an empty bundle.
            feed.setArguments(args != null ? args : new Bundle());
            showContentFragment(feed, false, NAVIGATION_FEED);
        } else if (FRAGMENT_ENTITY_LIST_MEMBER.equals(fragment) && args != null) {
            showContentFragment(EntityListMemberFragment.newInstance(args.getString("list_id"),
                    args.getString("member_id")), false, -1);
        } else if (FRAGMENT_ENTITY_LIST_MEMBER_EVENT.equals(fragment) && args != null) {
            final Fragment event = new EntityListMemberEventFragment();
            event.setArguments(args);
            showContentFragment(event, false, -1);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            search(intent.getStringExtra(SearchManager.QUERY));
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            openShortcutFolder(intent.getStringExtra(EXTRA_ACCOUNT_URI), intent.getData());
        } else {
            showMail();
        }
    }

    private void openShortcutFolder(String accountUri, Uri folderUri) {
        // The account is matched by URI string; an unknown or null URI keeps the current account.
        if (accountUri != null) {
            for (Account account : mAllAccounts) {
                if (accountUri.equals(account.uri.toString())) {
                    // setAccount(account, false) first goes to that account's inbox; setFolder
                    // below then swaps in the shortcut's folder. If the folder query fails, the
                    // inbox stays.
                    setAccount(account, false);
                    break;
                }
            }
        }
        final Folder folder = queryFolder(folderUri);
        showMail();
        if (folder != null) {
            setFolder(folder);
        }
    }

    // ---------------------------------------------------------------- accounts and folders

    /** Queries the accounts; keeps the current one if it is still there, else takes the first. */
    private void loadAccounts() {
        final List<Account> accounts = new ArrayList<>();
        final Cursor cursor = getContentResolver().query(MailAppProvider.getAccountsUri(),
                UIProvider.ACCOUNTS_PROJECTION, null, null, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    accounts.add(Account.FACTORY.createFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        mAllAccounts = accounts.toArray(new Account[0]);
        // Listeners are notified even when the list did not change.
        mAllAccountObservers.notifyChanged();

        // For example, with current account B and accounts [A, B], B is kept and only refreshed.
        // If B was removed, A is taken with a full switch. With no accounts, the screen waits
        // unless it is in no-account or CRM mode.
        Account next = null;
        for (Account account : mAllAccounts) {
            if (mAccount != null && account.uri.equals(mAccount.uri)) {
                next = account;
                break;
            }
        }
        if (next == null && mAllAccounts.length > 0) {
            next = mAllAccounts[0];
        }
        if (next == null) {
            if (!mViewMode.isNoEmailAccountMode() && !mViewMode.isCalvoVikMode()) {
                mViewMode.enterWaitingForInitializationMode();
            }
            return;
        }
        final boolean changed = mAccount == null || !next.uri.equals(mAccount.uri);
        // The same account gets refreshOnly true, so setAccount only updates its values once a
        // folder is shown.
        setAccount(next, !changed);
    }

    /**
     * Makes the account current. Unless only its values were refreshed, the screen goes to its
     * inbox.
     */
    private void setAccount(Account account, boolean refreshOnly) {
        mAccount = account;
        mAccountObservers.notifyChanged();
        if (refreshOnly && mFolder != null) {
            return;
        }
        // The selection belongs to the previous account's conversations, so it is cleared.
        mSelectedSet.clear();
        // Without settings or a default inbox, mInbox is null and no folder is set, so the list
        // stays as it was.
        mInbox = account.settings != null && account.settings.defaultInbox != null
                ? queryFolder(account.settings.defaultInbox) : null;
        mFolderOrAccountObservers.notifyChanged();
        if (mInbox != null) {
            setFolder(mInbox);
        }
    }

    private Folder queryFolder(Uri uri) {
        final Cursor cursor = getContentResolver().query(uri, UIProvider.FOLDERS_PROJECTION,
                null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read; a null cursor or no rows gives null.
            return cursor.moveToFirst() ? new Folder(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /** Shows the folder's conversations. */
    private void setFolder(Folder folder) {
        final boolean sameFolder = mFolder != null && mFolder.folderUri.equals(folder.folderUri);
        if (sameFolder && mConversationListCursor != null) {
            // Already shown: notifying again would have the drawer select it again, endlessly.
            return;
        }
        mFolder = folder;
        // The folder goes to the top of the recent folders, which the drawer observes.
        mRecentFolderList.touchFolder(folder);
        mRecentFolderObservers.notifyChanged();
        // The content observer moves to the new folder, so only one folder is watched at a time.
        getContentResolver().unregisterContentObserver(mFolderContentObserver);
        getContentResolver().registerContentObserver(folder.folderUri.fullUri, false,
                mFolderContentObserver);
        mFolderObservable.notifyChanged();
        // The context is built before the list is loaded and shown, because showConversationList
        // creates its fragment from it.
        mConvListContext = ConversationListContext.forFolder(mAccount, folder);
        loadConversationList(folder.conversationListUri);
        // false always leaves search results, so picking a folder ends a search.
        showConversationList(false);
    }

    private void loadConversationList(Uri uri) {
        if (mConversationListCursor != null) {
            // The old cursor's listener is detached first, so it cannot refresh the list while it
            // is being replaced.
            mConversationListCursor.setListener(null);
        }
        final ConversationCursor old = mConversationListCursor;
        mConversationListCursor = new ConversationCursor(getContentResolver(), uri,
                UIProvider.CONVERSATION_PROJECTION);
        mConversationListCursor.load();
        mConversationListCursor.setListener(mConversationListener);
        mConversationListObservable.notifyChanged();
        // The old cursor is closed only after observers were told of the new one, so nothing still
        // shown reads from a closed cursor.
        if (old != null) {
            old.close();
        }
    }

    /** Puts a new conversation list fragment for the current context on screen. */
    private void showConversationList(boolean search) {
        // Without an account or a context there is nothing to list; after state saving the change
        // is dropped.
        if (mAccount == null || mConvListContext == null || !mSafeToModifyFragments) {
            return;
        }
        mPagerController.hide(false);
        findViewById(R.id.riq_conversation_pager).setVisibility(View.GONE);
        mConversationListFrame.setVisibility(View.VISIBLE);
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment content = fm.findFragmentByTag(TAG_CONTENT);
        if (content != null) {
            fm.beginTransaction().remove(content).commitNow();
        }
        // commitNow runs synchronously, so the new list fragment is in place before the view mode
        // changes and its listeners look it up.
        fm.beginTransaction()
                .replace(R.id.conversation_list_frame,
                        RIQConversationListFragment.newInstance(mConvListContext),
                        TAG_CONVERSATION_LIST)
                .commitNow();
        if (search) {
            mViewMode.enterSearchResultsListMode();
        } else {
            mViewMode.enterConversationListMode();
        }
        // The drawer lives in the platform FragmentManager, which is separate from the support one
        // used above.
        ensureDrawer();
    }

    private void ensureDrawer() {
        final android.app.FragmentManager fm = getFragmentManager();
        if (!isFinishing() && fm.findFragmentByTag(TAG_DRAWER) == null) {
            // commitAllowingStateLoss lets the drawer be added even after state saving; the tag
            // check above keeps it to one instance.
            fm.beginTransaction().replace(R.id.drawer_container, new RIQDrawerFragment(),
                    TAG_DRAWER).commitAllowingStateLoss();
        }
    }

    /** The mail tab: the current folder's list, or the inbox. */
    private void showMail() {
        // The tab is selected before the account check, so it is highlighted even without an
        // account.
        selectNavigationItem(NAVIGATION_EMAIL);
        if (mAccount == null) {
            return;
        }
        // With no folder yet, the inbox is opened; otherwise the current folder gets a new list
        // fragment.
        if (mFolder == null && mInbox != null) {
            setFolder(mInbox);
        } else {
            showConversationList(false);
        }
    }

    /**
     * Puts the tabs in the order the user keeps (the tabs it leaves out come after, in their
     * default order), with the mail tab selected.
     */
    private void setUpBottomNavigation() {
        final Map<Integer, AHBottomNavigationItemTyped> items = new LinkedHashMap<>();
        items.put(NAVIGATION_NOW, new AHBottomNavigationItemTyped(R.string.inbox_now_bottom_nav,
                R.drawable.ic_riq_icon_24_biscay, R.color.white, NAVIGATION_NOW));
        items.put(NAVIGATION_EMAIL, new AHBottomNavigationItemTyped(R.string.email,
                R.drawable.ic_mail_24_biscay, R.color.white, NAVIGATION_EMAIL));
        items.put(NAVIGATION_FEED, new AHBottomNavigationItemTyped(R.string.feed,
                R.drawable.ic_like_24_biscay, R.color.white, NAVIGATION_FEED));
        items.put(NAVIGATION_TASKS, new AHBottomNavigationItemTyped(R.string.tasks,
                R.drawable.ic_select_24_biscay, R.color.white, NAVIGATION_TASKS));
        // For example, a stored order [3, 1] gives feed, now, then email and tasks in their
        // default order. An unknown type such as 9 is skipped, and a repeated type finds nothing
        // left in the map the second time.
        final List<NavigationItem> order =
                RIQDefaultSharedPreferences.getInstance(this).getNavigationOrder();
        if (order != null) {
            for (NavigationItem item : order) {
                final AHBottomNavigationItemTyped typed = items.remove(item.getType());
                if (typed != null) {
                    mNavigationItems.add(typed);
                }
            }
        }
        mNavigationItems.addAll(items.values());
        for (AHBottomNavigationItemTyped item : mNavigationItems) {
            mBottomNavigation.addItem(item);
        }
        mBottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_SHOW);
        mBottomNavigation.setDefaultBackgroundColor(
                ContextCompat.getColor(this, R.color.white));
        mBottomNavigation.setAccentColor(
                ContextCompat.getColor(this, R.color.color_primary));
        mBottomNavigation.setInactiveColor(
                ContextCompat.getColor(this, R.color.divider_color));
        // The email tab is selected without the listener (false), since handleIntent opens the
        // first screen itself.
        mBottomNavigation.setCurrentItem(getNavigationPosition(NAVIGATION_EMAIL), false);
        mBottomNavigation.setOnTabSelectedListener((position, wasSelected) -> {
            // The position maps back to a tab type through mNavigationItems, so this works for any
            // stored order.
            onBottomNavigationSelected(mNavigationItems.get(position).getType());
            return true;
        });
    }

    private int getNavigationPosition(int type) {
        for (int i = 0; i < mNavigationItems.size(); i++) {
            if (mNavigationItems.get(i).getType() == type) {
                return i;
            }
        }
        // -1 means the type has no tab; both callers check for it.
        return -1;
    }

    /** Marks the tab of the type as selected, without opening it again. */
    private void selectNavigationItem(int type) {
        final int position = getNavigationPosition(type);
        // The listener is not fired here, and a tab that is already current is left alone.
        if (position >= 0 && mBottomNavigation.getCurrentItem() != position) {
            mBottomNavigation.setCurrentItem(position, false);
        }
    }

    private void onBottomNavigationSelected(int type) {
        if (type == NAVIGATION_EMAIL) {
            showMail();
        } else if (type == NAVIGATION_FEED) {
            showContentFragment(FeedFragment.newInstance(), false, type);
        } else if (type == NAVIGATION_NOW) {
            showContentFragment(new InboxReactFragment.Builder(NOW_COMPONENT)
                    .setFragmentTitle(getString(R.string.inbox_now_bottom_nav)).build(), false, type);
        } else if (type == NAVIGATION_TASKS) {
            // A CRM org's tasks come from the org; the app's own org keeps its own.
            showContentFragment(RIQDefaultSharedPreferences.getInstance(this).isSalesforceOrganization()
                    ? SalesforceTaskListFragment.newInstance() : new TaskListFragment(), false, type);
        }
    }

    /** The tasks tab shows the count of open tasks and suggested follow-ups. */
    @Override
    public void onTaskCountChange(int newCount) {
        final int position = getNavigationPosition(NAVIGATION_TASKS);
        if (position >= 0) {
            // A count of 0 sends an empty string rather than "0"; a count of 7 sends "7".
            mBottomNavigation.setNotification(newCount > 0 ? String.valueOf(newCount) : "", position);
        }
    }

    @Override
    public void showRateAppWarningMessage(String warningMsg, int colorId) {
        SnackbarUtil.makeAndShowSimpleSnackbar(this, mConversationListFrame, warningMsg, colorId,
                Snackbar.LENGTH_LONG);
    }

    /** React Native hands back a back press it did not use. */
    @Override
    public void invokeDefaultOnBackPressed() {
        // super is called directly to skip this class's onBackPressed, which would ask the action
        // bar listeners again.
        super.onBackPressed();
    }

    // ---------------------------------------------------------------- ControllableActivity

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    public ViewMode getViewMode() {
        return mViewMode;
    }

    @Override
    public ConversationListCallbacks getListHandler() {
        return this;
    }

    @Override
    public ConversationSelectionSet getSelectedSet() {
        return mSelectedSet;
    }

    @Override
    public FolderController getFolderController() {
        return this;
    }

    @Override
    public AccountController getAccountController() {
        return this;
    }

    @Override
    public ConversationUpdater getConversationUpdater() {
        return this;
    }

    @Override
    public RecentFolderController getRecentFolderController() {
        return this;
    }

    @Override
    public DrawerController getDrawerController() {
        return this;
    }

    @Override
    public FolderSelector getFolderSelector() {
        return this;
    }

    @Override
    public ErrorListener getErrorListener() {
        return this;
    }

    @Override
    public Folder getHierarchyFolder() {
        return null;
    }

    @Override
    public BitmapCache getSenderImageCache() {
        if (mSenderImageCache == null) {
            final int size = getResources().getDimensionPixelSize(R.dimen.account_avatar_dimension);
            // The capacity grows with the square of the avatar size; for example, a 48 px avatar
            // gives 10 × 48 × 48 = 23,040.
            mSenderImageCache = new UnrefedBitmapCache(10 * size * size, 0.0F, 100);
        }
        return mSenderImageCache;
    }

    @Override
    public void resetSenderImageCache() {
        // The next getSenderImageCache call builds a new cache.
        mSenderImageCache = null;
    }

    @Override
    public ContactResolver getContactResolver(ContentResolver resolver, BitmapCache bitmapCache) {
        // A new resolver is built on every call.
        return new RIQContactResolver(resolver, bitmapCache, getApplicationContext());
    }

    @Override
    public void showHelp(Account account, int fromWhere) {
        if (account != null && account.helpIntentUri != null) {
            startActivity(new Intent(Intent.ACTION_VIEW, account.helpIntentUri));
        }
    }

    @Override
    public boolean supportsDrag(DragEvent event, Folder folder) {
        return false;
    }

    @Override
    public void handleDrop(DragEvent event, Folder folder) {
    }

    // ---------------------------------------------------------------- what the list asks

    public RIQConversationListHelper getConversationListHelper() {
        return mConversationListHelper;
    }

    public ToastBarOperation getPendingToastOperation() {
        return mPendingToastOp;
    }

    public void setPendingToastOperation(ToastBarOperation op) {
        mPendingToastOp = op;
    }

    /**
     * Shows the snackbar of the operation. Until it goes, the operation is held back from the
     * provider and its undo action brings the conversations back; then it is sent.
     */
    public void onUndoAvailable(ToastBarOperation op, View anchor) {
        if (op == null || anchor == null) {
            return;
        }
        // The cursor is captured now, so undo and commit apply to the cursor that holds the
        // operations even if the folder changes later.
        final ConversationCursor cursor = mConversationListCursor;
        final Snackbar snackbar = Snackbar.make(anchor, op.getDescription(this),
                Snackbar.LENGTH_LONG);
        // Undo is offered only when the cursor holds pending operations; otherwise the snackbar
        // only shows the description.
        if (op.getType() == ToastBarOperation.UNDO && cursor != null
                && cursor.hasPendingOperations()) {
            snackbar.setAction(R.string.undo, v -> {
                cursor.undo();
                mConversationListObservable.notifyChanged();
            });
            snackbar.addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar bar, int event) {
                    // Any dismissal other than the undo action (timeout, swipe, or another
                    // snackbar replacing it) sends the held operations.
                    if (event != DISMISS_EVENT_ACTION) {
                        cursor.commitPending();
                    }
                }
            });
        }
        snackbar.show();
    }

    public void updateConversationList(Folder folder) {
        if (folder == null) {
            return;
        }
        // Another folder is switched to; the same folder is only synced again.
        if (mFolder == null || !mFolder.folderUri.equals(folder.folderUri)) {
            setFolder(folder);
        } else if (mConversationListCursor != null) {
            mConversationListCursor.sync();
            mConversationListObservable.notifyChanged();
        }
    }

    public void showPreferenceActivity() {
        startActivity(new Intent(this, RIQPreferenceActivity.class));
    }

    public boolean isSearchBarExpanded() {
        // True while the search box is open but before results are shown.
        return mSearchView != null && !mSearchView.isIconified() && !ConversationListContext.isSearchResult(mConvListContext);
    }

    public void exitSearchMode() {
        if (mSearchView != null) {
            mSearchView.setQuery("", false);
            mSearchView.setIconified(true);
            mToolbarController.customizeToolbarView(null, null);
            // Null marks the search box as closed for isSearchBarExpanded and onSearchPressed.
            mSearchView = null;
        }
        // Only search mode rebuilds the current folder's list; otherwise closing the box leaves
        // the screen as it is.
        if (mViewMode.isSearchMode() && mFolder != null) {
            mConvListContext = ConversationListContext.forFolder(mAccount, mFolder);
            loadConversationList(mFolder.conversationListUri);
            showConversationList(false);
        }
    }

    public void showBottomNavigation() {
        mBottomNavigation.setVisibility(View.VISIBLE);
    }

    public void hideBottomNavigation() {
        mBottomNavigation.setVisibility(View.GONE);
    }

    // ---------------------------------------------------------------- RIQConversationListFragment.Listener

    @Override
    public void onSearchPressed() {
        final View searchBar = RIQToolbarController.inflateToolbarView(this,
                R.layout.toolbar_search_view);
        mSearchView = searchBar.findViewById(R.id.toolbar_search_view);
        mSearchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE))
                .getSearchableInfo(getComponentName()));
        mToolbarController.customizeToolbarView(null, searchBar);
        mSearchView.setIconified(false);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        mSearchView.setOnCloseListener(() -> {
            // exitSearchMode is posted so that it runs after the SearchView finishes its own close
            // handling; returning true keeps the view's default close.
            mHandler.post(MainActivity.this::exitSearchMode);
            return true;
        });
    }

    /** Lists the account's conversations that match the query. */
    private void search(String query) {
        // Nothing happens without an account, a search URI or a non-empty query.
        if (mAccount == null || mAccount.searchUri == null || TextUtils.isEmpty(query)) {
            return;
        }
        // The context keeps mFolder, so exitSearchMode can return to that folder.
        mConvListContext = ConversationListContext.forSearchQuery(mAccount, mFolder, query);
        loadConversationList(mAccount.searchUri.buildUpon()
                .appendQueryParameter("query", query).build());
        showConversationList(true);
    }

    @Override
    public void onSelectPressed(View view) {
        // The menu is created once and reused until onSetEmpty drops it.
        if (mCabActionMenu == null) {
            mCabActionMenu = new RIQSelectedConversationsActionMenu(this, mSelectedSet);
        }
        mCabActionMenu.activate();
    }

    @Override
    public void onEmailLoadMore(Folder folder) {
        if (folder != null && folder.loadMoreUri != null) {
            // The query itself is the request to fetch more; the returned cursor is not read.
            getContentResolver().query(folder.loadMoreUri, null, null, null, null);
        }
    }

    // ---------------------------------------------------------------- ConversationListCallbacks

    @Override
    public void onConversationSelected(Conversation conversation, boolean inLoaderCallbacks) {
        if (conversation == null) {
            return;
        }
        mCurrentConversation = conversation;
        // An open search keeps its own conversation mode, so closeConversation returns to the
        // results.
        if (mViewMode.isSearchMode()) {
            mViewMode.enterSearchResultsConversationMode();
        } else {
            mViewMode.enterConversationMode();
        }
        // The list frame is hidden while the pager shows the conversation over the same area.
        mConversationListFrame.setVisibility(View.GONE);
        mPagerController.show(mAccount, mFolder, conversation, true);
    }

    @Override
    public ConversationCursor getConversationListCursor() {
        return mConversationListCursor;
    }

    @Override
    public Conversation getCurrentConversation() {
        return mCurrentConversation;
    }

    @Override
    public void onCabModeEntered() {
        hideBottomNavigation();
    }

    @Override
    public void onCabModeExited() {
        showBottomNavigation();
    }

    @Override
    public void setConversationListScrollPosition(String folderUri, Parcelable savedPosition) {
        mConversationListScrollPositions.put(folderUri, savedPosition);
    }

    @Override
    public Parcelable getConversationListScrollPosition(String folderUri) {
        return mConversationListScrollPositions.get(folderUri);
    }

    @Override
    public void setCurrentConversation(Conversation conversation) {
        mCurrentConversation = conversation;
    }

    @Override
    public void onConversationSeen() {
        mPagerController.onConversationSeen();
        // Only unread conversations are marked, as read and as seen.
        if (mCurrentConversation != null && !mCurrentConversation.read) {
            markConversationsRead(Conversation.listOf(mCurrentConversation), true, true);
        }
    }

    /** Leaves the conversation for the list it was opened from. */
    private void closeConversation() {
        mCurrentConversation = null;
        mPagerController.hide(true);
        mConversationListFrame.setVisibility(View.VISIBLE);
        // A conversation opened from search results returns to the results list, and any other to
        // the folder list.
        if (mViewMode.getMode() == ViewMode.SEARCH_RESULTS_CONVERSATION) {
            mViewMode.enterSearchResultsListMode();
        } else {
            mViewMode.enterConversationListMode();
        }
    }

    // ---------------------------------------------------------------- ConversationUpdater

    @Override
    public void updateConversation(Collection<Conversation> target, String columnName,
            boolean value) {
        if (mConversationListCursor != null) {
            mConversationListCursor.updateBoolean(target, columnName, value);
        }
    }

    @Override
    public void markConversationsRead(Collection<Conversation> targets, boolean read,
            boolean viewed) {
        if (mConversationListCursor == null) {
            return;
        }
        mConversationListCursor.updateBoolean(targets, "read", read);
        // "seen" is set only when viewed is true; "read" follows the read argument either way.
        if (viewed) {
            mConversationListCursor.updateBoolean(targets, "seen", true);
        }
    }

    @Override
    public void delete(int actionId, Collection<Conversation> target, DestructiveAction action,
            boolean isBatch, boolean showProgress) {
        final RIQConversationListFragment list = getConversationListFragment();
        // The list runs the action itself through requestDelete; without a list on screen, the
        // action is performed at once.
        if (list != null) {
            list.requestDelete(actionId, target, action, showProgress);
        } else {
            action.performAction();
        }
        if (isBatch) {
            mSelectedSet.clear();
        }
        final View anchor = findViewById(R.id.conversation_list_frame);
        // The undo snackbar appears only if the cursor holds pending operations; see
        // onUndoAvailable.
        onUndoAvailable(new ToastBarOperation(target.size(), actionId, ToastBarOperation.UNDO,
                isBatch, mFolder), anchor);
    }

    @Override
    public void assignFolder(Collection<FolderOperation> folderOps,
            Collection<Conversation> target, boolean batch, boolean showUndo, boolean isMoveTo) {
        if (mConversationListCursor == null) {
            return;
        }
        final ArrayList<Uri> folderUris = new ArrayList<>();
        final ArrayList<Boolean> adds = new ArrayList<>();
        boolean removesCurrent = false;
        // folderUris and adds are parallel lists, with index i describing one operation;
        // operations without a folder are skipped.
        for (FolderOperation op : folderOps) {
            if (op.mFolder == null) {
                continue;
            }
            folderUris.add(op.mFolder.folderUri.fullUri);
            adds.add(op.mAdd);
            // For example, the operations {add Work, remove Inbox} while Inbox is shown set
            // removesCurrent.
            if (!op.mAdd && mFolder != null && op.mFolder.folderUri.equals(mFolder.folderUri)) {
                removesCurrent = true;
            }
        }
        final android.content.ContentValues values = new android.content.ContentValues();
        ConversationCursor.addFolderUpdates(folderUris, adds, values);
        // A change that takes conversations out of the folder on screen is queued on the cursor
        // instead of being applied at once.
        if (removesCurrent) {
            mConversationListCursor.queueUpdate(target, values);
        } else {
            mConversationListCursor.updateValues(target, values);
        }
        if (batch) {
            mSelectedSet.clear();
        }
        mConversationListObservable.notifyChanged();
        if (showUndo) {
            onUndoAvailable(new ToastBarOperation(target.size(),
                    R.id.move_to, ToastBarOperation.UNDO,
                    batch, mFolder), findViewById(R.id.conversation_list_frame));
        }
    }

    @Override
    public DestructiveAction getBatchAction(int action, UndoCallback undoCallback) {
        // The selection is copied now, so later changes to it do not alter the action.
        return new ConversationAction(action, mSelectedSet.values());
    }

    @Override
    public DestructiveAction getDeferredRemoveFolder(Collection<Conversation> target,
            Folder toRemove, boolean isDestructive, boolean isBatch, boolean showUndo,
            UndoCallback undoCallback) {
        // The target is copied now; the returned action removes the folder with no batch handling
        // and no undo of its own.
        final ArrayList<Conversation> conversations = new ArrayList<>(target);
        return () -> {
            final ArrayList<FolderOperation> ops = new ArrayList<>();
            ops.add(new FolderOperation(toRemove, false));
            assignFolder(ops, conversations, false, false, false);
        };
    }

    @Override
    public void makeDialogListener(int action, boolean isBatch, UndoCallback undoCallback) {
        // The selection is captured when the dialog is prepared, not when it is answered.
        final ConversationAction pending = new ConversationAction(action, mSelectedSet.values());
        mDialogListener = (dialog, which) -> {
            // The listener clears itself on any button; only the positive button deletes, without
            // a progress display.
            mDialogListener = null;
            if (which == DialogInterface.BUTTON_POSITIVE) {
                delete(pending.mAction, pending.mTarget, pending, isBatch, false);
            }
        };
    }

    @Override
    public DialogInterface.OnClickListener getListener() {
        return mDialogListener;
    }

    @Override
    public void refreshConversationList() {
        if (mConversationListCursor != null) {
            mConversationListCursor.sync();
        }
        mConversationListObservable.notifyChanged();
    }

    @Override
    public void registerConversationListObserver(DataSetObserver observer) {
        mConversationListObservable.registerObserver(observer);
    }

    @Override
    public void unregisterConversationListObserver(DataSetObserver observer) {
        mConversationListObservable.unregisterObserver(observer);
    }

    /** An action of the list's menu on a set of conversations, sent to the provider. */
    private final class ConversationAction implements DestructiveAction {
        final int mAction;
        final Collection<Conversation> mTarget;

        ConversationAction(int action, Collection<Conversation> target) {
            mAction = action;
            // The target is copied so that later changes to the caller's collection do not reach
            // the action.
            mTarget = new ArrayList<>(target);
        }

        @Override
        public void performAction() {
            // The cursor is read when the action runs, so the action does nothing if the list was
            // closed meanwhile.
            final ConversationCursor cursor = mConversationListCursor;
            if (cursor == null) {
                return;
            }
            if (mAction == R.id.archive) {
                cursor.archive(mTarget);
            } else if (mAction == R.id.delete || mAction == R.id.discard_drafts) {
                cursor.delete(mTarget);
            } else if (mAction == R.id.discard_outbox) {
                cursor.moveFailedIntoDrafts(mTarget);
            } else if (mAction == R.id.report_spam) {
                cursor.reportSpam(mTarget);
            } else if (mAction == R.id.mark_not_spam) {
                cursor.reportNotSpam(mTarget);
            } else if (mAction == R.id.report_phishing) {
                cursor.reportPhishing(mTarget);
            } else if (mAction == R.id.mute) {
                cursor.mute(mTarget);
            } else if (mAction == R.id.remove_star) {
                cursor.updateBoolean(mTarget, "starred", false);
                cursor.removeLocally(mTarget);
            }
            // An action id not listed above changes nothing but still notifies observers.
            mConversationListObservable.notifyChanged();
        }
    }

    private RIQConversationListFragment getConversationListFragment() {
        final Fragment fragment = getSupportFragmentManager()
                .findFragmentByTag(TAG_CONVERSATION_LIST);
        // This is null while a CRM screen has replaced the list in the frame.
        return fragment instanceof RIQConversationListFragment
                ? (RIQConversationListFragment) fragment : null;
    }

    // ---------------------------------------------------------------- FolderController

    @Override
    public Folder getFolder() {
        return mFolder;
    }

    @Override
    public void registerFolderObserver(DataSetObserver observer) {
        mFolderObservable.registerObserver(observer);
    }

    @Override
    public void unregisterFolderObserver(DataSetObserver observer) {
        mFolderObservable.unregisterObserver(observer);
    }

    @Override
    public void requestFolderRefresh() {
        if (mFolder != null && mFolder.refreshUri != null) {
            // The query itself is the refresh request; nothing is read from it.
            getContentResolver().query(mFolder.refreshUri, null, null, null, null);
        }
    }

    @Override
    public Folder getInboxFolder() {
        return mInbox;
    }

    @Override
    public void onFolderSelected(Folder folder) {
        mSelectedSet.clear();
        // The conversation is closed first, so the pager does not stay over the new folder's list.
        if (mViewMode.isConversationMode()) {
            closeConversation();
        }
        setFolder(folder);
    }

    // ---------------------------------------------------------------- AccountController

    @Override
    public void registerAccountObserver(DataSetObserver observer) {
        mAccountObservers.registerObserver(observer);
    }

    @Override
    public void unregisterAccountObserver(DataSetObserver observer) {
        mAccountObservers.unregisterObserver(observer);
    }

    @Override
    public Account getAccount() {
        return mAccount;
    }

    @Override
    public void registerAllAccountObserver(DataSetObserver observer) {
        mAllAccountObservers.registerObserver(observer);
    }

    @Override
    public void unregisterAllAccountObserver(DataSetObserver observer) {
        mAllAccountObservers.unregisterObserver(observer);
    }

    @Override
    public Account[] getAllAccounts() {
        return mAllAccounts;
    }

    @Override
    public void switchToDefaultInboxOrChangeAccount(Account account) {
        if (account == null) {
            return;
        }
        // Choosing the current account again goes to its inbox; any other account is switched to
        // and opens its own inbox.
        if (mAccount != null && account.uri.equals(mAccount.uri) && mInbox != null) {
            onFolderSelected(mInbox);
        } else {
            setAccount(account, false);
        }
    }

    @Override
    public void registerFolderOrAccountChangedObserver(DataSetObserver observer) {
        mFolderOrAccountObservers.registerObserver(observer);
    }

    @Override
    public void unregisterFolderOrAccountChangedObserver(DataSetObserver observer) {
        mFolderOrAccountObservers.unregisterObserver(observer);
    }

    @Override
    public void closeDrawer(boolean hasNewFolderOrAccount, Account nextAccount, Folder nextFolder) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        if (!hasNewFolderOrAccount) {
            return;
        }
        // The account is switched before the folder, so the folder is shown under its own account.
        if (nextAccount != null && (mAccount == null || !nextAccount.uri.equals(mAccount.uri))) {
            setAccount(nextAccount, false);
        }
        if (nextFolder != null) {
            onFolderSelected(nextFolder);
        }
        // Observers are notified even when the account and folder above were unchanged.
        mFolderOrAccountObservers.notifyChanged();
    }

    @Override
    public void setFolderWatcher(FolderWatcher watcher) {
        mFolderWatcher = watcher;
    }

    @Override
    public boolean isDrawerPullEnabled() {
        return isDrawerEnabled();
    }

    // ---------------------------------------------------------------- drawer, recent folders, errors

    @Override
    public boolean isDrawerEnabled() {
        // The drawer counts as enabled only when it is fully unlocked.
        return mDrawerLayout.getDrawerLockMode(GravityCompat.START)
                == DrawerLayout.LOCK_MODE_UNLOCKED;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    /** Shows the back arrow instead of the drawer button, for a screen pushed on top. */
    public void disableDrawerIndicator() {
        mDrawerIndicatorDisabled = true;
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // The drawer is locked closed until updateNavigation or unlockDrawer releases it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public RecentFolderList getRecentFolders() {
        return mRecentFolderList;
    }

    @Override
    public void registerRecentFolderObserver(DataSetObserver obs) {
        mRecentFolderObservers.registerObserver(obs);
    }

    @Override
    public void unregisterRecentFolderObserver(DataSetObserver obs) {
        mRecentFolderObservers.unregisterObserver(obs);
    }

    @Override
    public void onError(Folder folder, boolean replaceMap) {
        // Only a failed sync (a non-zero result) shows the error; the retry action asks for a
        // folder refresh.
        if (folder != null && folder.lastSyncResult != 0) {
            Snackbar.make(findViewById(R.id.conversation_list_frame), R.string.error_loading,
                    Snackbar.LENGTH_LONG).setAction(R.string.retry, v -> requestFolderRefresh())
                    .show();
        }
    }

    // ---------------------------------------------------------------- mode and selection

    @Override
    public void onViewModeChanged(int newMode) {
        final boolean list = ViewMode.isListMode(newMode);
        // The drawer can be pulled in list modes and folder-navigation modes only, and its icon
        // shows only in list modes unless disableDrawerIndicator is in effect.
        mDrawerLayout.setDrawerLockMode(list || RIQViewMode.isFolderNavMode(newMode)
                ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        mDrawerToggle.setDrawerIndicatorEnabled(list && !mDrawerIndicatorDisabled);
        // The bar shows in the plain conversation list and CRM modes and hides in conversation
        // modes. Other modes, such as search results, leave it as it is.
        if (newMode == ViewMode.CONVERSATION_LIST || RIQViewMode.isCalvoVikMode(newMode)) {
            showBottomNavigation();
        } else if (ViewMode.isConversationMode(newMode)) {
            hideBottomNavigation();
        }
    }

    @Override
    public void onSetEmpty() {
        if (mCabActionMenu != null) {
            // Dropping the menu makes the next selection build a new one.
            mCabActionMenu = null;
        }
    }

    @Override
    public void onSetPopulated(ConversationSelectionSet set) {
        if (mCabActionMenu == null) {
            mCabActionMenu = new RIQSelectedConversationsActionMenu(this, set);
        }
        mCabActionMenu.activate();
    }

    @Override
    public void onSetChanged(ConversationSelectionSet set) {
    }

    // ---------------------------------------------------------------- back and up

    @Override
    public void onBackPressed() {
        // Listeners are asked from the last added to the first, and the first that handles the
        // press ends it.
        for (int i = mActionBarListeners.size() - 1; i >= 0; i--) {
            if (mActionBarListeners.get(i).onBackPressed()) {
                return;
            }
        }
        // After the listeners the order is: drawer, selection, open conversation, search, back
        // stack, CRM screen (back to mail), and finally the default, which leaves the activity.
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else if (!mSelectedSet.isEmpty()) {
            mSelectedSet.clear();
        } else if (ViewMode.isConversationMode(mViewMode.getMode())) {
            closeConversation();
        } else if (mViewMode.isSearchMode()) {
            exitSearchMode();
        } else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else if (getSupportFragmentManager().findFragmentByTag(TAG_CONTENT) != null) {
            showMail();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            showPreferenceActivity();
            return true;
        }
        // Up goes through the same listeners, then closes a conversation, then acts as back when
        // the drawer icon is disabled; otherwise the drawer toggle handles it.
        if (item.getItemId() == android.R.id.home) {
            for (int i = mActionBarListeners.size() - 1; i >= 0; i--) {
                if (mActionBarListeners.get(i).onUpPressed()) {
                    return true;
                }
            }
            if (ViewMode.isConversationMode(mViewMode.getMode())) {
                closeConversation();
                return true;
            }
            if (mDrawerIndicatorDisabled) {
                onBackPressed();
                return true;
            }
        }
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void addActionBarListener(ActionBarListener listener) {
        // A listener is never added twice, so it is asked only once per press.
        if (!mActionBarListeners.contains(listener)) {
            mActionBarListeners.add(listener);
        }
    }

    public void removeActionBarListener(ActionBarListener listener) {
        mActionBarListeners.remove(listener);
    }

    // ---------------------------------------------------------------- CRM screens

    public void showContentFragment(Fragment fragment) {
        showContentFragment(fragment, true);
    }

    /**
     * Shows a CRM screen instead of the mail.
     * @param addToBackStack whether back returns to the screen shown now
     */
    public void showContentFragment(Fragment fragment, boolean addToBackStack) {
        showContentFragment(fragment, addToBackStack, -1, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean isForward, int drawerId) {
        showContentFragment(fragment, isForward, drawerId, null);
    }

    @Override
    public void showContentFragment(Fragment fragment, boolean isForward, int drawerId,
            String tag) {
        // The screen is dropped, not shown later, once the state was saved.
        if (!mSafeToModifyFragments) {
            return;
        }
        // The pager is hidden and the frame shown, because CRM screens replace the list inside
        // that frame.
        mPagerController.hide(true);
        mConversationListFrame.setVisibility(View.VISIBLE);
        // CRM mode shows the bottom navigation and locks the drawer (see onViewModeChanged).
        if (!mViewMode.isCalvoVikMode()) {
            mViewMode.enterCalvoVikMode();
        }
        final FragmentManager fm = getSupportFragmentManager();
        final androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction()
                .replace(R.id.conversation_list_frame, fragment, tag != null ? tag : TAG_CONTENT);
        // With isForward, back pops to the screen shown before; without it, back goes to the mail
        // through onBackPressed's content check.
        if (isForward) {
            ft.addToBackStack(null);
        }
        ft.commit();
        // drawerId is a tab type: a positive value selects that tab, and -1 leaves the bar as it
        // is.
        if (drawerId > 0) {
            selectNavigationItem(drawerId);
        }
    }

    public Object getFragmentResult() {
        // The result is read only once; a second call returns null.
        final Object result = mFragmentResult;
        mFragmentResult = null;
        return result;
    }

    /** Hands a result to the screen below, which reads it once with getFragmentResult. */
    public void setFragmentResult(Object result) {
        mFragmentResult = result;
    }

    @Override
    public void launchContactIQActivity(String email, String name) {
        ContactIQActivity.start(this, email, name);
    }

    @Override
    public void launchSalesforceActivity(Uri uri) {
        SalesforceUtil.launchSalesforceActivity(this, uri);
    }

    @Override
    public void updateNavigation() {
        mDrawerIndicatorDisabled = false;
        // The drawer and bar rules are applied again for the current mode, now with the drawer
        // icon allowed.
        onViewModeChanged(mViewMode.getMode());
    }

    @Override
    public void unlockDrawer(boolean isManual) {
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerIndicatorDisabled = false;
        mDrawerToggle.setDrawerIndicatorEnabled(true);
    }

    @Override
    public boolean shouldHideMenuItems() {
        return isDrawerOpen();
    }

    @Override
    public RIQFragmentController getFragmentController() {
        return this;
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    @Override
    public TutorialManager getTutorialManager() {
        return mTutorialManager;
    }

    @Override
    public EntityListMemberAddEventFragment onLogCall(String listId, String entityId,
            String personId) {
        final EntityListMemberAddEventFragment f =
                EntityListMemberAddEventFragment.newInstance(listId, entityId, personId, 0);
        // Pushed with a back stack entry, so back returns to the member screen; the fragment is
        // returned to the caller.
        showContentFragment(f);
        return f;
    }

    @Override
    public EntityListMemberAddEventFragment onLogMeeting(String listId, String entityId,
            String personId) {
        final EntityListMemberAddEventFragment f =
                EntityListMemberAddEventFragment.newInstance(listId, entityId, personId, 1);
        showContentFragment(f);
        return f;
    }

    @Override
    public EntityListMemberAddCommentFragment onAddComment(String listId, String entityId) {
        final EntityListMemberAddCommentFragment f =
                EntityListMemberAddCommentFragment.newInstance(listId, entityId);
        showContentFragment(f);
        return f;
    }

    // ---------------------------------------------------------------- CRM sharing of a message

    @Override
    public void onUpdateSalesforceSharingSettingsSuccess(View hostView, String selectedStatus) {
        if (hostView instanceof RIQMessageHeaderView) {
            ((RIQMessageHeaderView) hostView).updateSalesforceSharingSettings(selectedStatus);
        }
    }

    @Override
    public void onUpdateSalesforceSharingSettingsFailed(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onContactPersonClick(String email, String contactName) {
        ContactIQActivity.start(this, email, contactName);
    }

    // ---------------------------------------------------------------- React Native requests

    /** Opens the conversation of the message. */
    public void showConversation(long messageId) {
        // The message URI has the form …/uimessage/{id}.
        final Uri messageUri = EmailContent.CONTENT_URI.buildUpon().appendPath("uimessage")
                .appendPath(String.valueOf(messageId)).build();
        final Cursor cursor = getContentResolver().query(messageUri,
                UIProvider.MESSAGE_PROJECTION, null, null, null);
        if (cursor == null) {
            return;
        }
        Uri conversationUri = null;
        try {
            if (cursor.moveToFirst()) {
                conversationUri = new Message(cursor).conversationUri;
            }
        } finally {
            cursor.close();
        }
        // A missing message, row or conversation at either step ends the request without any
        // message to the user.
        if (conversationUri == null) {
            return;
        }
        final Cursor convCursor = getContentResolver().query(conversationUri,
                UIProvider.CONVERSATION_PROJECTION, null, null, null);
        if (convCursor == null) {
            return;
        }
        try {
            if (convCursor.moveToFirst()) {
                // The mail is shown first, so the pager opens over the conversation list.
                showMail();
                onConversationSelected(new Conversation(convCursor), false);
            }
        } finally {
            convCursor.close();
        }
    }

    /**
     * The user tapped a suggested action of an insight: it opens the screen that does what the
     * action names for the message (the reply's own actions open in compose).
     */
    public void onSuggestedActionButtonClick(int actionId, Message message,
            EmailContent.Insight insight, EmailContent.InsightAction action) {
        if (message == null) {
            return;
        }
        // The message's people but the user: its sender and its other addressees.
        final ArrayList<String> emails = new ArrayList<>();
        final ArrayList<AttendeeInfo> people = new ArrayList<>();
        // The user's own address is matched ignoring case, while repeats are matched exactly. For
        // example, from a@x with to "me@x, b@x" and cc "b@x" gives [a@x, b@x]. This needs a
        // current account.
        for (String list : new String[] {message.getFrom(), message.getTo(), message.getCc()}) {
            for (Address person : Address.parse(list)) {
                if (!person.getAddress().equalsIgnoreCase(mAccount.getEmailAddress())
                        && !emails.contains(person.getAddress())) {
                    emails.add(person.getAddress());
                    people.add(new AttendeeInfo(person.getPersonal(), person.getAddress()));
                }
            }
        }
        if (actionId == R.id.action_view_contact_profile_1) {
            final Address sender = Address.getEmailAddress(message.getFrom());
            ContactIQActivity.start(this, sender.getAddress(), sender.getPersonal());
        } else if (actionId == R.id.action_create_task) {
            SalesforceCreateRecordActivity.startAddRecords(this, emails, 5,
                    new TaskFields(message.subject, null, TaskFields.defaultDueDate()));
        } else if (actionId == R.id.action_view_calendar) {
            showAgendaFragmentFromReact(false);
        } else if (actionId == R.id.action_create_event) {
            EditEventActivity.launchEditEventForFollowUp(this, -1, message.subject, null, people,
                    null, true, null, 0);
        } else {
            // Any other id is a reply action, which requires a non-null insight.
            RIQComposeActivity.reply(this, mAccount, message, actionId, insight.mId);
        }
    }

    /** Shows the calendar's month and agenda, on today or tomorrow. */
    public void showAgendaFragmentFromReact(boolean showTomorrow) {
        showContentFragment(AgendaFragment.newInstance(
                System.currentTimeMillis() + (showTomorrow ? 24L * 3600 * 1000 : 0)));
        // Calendar mode is entered after showContentFragment entered CRM mode, so calendar mode is
        // the one that stays.
        mViewMode.enterCalendarMode();
    }

    /** Lets the user pick the access code to dial into a conference. */
    public void showAccessCodeBottomSheetFromReact(ArrayList<AccessCodeItem> accessCodeItems,
            ArrayList<BottomSheetItem> bottomSheetItems) {
        BottomSheetDialogFragmentPicker.newStandardInstance(getString(R.string.access_code),
                bottomSheetItems, SimpleBottomSheetListener.class, ACCESS_CODE_PICKER_ID, null)
                .show(getSupportFragmentManager(), null);
    }

    /** An access code was picked: dial the conference number, then the code. */
    @Override
    public void onListItemSelected(BottomSheetItem item) {
        if (item == null || TextUtils.isEmpty(item.mCallbackName)) {
            return;
        }
        // For example, "5551234" with subtitle "987" gives "5551234,987#"; the comma is a dial
        // pause. Encoding keeps the "#" from being read as the URI's fragment.
        final String number = item.mCallbackName + "," + item.mSubtitle + "#";
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))));
    }

    @Override
    public void onCancelled(int id) {
    }

    // ---------------------------------------------------------------- data sources

    public boolean isSafeToModifyFragments() {
        return mSafeToModifyFragments;
    }

    public void reloadEMailAccountList() {
        loadAccounts();
    }

    /** The conversation list shows the banner of a data source that needs the user's attention. */
    public void updateDataSourceWarning() {
        final RIQConversationListFragment list = getConversationListFragment();
        if (list != null) {
            list.updateDataSourceWarning();
        }
    }

    @Override
    public void onEnterNoAccountMode() {
        mViewMode.enterNoEmailAccountMode();
    }

    @Override
    public void onExitNoAccountMode() {
        loadAccounts();
        // Accounts are reloaded first, so showMail finds one.
        showMail();
    }

    /**
     * The uri is the message's (…/uimessage/{message id}/{folder id}); the dialog's response
     * (0 going, 1 maybe, 2 not going) is sent as the service's (1 accepted, 2 tentative,
     * 3 declined), through the mail service of the message's account. Accounts without such a
     * service (Exchange) are not answered here.
     */
    @Override
    public void onRsvpResponse(int response, Uri uri, int viaApp) {
        final Context context = getApplicationContext();
        // The second path segment must be numeric; otherwise parseLong throws.
        final long messageId = Long.parseLong(uri.getPathSegments().get(1));
        final com.android.emailcommon.provider.Account account =
                com.android.emailcommon.provider.Account.getAccountForMessageId(context, messageId);
        final String protocol = account == null ? null : account.getProtocol(context);
        final Class<?> service = "gmail_api".equals(protocol) ? GmailApiService.class
                : "office_api".equals(protocol) ? Office365ApiService.class : null;
        if (service == null) {
            Log.w("MainActivity", "No meeting response service for " + protocol);
            return;
        }
        context.bindService(new Intent(context, service), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                final ServiceConnection connection = this;
                // The call runs off the main thread, where onServiceConnected is delivered. The
                // finally unbinds only after the call, so the service stays bound while it
                // answers.
                new Thread(() -> {
                    try {
                        ((EmailServiceStub) binder).sendMeetingResponse(messageId, response + 1);
                    } catch (RemoteException e) {
                        Log.e("MainActivity", "Could not answer the invite", e);
                    } finally {
                        context.unbindService(connection);
                    }
                }).start();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }

    /** Opens the first calendar event that the selection finds. */
    @Override
    public void launchEventInfoActivity(String query, String[] selectionArgs) {
        final Context context = getApplicationContext();
        // try-with-resources closes the cursor. Only the first matching event is opened, and when
        // nothing matches nothing happens.
        try (Cursor c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID}, query, selectionArgs, null)) {
            if (c != null && c.moveToFirst()) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, c.getLong(0)),
                        context, EventInfoActivity.class));
            }
        }
    }
}
