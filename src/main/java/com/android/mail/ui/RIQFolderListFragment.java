/*
 * Drives a navigation drawer list that shows the user's accounts, the current account's folders
 * and footer actions, all through one MergedAdapter that chains an accounts adapter, a folder
 * adapter and a footer adapter in that order. onCreateView reads the arguments and saved state.
 * onActivityCreated, which must run after it, picks a flat, divided or hierarchical folder adapter
 * and subscribes to the activity's folder and account controllers. A change of account restarts
 * two folder loaders whose cursors rebuild the folder rows. A click closes the drawer and stores
 * the choice in mNextFolder or mNextAccount, and FolderOrAccountListener applies it when the
 * account controller reports a change.
 */
package com.android.mail.ui;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.bitmap.BitmapCache;
import com.android.bitmap.UnrefedBitmapCache;
import com.android.mail.adapter.RIQDrawerItem;
import com.android.mail.analytics.Analytics;
import com.android.mail.bitmap.RIQContactResolver;
import com.android.mail.browse.MergedAdapter;
import com.android.mail.content.ObjectCursor;
import com.android.mail.content.ObjectCursorLoader;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.AllAccountObserver;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderObserver;
import com.android.mail.providers.FolderWatcher;
import com.android.mail.providers.RecentFolderObserver;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.FolderUri;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;
import com.google.common.collect.Lists;
import com.calvovik.android.R;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer fragment listing the accounts and the folders of the current account. When a parent
 * folder is given, the folders are displayed hierarchically.
 */
public class RIQFolderListFragment extends ListFragment
        implements LoaderManager.LoaderCallbacks<ObjectCursor<Folder>>, FolderWatcher.UnreadCountChangedListener {

    /**
     * Log tag shared by every log call in this fragment.
     */
    private final static String LOG_TAG = LogTag.getLogTag();

    /**
     * Receives the folder picked in the drawer, but only once FolderOrAccountListener fires after
     * the drawer has closed.
     */
    private FolderSelector mFolderChanger;

    /**
     * List positions are global across the chained adapters, so the folder adapters add the
     * accounts row count and the header view count when they check a row.
     */
    private MergedAdapter<ListAdapter> mMergedAdapter;

    /**
     * Can be null if we are not allowed to return to the folders list from the
     * conversation list currently showing. If non-null, this is the folder that
     * we will navigate up to when the up affordance in the action bar is
     * pressed.
     */
    private Folder mParentFolder;

    /**
     * Either HierarchicalFolderListAdapter or FolderAdapter, chosen in onActivityCreated by
     * whether mParentFolder came in the arguments; both loaders feed their cursors into it.
     */
    private FolderListFragmentCursorAdapter mFolderAdapter;

    /** The footer adapter for the help & feedback item. */
    private FooterAdapter mFooterAdapter;

    /**
     * Assigned only when the activity supplies an account controller; it closes the drawer,
     * switches accounts and receives the folder watcher.
     */
    private AccountController mAccountController;
    /**
     * Filled by rebuildAccountList, which skips it while mIsFolderSelectionActivity is true, so in
     * that mode it stays empty.
     */
    private AccountsAdapter mAccountsAdapter;

    /**
     * The uri of the folder list we are going to be shown. This is used for
     * hierarchical mode, and should not be used for normal mode.
     */
    private Uri mFolderListUri;

    /**
     * Assigned in onCreateView; onActivityCreated and FolderAdapter.getView both use it.
     */
    private ListView mListView;

    /**
     * Stays null when the host is not a ControllableActivity, because onActivityCreated then
     * returns before assigning it.
     */
    protected ControllableActivity mActivity;

    /** Whether inboxes and other folders are shown as separate groups. */
    protected boolean mIsDivided = false;

    /**
     * While true, rebuildAccountList and FooterAdapter.update return at once, so no account rows
     * and no footer items are shown.
     */
    protected boolean mIsFolderSelectionActivity = true;

    /** Uri of the currently selected folder. */
    private FolderUri mSelectedFolderUri = FolderUri.EMPTY;

    /** Folder that is currently selected, or null if there is none. */
    private Folder mCurrentFolderForUnreadCheck;

    /** Folder types that should be excluded from the view in the folder list. */
    private ArrayList<Integer> mExcludedFolderTypes;

    /** Type of the item selected in the drawer. */
    private int mSelectedDrawerItemType = 0;

    /** Type of the folder selected in the drawer. */
    private int mSelectedFolderType = 2;

    /**
     * When non-null, upon the next drawer close, switch to this account. This is used when an account
     * switch also requires the folder list to be re-fetched.
     */
    private Account mNextAccount = null;

    /**
     * Folder picked while the drawer closes; FolderOrAccountListener hands it to mFolderChanger
     * and clears it so it is delivered once.
     */
    private Folder mNextFolder = null;

    /**
     * Bitmap cache passed to the contact resolver built in onActivityCreated; its capacity is
     * derived from the avatar dimension.
     */
    private BitmapCache mImagesCache;

    /**
     * The associated observer with the FolderController. When the FolderController changes, we
     * update the current folder screen. The change can be about the list of folders or the current
     * folder being viewed.
     */
    private FolderObserver mFolderObserver = null;
    /**
     * Calls setSelectedAccount on every account change; it is unregistered and cleared in
     * onDestroyView.
     */
    private AccountObserver mAccountObserver = null;
    /**
     * Registered with the account controller so that selections stored during a drawer close are
     * carried out when the controller reports a change.
     */
    private FolderOrAccountListener mFolderOrAccountListener = null;

    /** Whether the folder list contains an inbox. */
    private boolean mInboxPresent;

    /**
     * Application context used for click logging in viewFolderOrChangeAccount.
     */
    private Context mAppContext;

    /**
     * Replaced on every setSelectedAccount call; its uri is compared with the new account's uri to
     * decide whether the folder loaders restart.
     */
    protected Account mCurrentAccount;
    /** Observer for the list of all accounts. */
    private AllAccountObserver mAllAccountsObserver = null;

    /**
     * Built near the end of onActivityCreated and given to the account controller on the first
     * all-accounts notification; it supplies per-account unread counts and default inboxes.
     */
    private FolderWatcher mFolderWatcher = null;

    /** Listener to notify of changes to unread count data. */
    private FolderWatcher.UnreadCountChangedListener mUnreadCountChangedListener;

    /**
     * Flag to track whether the folder watcher has been handed to {@link #mAccountController}.
     */
    private boolean mRegistered = false;

    /**
     * Extends Fragment's description with the folder list uri, the parent folder and the merged
     * adapter size, which is -1 before the adapter exists.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder(super.toString());

        // Chop off the last "}" only so we can write more to the builder.
        builder.setLength(builder.length() - 1);

        builder.append(" folder=");
        builder.append(mFolderListUri);
        builder.append(" parent=");
        builder.append(mParentFolder);
        builder.append(" adapterCount=");
        builder.append(mMergedAdapter != null ? mMergedAdapter.getCount() : -1);
        builder.append("}");

        return builder.toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // All later steps need ControllableActivity methods, so any other host leaves the fragment
        // with no adapters and no observers.
        if (!(activity instanceof ControllableActivity)) {
            LogUtils.wtf(LOG_TAG, "RIQFolderListFragment expects only a ControllableActivity to"
                    + "create it. Cannot proceed.");
            return;
        }
        mActivity = (ControllableActivity) activity;

        mAppContext = mActivity.getApplicationContext();

        // Cache capacity is 0 on low-RAM devices and otherwise ten times the avatar area; a 48 px
        // avatar gives 10 * 48 * 48 = 23040.
        int listImageSize = getActivity().getResources().getDimensionPixelSize(R.dimen.account_avatar_dimension);
        mImagesCache = new UnrefedBitmapCache(
                (Utils.isLowRamDevice(getActivity()) ? 0 : 10 * listImageSize * listImageSize), 0.0F, 100);
        new RIQContactResolver(getActivity().getContentResolver(), mImagesCache, mActivity.getApplicationContext());

        // May be null; the folder observer is then never initialized and no starting folder is
        // taken from it.
        final FolderController controller = mActivity.getFolderController();

        // We can do this because we know that folder changes, if they occur, should always occur
        // on the UI thread.
        mFolderObserver = new FolderObserver() {
            @Override
            public void onChanged(Folder newFolder) {
                setSelectedFolder(newFolder);
            }
        };

        Folder currentFolder = null;
        if (controller != null) {
            // initialize both subscribes the observer and returns the folder that is current right
            // now, which seeds the selection below.
            currentFolder = mFolderObserver.initialize(controller);

            // Save this folder so we can check its unread count later. Only the first load should
            // have its unread count ignored.
            mCurrentFolderForUnreadCheck = currentFolder;
        }

        if (mParentFolder != null) {
            // Starts with a null cursor, so the list holds only the parent folder until the folder
            // list loader delivers rows.
            mFolderAdapter = new HierarchicalFolderListAdapter(null, mParentFolder);

            // This is a suitable placeholder if the service doesn't
            // respond quickly. The code that sets the selected folder will
            // force a refresh when the service responds, so this will only be
            // temporarily shown.
            currentFolder = mActivity.getHierarchyFolder();
        } else {
            // mIsDivided is read only here; changing it later does not affect this adapter.
            mFolderAdapter = new FolderAdapter(mIsDivided);
        }

        // Subclasses can override newAccountsAdapter, and the merged adapter setup below handles a
        // null result.
        mAccountsAdapter = newAccountsAdapter();
        mFooterAdapter = new FooterAdapter();

        /*
         * If the AccountController loads before we check mFolderObserver,
         * mFolderObserver will force-set the current folder for us. We don't
         * want to mess it up later.
         */
        if (currentFolder != null && !currentFolder.folderUri.equals(mSelectedFolderUri)) {
            setSelectedFolder(currentFolder);
        }

        final AccountController accountController = mActivity.getAccountController();
        mAccountObserver = new AccountObserver() {
            @Override
            public void onChanged(Account newAccount) {
                setSelectedAccount(newAccount);
            }
        };

        mFolderChanger = mActivity.getFolderSelector();

        if (accountController != null) {
            mAccountController = accountController;
            // The account returned by initialize is applied at once, so the folder loaders start
            // for the current account without waiting for a change.
            final Account initialAccount = mAccountObserver.initialize(accountController);
            setSelectedAccount(initialAccount);
            mAllAccountsObserver = new AllAccountObserver(){
                @Override
                public void onChanged(Account[] allAccounts) {
                    // mRegistered makes sure the folder watcher is handed to the account
                    // controller only on the first notification.
                    if (!mRegistered && mAccountController != null) {
                        mAccountController.setFolderWatcher(mFolderWatcher);
                        mRegistered = true;
                    }

                    // The watcher gets the new account list before the rows are rebuilt, so the
                    // rows read unread counts for the current accounts.
                    mFolderWatcher.updateAccountList(this.getAllAccounts());
                    // Updates all entries.
                    rebuildAccountList();
                }
            };
            mAllAccountsObserver.initialize(accountController);
            // Registered here and unregistered in onDestroyView; it is what turns mNextFolder and
            // mNextAccount into real switches.
            mFolderOrAccountListener = new FolderOrAccountListener();
            mAccountController.registerFolderOrAccountChangedObserver(mFolderOrAccountListener);
        }

        mActivity.getDrawerController();
        // The observers registered above stay in place until onDestroyView even when the activity
        // is finishing.
        if (mActivity.isFinishing()) {
            // Do not try to do anything further.
            return;
        }

        // Subclasses provide the choice mode; the folder adapters rely on setItemChecked to mark
        // the selected row.
        mListView.setChoiceMode(getListViewChoiceMode());

        // Create the merged adapter
        mMergedAdapter = new MergedAdapter<ListAdapter>();
        // mAccountsAdapter might be null if this is hierarchical.
        if (mAccountsAdapter != null) {
            mMergedAdapter.setAdapters(mAccountsAdapter, mFolderAdapter, mFooterAdapter);
        } else {
            mMergedAdapter.setAdapters(mFolderAdapter, mFooterAdapter);
        }

        // The fragment itself is the unread listener, so watcher updates reach
        // onUnreadCountChange; the watcher is seeded with the accounts known now.
        mFolderWatcher = new FolderWatcher(mActivity, this);
        Account[] accounts = getAllAccounts();
        mFolderWatcher.updateAccountList(accounts);

        setListAdapter(mMergedAdapter);
    }

    /**
     * Holds a single listener, replaced on each call, which onUnreadCountChange forwards to after
     * the account rows are redrawn.
     */
    public void setUnreadCountChangedListener(
            FolderWatcher.UnreadCountChangedListener unreadCountChangedListener) {
        mUnreadCountChangedListener = unreadCountChangedListener;
    }

    /**
     * Allow fragment to get any new arguments from the bundle.
     *
     * @param args the fragment arguments, possibly null
     */
    private void setInstanceFromBundle(final Bundle args) {
        // Without arguments every field keeps its default, which means normal mode with nothing
        // excluded.
        if (args == null) {
            return;
        }
        // A null parent folder selects the flat or divided FolderAdapter in onActivityCreated.
        mParentFolder = (Folder) args.getParcelable("arg-parent-folder");
        final String uriString = args.getString("arg-folder-list-uri");
        // mFolderListUri is left unchanged when the argument is absent, and onCreateLoader then
        // falls back to the account's folder list uri.
        if (uriString != null) {
            mFolderListUri = Uri.parse(uriString);
        }
        // A null list means isFolderTypeExcluded excludes nothing.
        mExcludedFolderTypes =
                args.getIntegerArrayList("arg-excluded-folder-types");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Arguments are read here so mParentFolder is known before onActivityCreated chooses the
        // folder adapter.
        setInstanceFromBundle(getArguments());
        final View rootView = inflater.inflate(R.layout.riq_folder_list, container, false);

        mListView = (ListView) rootView.findViewById(android.R.id.list);
        mListView.setEmptyView(null);
        mListView.setDivider(null);
        // Hook for subclasses; any header views it adds shift every list position, which
        // getHeaderViewsCount accounts for later.
        addListHeader(inflater, mListView);

        // Restore the state of the list (primarily for configuration changes).
        if (savedState != null && savedState.containsKey(SAVED_LIST_STATE)) {
            mListView.onRestoreInstanceState(savedState.getParcelable(SAVED_LIST_STATE));
        }

        // Restore the selected folder
        if (savedState != null && savedState.containsKey(SAVED_SELECTED_FOLDER)) {
            mSelectedFolderUri = new FolderUri(Uri.parse(savedState.getString(SAVED_SELECTED_FOLDER)));
            mSelectedDrawerItemType = savedState.getInt(SAVED_SELECTED_ITEM_TYPE);
            mSelectedFolderType = savedState.getInt(SAVED_SELECTED_TYPE);
        } else if (mParentFolder != null) {
            mSelectedFolderUri = mParentFolder.folderUri;
        }
        // Defaults to true so that rebuildFolderList, which only switches to the inbox when one
        // goes from absent to present, does not switch on the first load.
        if (savedState != null) {
            mInboxPresent = savedState.getBoolean(SAVED_INBOX_PRESENT, true);
        } else {
            mInboxPresent = true;
        }

        return rootView;
    }

    /**
     * Returns the choice mode of the list view. Subclasses must override this.
     */
    protected int getListViewChoiceMode() {
        throw null;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Writes the keys that onCreateView reads back, so the scroll state, selection and inbox flag
     * survive a configuration change.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mListView != null) {
            outState.putParcelable(SAVED_LIST_STATE, mListView.onSaveInstanceState());
        }
        final FolderUri selectedFolderUri = mSelectedFolderUri;
        if (selectedFolderUri != null) {
            outState.putString(SAVED_SELECTED_FOLDER, selectedFolderUri.toString());
        }
        outState.putInt(SAVED_SELECTED_ITEM_TYPE, mSelectedDrawerItemType);
        outState.putInt(SAVED_SELECTED_TYPE, mSelectedFolderType);
        outState.putBoolean(SAVED_INBOX_PRESENT, mInboxPresent);
    }

    /**
     * Undoes the registrations made in onActivityCreated; each observer is set to null after
     * unregistering, so a second call skips it.
     */
    @Override
    public void onDestroyView() {
        if (mFolderAdapter != null) {
            mFolderAdapter.destroy();
        }
        setListAdapter(null);
        if (mFolderObserver != null) {
            mFolderObserver.unregisterAndDestroy();
            mFolderObserver = null;
        }
        if (mAccountObserver != null) {
            mAccountObserver.unregisterAndDestroy();
            mAccountObserver = null;
        }
        if (mAllAccountsObserver != null) {
            mAllAccountsObserver.unregisterAndDestroy();
            mAllAccountsObserver = null;
        }
        if (mFolderOrAccountListener != null && mAccountController != null) {
            mAccountController.unregisterFolderOrAccountChangedObserver(mFolderOrAccountListener);
            mFolderOrAccountListener = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View view, final int position, long id) {
        // When headers exist, ListView wraps its adapter, so this position and
        // getListView().getAdapter() both count the header rows.
        viewFolderOrChangeAccount(position);
    }

    /**
     * Returns the default inbox for the given account.
     */
    private Folder getDefaultInbox(Account account) {
        // Returns null until the folder watcher exists or when no account is given.
        if (account != null && mFolderWatcher != null) {
            return mFolderWatcher.getDefaultInbox(account);
        }
        return null;
    }

    /**
     * Returns 0 when either the account or the folder watcher is missing, so the account rows and
     * the global sum treat it as zero unread.
     */
    protected int getUnreadCount(Account account) {
        if (account != null && mFolderWatcher != null) {
            return mFolderWatcher.getUnreadCount(account);
        }
        return 0;
    }

    /**
     * Item type 1 is the value setSelectedFolder gives inbox folders, so the selection is reset as
     * if the new account's default inbox were chosen.
     */
    protected void changeAccount(Account account) {
        // Grab the inbox of the account that was clicked on.
        mSelectedDrawerItemType = 1;
        mSelectedFolderType = 2;
        mNextAccount = account;


        // The switch itself is deferred: FolderOrAccountListener calls
        // switchToDefaultInboxOrChangeAccount with mNextAccount once the controller reports a
        // change.
        mAccountController.closeDrawer(true, mNextAccount, getDefaultInbox(mNextAccount));
        Analytics.getInstance().sendEvent("switch_account", "drawer_account_switch", null, 0);
    }

    protected void viewFolderOrChangeAccount(final int position) {
        // Looked up through the list view's adapter rather than getListAdapter, which always
        // throws here.
        final Object item = getListView().getAdapter().getItem(position);
        LogUtils.d(LOG_TAG, "viewFolderOrChangeAccount(%d): %s", position, item);

        /* A folder is to be loaded if the user selects an item. */
        Folder folder = null;
        int folderType = 0;

        String sendEvent = "Unknown";

        // Drawer items carry a type: 0 marks folder rows and 3 account rows, and any other type
        // returns without logging or selecting anything.
        if (item instanceof RIQDrawerItem) {
            RIQDrawerItem account = (RIQDrawerItem) item;
            switch (account.mType) {
                case 0: { // Folder item.
                    folder = account.mFolder;
                    // Maps the folder type to an analytics label; only three of the types also log
                    // a click with the click tracker.
                    switch (folder.type) {
                        case 2: {
                            sendEvent = "Single Inbox Selected";
                            TrackingClient.logClick("item_folder_inbox", "RIQFolderListFragment");
                            break;
                        }
                        case 32768: {
                            sendEvent = "Snoozed Selected";
                            TrackingClient.logClick("item_folder_snooze", "RIQFolderListFragment");
                            break;
                        }
                        case 4: {
                            sendEvent = "Drafts Selected";
                            TrackingClient.logClick("item_folder_draft", "RIQFolderListFragment");
                            break;
                        }
                        case 16: {
                            sendEvent = "Sent Selected";
                            break;
                        }
                        case 8: {
                            sendEvent = "Outbox Selected";
                            break;
                        }
                        case 2048: {
                            sendEvent = "Unread Selected";
                            break;
                        }
                        case 16384: {
                            sendEvent = "Send Later Selected";
                            break;
                        }
                        case 1: {
                            sendEvent = "Folders Selected";
                            break;
                        }
                        default: {
                            sendEvent = "Unknown";
                            break;
                        }
                    }
                    // The row's own folder type becomes the selected drawer item type, and a value
                    // of 2 makes onFolderSelected report the source as recent.
                    folderType = account.mFolderType;

                    mSelectedDrawerItemType = folderType;
                    mSelectedFolderType = folder.type;
                    LogUtils.d(LOG_TAG, "FLF.viewFolderOrChangeAccount folder=%s, type=%d", folder,
                            folderType);
                    break;
                }
                case 3: { // Account item.
                    if (account.mAccount.supportsCapability(524288)) {
                        sendEvent = "Combined Inbox Selected";
                        TrackingClient.logClick("item_combined_account", "RIQFolderListFragment");
                    } else {
                        sendEvent = "Account Selected";
                        TrackingClient.logClick("item_account", "RIQFolderListFragment");
                    }
                    onAccountSelected(account.mAccount);
                    break;
                }
                default: {
                    LogUtils.d(LOG_TAG, "RIQFolderListFragment: viewFolderOrChangeAccount(): Clicked on unset item in drawer. " +
                            "Offending item is " + item);
                    return;
                }
            }
        } else if (item instanceof Folder) {
            // Plain Folder items come from the hierarchical adapter; they are selected without
            // updating the selection types.
            folder = (Folder) item;
        } else if (item instanceof FooterItem) {
            ((FooterItem) item).onClick(null);
        } else {
            LogUtils.wtf(LOG_TAG, "viewFolderOrChangeAccount(): invalid item");
        }

        // The click event is logged on every path that reaches here, including footer and invalid
        // items, which keep the Unknown label.
        String source = "Hamburger Sub Icon";
        AiltnTrackingUtil.logClick(mAppContext, sendEvent, source);

        // If non-null, this will accept our selected folder.
        if (folder != null) {
            onFolderSelected(folder, ((folderType == 2) ?
                    "recent" : "normal"));
        }
    }

    /**
     * Requires a non-null folder. A different folder is stored in mNextFolder and the drawer
     * closes with true; the same folder only closes the drawer. Analytics is sent only for a real
     * change.
     */
    public void onFolderSelected(Folder folder, String type) {
        if (!folder.folderUri.equals(mSelectedFolderUri)) {
            mNextFolder = folder;
            mAccountController.closeDrawer(true, null, folder);
            Analytics.getInstance().sendEvent("switch_folder", folder.getTypeDescription(), type, 0);
        } else {
            mAccountController.closeDrawer(false, null, folder);
        }
    }

    public void onAccountSelected(Account account) {
        // The sender image cache is cleared whenever either account is null or their email
        // addresses differ.
        if (mCurrentAccount == null || account == null ||
                !mCurrentAccount.getEmailAddress().equals(account.getEmailAddress())) {
            mActivity.resetSenderImageCache();
        }
        // If it's the same URI, switch to default inbox or close the current
        // open conversation.
        if (account != null && mSelectedFolderUri.equals(account.settings.defaultInbox)) {
            mAccountController.closeDrawer(false, mNextAccount, getDefaultInbox(mNextAccount));
        } else {
            changeAccount(account);
        }
    }

    @Override
    public Loader<ObjectCursor<Folder>> onCreateLoader(int id, Bundle args) {
        Uri uri;
        // Loader 0 prefers the uri from the arguments and otherwise uses the account's folder
        // list; loader 1 always uses the account's full folder list. Both need mCurrentAccount
        // when no argument uri is set, and setSelectedAccount only restarts them with a non-null
        // account.
        if (id == LOADER_ACCOUNT_FOLDER_LIST) {
            uri = (mFolderListUri != null) ? mFolderListUri : mCurrentAccount.folderListUri;
        } else if(id == LOADER_ACCOUNT_ALL_FOLDER_LIST) {
            uri = mCurrentAccount.allFolderListUri;
        } else {
            LogUtils.wtf(LOG_TAG, "FLF.onCreateLoader() with weird type");
            throw new IllegalArgumentException("unknown loader id " + id);
        }

        ObjectCursorLoader<Folder> loader = new ObjectCursorLoader<>(mActivity.getActivityContext(),
                uri, UIProvider.FOLDERS_PROJECTION, Folder.FACTORY);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<ObjectCursor<Folder>> loader, ObjectCursor<Folder> data) {
        if (mFolderAdapter != null) {
            // The loader id picks which cursor the adapter replaces, and in FolderAdapter either
            // one causes a full rebuild.
            if (loader.getId() == LOADER_ACCOUNT_FOLDER_LIST) {
                mFolderAdapter.setCursor(data);
            } else if(loader.getId() == LOADER_ACCOUNT_ALL_FOLDER_LIST){
                mFolderAdapter.setAllFolderListCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ObjectCursor<Folder>> loader) {
        // Passing null makes the adapter drop its reference to a cursor the loader is about to
        // release.
        if (mFolderAdapter != null) {
            if (loader.getId() == LOADER_ACCOUNT_FOLDER_LIST) {
                mFolderAdapter.setCursor(null);
            } else if(loader.getId() == LOADER_ACCOUNT_ALL_FOLDER_LIST){
                mFolderAdapter.setAllFolderListCursor(null);
            }
        }
    }

    public Account[] getAllAccounts() {
        // An empty array before the observer exists lets callers loop without a null check.
        return mAllAccountsObserver != null ? mAllAccountsObserver.getAllAccounts() : new Account[] {};
    }

    /**
     * Applies the pending folder before the pending account, and clears each after use so a later
     * change does not repeat it.
     */
    private class FolderOrAccountListener extends DataSetObserver {
        @Override
        public void onChanged() {
            if (mNextFolder != null) {
                mFolderChanger.onFolderSelected(mNextFolder);
                mNextFolder = null;
            }
            if (mNextAccount != null) {
                mAccountController.switchToDefaultInboxOrChangeAccount(mNextAccount);
                mNextAccount = null;
            }
        }
    }

    /**
     * Hook for subclasses; a null result makes the merged adapter leave out the accounts section.
     */
    protected AccountsAdapter newAccountsAdapter() {
        return new AccountsAdapter();
    }

    @Override
    public void onUnreadCountChange() {
        // Redraws the account rows and then forwards the event to the listener set through
        // setUnreadCountChangedListener, if any.
        if (mAccountsAdapter != null) {
            mAccountsAdapter.notifyDataSetChanged();
        }

        if (mUnreadCountChangedListener != null) {
            mUnreadCountChangedListener.onUnreadCountChange();
        }
    }

    /**
     * Rebuilds the account list shown in the drawer.
     */
    public void rebuildAccountList() {
        // Called after every all-accounts change and every cursor change; it does nothing in
        // folder-selection mode or without an accounts adapter.
        if (!mIsFolderSelectionActivity && mAccountsAdapter != null) {
            mAccountsAdapter.setAccounts(buildAccountList());
        }
    }

    /**
     * Returns the drawer items for all accounts, preceded by a header.
     */
    private List<RIQDrawerItem> buildAccountList() {
        Account[] accounts = getAllAccounts();
        // One header plus one row per account, so two accounts give three items.
        final List<RIQDrawerItem> items = new ArrayList<>(accounts.length + 1);
        // Add in all the accounts and current selection
        Uri selectedUri = getCurrentAccountUri();
        items.add(RIQDrawerItem.ofHeader(mActivity, R.string.accounts));

        for (final Account account : accounts) {
            final int unreadCount = getUnreadCount(account);
            // Each row gets the watcher's unread count and is marked selected when its uri equals
            // the current account's uri.
            items.add(RIQDrawerItem.ofAccount(mActivity, account, unreadCount, selectedUri.equals(account.uri)));
        }

        // With no current account the selected uri is Uri.EMPTY, so no row is marked; the case is
        // logged.
        if (mCurrentAccount == null) {
            LogUtils.wtf(LOG_TAG, "buildAccountList() with null current account.");
        }

        return items;
    }

    /**
     * Returns the sum of the unread counts of all accounts, skipping combined accounts.
     * @return the global unread count
     */
    public int getGlobalUnreadCount() {
        // Accounts with capability 524288 are skipped. Counts 3 and 5 plus such an account with 8
        // give 8, not 16.
        final Account[] accounts = getAllAccounts();
        int globalUnreadCount = 0;
        for (Account account : accounts) {
            if (!account.supportsCapability(524288)) {
                globalUnreadCount += getUnreadCount(account);
            }
        }
        return globalUnreadCount;
    }

    private Uri getCurrentAccountUri() {
        // Returning Uri.EMPTY instead of null lets buildAccountList compare uris without a null
        // check.
        if (mCurrentAccount == null) {
            return Uri.EMPTY;
        }
        return mCurrentAccount.uri;
    }

    /**
     * Sets the folder that is currently selected. It is possible for there to be no folder
     * selected.
     *
     * @param folder the new selected folder, possibly null
     */
    private void setSelectedFolder(Folder folder) {
        // A null folder clears both the selected uri and the unread-check folder, so no row stays
        // highlighted.
        if (folder == null) {
            mSelectedFolderUri = FolderUri.EMPTY;
            mCurrentFolderForUnreadCheck = null;
            LogUtils.e(LOG_TAG, "RIQFolderListFragment.setSelectedFolder(null) called!");
        } else {
            // Only update the folder if its identity has really changed. Otherwise,
            // we've got a folder whose count has changed, and a simple view update
            // should suffice.
            final boolean folderChanged = !RIQFolderItemView.areSameViews(folder, mCurrentFolderForUnreadCheck);

            // The item type is recalculated only when none is set yet (0) or when the folder is
            // the account's default inbox, giving 1 for inboxes and 3 otherwise, matching the
            // types recalculateListFolders assigns.
            if (mSelectedDrawerItemType == 0 || (mCurrentAccount != null && folder.folderUri.equals(mCurrentAccount.settings.defaultInbox))) {
                mSelectedDrawerItemType = folder.isInbox() ? 1 : 3;
                mSelectedFolderType = folder.type;
            }

            // Stored after the comparison above, so the next call compares against this folder.
            mCurrentFolderForUnreadCheck = folder;
            mSelectedFolderUri = folder.folderUri;

            if (mFolderAdapter != null && folderChanged) {
                // This will get the unread count right.
                mFolderAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the selected account, reloading the folder lists if the account has changed.
     */
    private void setSelectedAccount(Account selectedAccount) {
        // Kick the loader
        boolean restartLoader = false;
        // Loaders restart only for a non-null account with a different uri; the same account sent
        // again just replaces the reference.
        if (selectedAccount != null) {
            restartLoader = mCurrentAccount == null
                    || !mCurrentAccount.uri.equals(selectedAccount.uri);
        }
        // Assigned before the loaders restart because onCreateLoader reads mCurrentAccount to
        // build the uris.
        mCurrentAccount = selectedAccount;
        if (restartLoader) {
            // We have a new current account.
            updateFooterItems();
            // Clears the old account's folders at once; the rebuild sees an invalid cursor and
            // shows the wait item if the account is not ready.
            mFolderAdapter.setCursor(null);

            final LoaderManager manager = getLoaderManager();
            // Each loader is destroyed before it is restarted, so the new load runs with the new
            // account's uri.
            manager.destroyLoader(LOADER_ACCOUNT_FOLDER_LIST);
            manager.restartLoader(LOADER_ACCOUNT_FOLDER_LIST, Bundle.EMPTY,
                    this);

            manager.destroyLoader(LOADER_ACCOUNT_ALL_FOLDER_LIST);
            manager.restartLoader(LOADER_ACCOUNT_ALL_FOLDER_LIST, Bundle.EMPTY,
                    this);


            // The old selection belongs to the previous account, so it is cleared until the folder
            // observer selects a folder again.
            mSelectedFolderUri = FolderUri.EMPTY;
            mCurrentFolderForUnreadCheck = null;

        } else if(selectedAccount == null){
            // A null account leaves mCurrentAccount null and destroys both loaders without
            // starting new ones.
            LogUtils.e(LOG_TAG, "FLF.setSelectedAccount(null) called! Destroying existing loader.");
            final LoaderManager manager = getLoaderManager();
            manager.destroyLoader(LOADER_ACCOUNT_FOLDER_LIST);
            manager.destroyLoader(LOADER_ACCOUNT_ALL_FOLDER_LIST);
        }
    }

    /**
     * Update the footer items to be consistent with the current settings.
     * This is called on an account changed event.
     */
    private void updateFooterItems() {
        // Just rebuild the footer items for now.
        mFooterAdapter.update();
    }

    /**
     * Returns true when the folder matches any excluded type; for example a list holding 4 hides
     * every folder for which isType(4) is true.
     */
    private boolean isFolderTypeExcluded(Folder f) {
        if (mExcludedFolderTypes == null) {
            return false;
        }
        for (Integer type : mExcludedFolderTypes) {
            if (f.isType(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ListAdapter getListAdapter() {
        // Always throws; code in this class reads the adapter through getListView().getAdapter(),
        // which includes header and footer views.
        throw new UnsupportedOperationException("Use getListView().getAdapter() instead "
                + "which accounts for any header or footer views.");
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreateView.
     */
    private final static String SAVED_LIST_STATE = "flf-list-state";

    private final static String SAVED_SELECTED_FOLDER = "flf-selected-folder";
    private final static String SAVED_SELECTED_ITEM_TYPE = "flf-selected-item-type";
    private final static String SAVED_SELECTED_TYPE = "flf-selected-type";

    private final static String SAVED_INBOX_PRESENT = "flf-inbox-present";

    /**
     * Loader ids that onCreateLoader, onLoadFinished and onLoaderReset use to choose a uri and a
     * cursor slot.
     */
    private final static int LOADER_ACCOUNT_FOLDER_LIST = 0;
    private final static int LOADER_ACCOUNT_ALL_FOLDER_LIST = 1;

    /**
     * Empty hook; subclasses can add header views, which shift list positions.
     */
    protected void addListHeader(LayoutInflater inflater, ListView listView) {

    }

    /**
     * Shared contract that lets onActivityCreated pick either folder adapter while the loader
     * callbacks and onDestroyView treat them the same way.
     */
    private interface FolderListFragmentCursorAdapter extends ListAdapter {
        public void setCursor(ObjectCursor<Folder> newCursor);
        public void setAllFolderListCursor(ObjectCursor<Folder> newCursor);
        public void destroy();
        public void notifyDataSetChanged();
    }

    /**
     * A hierarchical folder list adapter. This mode is used when the root list
     * item is set.
     *
     */
    private class HierarchicalFolderListAdapter extends ArrayAdapter<Folder>
            implements FolderListFragmentCursorAdapter {

        /**
         * The parent folder is always the first item after every setCursor.
         */
        private final Folder mParent;
        private final FolderUri mParentUri;

        private final FolderItemView.DropHandler mDropHandler = mActivity;

        /**
         * Requires a non-null parent, because its folder uri is read here even though setCursor
         * checks mParent for null.
         */
        public HierarchicalFolderListAdapter(ObjectCursor<Folder> cursor, Folder parent) {
            super(mActivity.getActivityContext(), R.layout.riq_folder_item);
            mParent = parent;
            mParentUri = mParent.folderUri;
            setCursor(cursor);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep the parent row layout apart from the child layout, so a recycled
            // convertView always has the layout of its own type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            final Folder f = getItem(position);
            return f.folderUri.equals(mParentUri) ? 0 : 1;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RIQFolderItemView folderItemView;
            final Folder folder = getItem(position);
            final boolean holderFolder = folder.folderUri.equals(mParentUri);

            if (convertView != null) {
                folderItemView = (RIQFolderItemView) convertView;
            } else {
                final int layoutId = holderFolder ? R.layout.riq_folder_item
                        : R.layout.riq_child_folder_item;
                folderItemView = (RIQFolderItemView) LayoutInflater.from(
                        mActivity.getActivityContext()).inflate(layoutId, null);
            }

            folderItemView.bind(folder, mDropHandler);

            // The checked position is global: with 3 account rows and 1 header view, item 2
            // becomes 3 + 2 + 1 = 6.
            if (folder.folderUri.equals(mSelectedFolderUri)) {
                // Set this item as checked in the list.
                final ListView listView = getListView();
                listView.setItemChecked((mAccountsAdapter != null ? mAccountsAdapter.getCount()
                        : 0)
                        + position + listView.getHeaderViewsCount(), true);
                // The selected folder's unread count from the folder controller can be newer than
                // the cursor's, so the row shows that count instead.
                final boolean different = mCurrentFolderForUnreadCheck != null
                        && folder.unreadCount != mCurrentFolderForUnreadCheck.unreadCount;

                if (different)
                    folderItemView.overrideUnreadCount(mCurrentFolderForUnreadCheck.unreadCount);
            }

            final View colorBlock = folderItemView.findViewById(R.id.color_block);
            Folder.setFolderBlockColor(folder, colorBlock);
            Folder.setIcon(folder, (ImageView) folderItemView.findViewById(R.id.folder_icon));

            return folderItemView;
        }

        @Override
        public void setCursor(ObjectCursor<Folder> newCursor) {
            // Rebuilds from scratch: clear, parent first, then every cursor row in order; a null
            // or empty cursor leaves only the parent.
            clear();
            if (mParent != null) {
                add(mParent);
            }
            if (newCursor != null && newCursor.getCount() > 0) {
                newCursor.moveToFirst();
                do {
                    add(newCursor.getModel());
                } while (newCursor.moveToNext());
            }
        }

        @Override
        public void destroy() {
            // Nothing to be cleaned up.
        }

        @Override
        public void setAllFolderListCursor(ObjectCursor<Folder> newAllFolderListCursor) {

        }
    }

    private class FolderAdapter extends BaseAdapter
            implements FolderListFragmentCursorAdapter {

        /**
         * Rebuilds only while the folder cursor is valid; it is subscribed only in divided mode
         * and unsubscribed in destroy.
         */
        private final RecentFolderObserver mRecentFolderObserver = new RecentFolderObserver() {

            @Override
            public void onChanged() {
                if (!isCursorInvalid()) {
                    rebuildFolderList();
                }
            }
        };

        /**
         * Replaced wholesale by each rebuildFolderList rather than edited in place.
         */
        private List<RIQDrawerItem> mItemList = new ArrayList<>();
        private ObjectCursor<Folder> mCursor = null;
        private ObjectCursor<Folder> mAllFolderListCursor = null;
        private final boolean mIsDivided;

        public FolderAdapter(boolean isDividedFolder) {
            super();
            mIsDivided = isDividedFolder;
            final RecentFolderController controller = mActivity.getRecentFolderController();
            if (controller != null && isDividedFolder) {
                mRecentFolderObserver.initialize(controller);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Items come from mItemList; positions past its end give null from getItem.
            final RIQDrawerItem item = (RIQDrawerItem) getItem(position);

            final View view = item.getView(convertView, parent);

            final int type = item.mType;
            final boolean selectedItem = item.isHighlighted(mSelectedFolderUri, mSelectedDrawerItemType);

            // Only folder rows (type 0) set the list's checked state, using the same global
            // position arithmetic as the hierarchical adapter.
            if (type == 0) {
                // Let CHOICE_MODE_SINGLE handle the selected item.
                mListView.setItemChecked((mAccountsAdapter != null ? mAccountsAdapter.getCount() : 0)
                        + position + mListView.getHeaderViewsCount(), selectedItem);
                ((RIQFolderItemView) view).setTypeface(selectedItem);
            }

            // Only override the unread count for this particular folder.
            if (type == 0 && selectedItem && mCurrentFolderForUnreadCheck != null) {
                final boolean different = item.mFolder.unreadCount
                        != mCurrentFolderForUnreadCheck.unreadCount;
                if (different) {
                    ((RIQFolderItemView) view)
                            .overrideUnreadCount(mCurrentFolderForUnreadCheck.unreadCount);
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // getItemViewType returns each item's mType, so every mType must be smaller than this
            // count.
            return RIQDrawerItem.getViewTypes();
        }

        @Override
        public int getItemViewType(int position) {
            final RIQDrawerItem item = (RIQDrawerItem) getItem(position);
            return item.mType;
        }

        @Override
        public int getCount() {
            return mItemList.size();
        }

        @Override
        public boolean isEnabled(int pos) {
            // Positions past the list end give null, which is reported as disabled.
            final RIQDrawerItem item = (RIQDrawerItem) getItem(pos);
            return item != null && item.isItemEnabled();
        }

        private void rebuildFolderList() {
            // Saved before recalculateListFolders overwrites mInboxPresent in divided mode.
            final boolean oldInboxPresent = mInboxPresent;
            mItemList = recalculateListFolders();
            if (mAccountController != null) {
                // mInboxPresent is set by recalculateListFolders()
                if (mInboxPresent && !oldInboxPresent) {
                    mAccountController.switchToDefaultInboxOrChangeAccount(mCurrentAccount);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Recalculates which items are in which dropdown lists.
         */
        private List<RIQDrawerItem> recalculateListFolders() {
            final List<RIQDrawerItem> allitems = new ArrayList<>();

            // An invalid cursor yields an empty list, or a single wait item when the account is
            // not ready yet; this path needs a non-null mCurrentAccount.
            if (isCursorInvalid()) {
                if (!mCurrentAccount.isAccountReady()) {
                    allitems.add(RIQDrawerItem.ofWaitView(mActivity));
                }
                return allitems;
            }
            // Flat mode lists every non-excluded folder with type 3 and no heading, and it does
            // not update mInboxPresent.
            if (!mIsDivided) {
                do {
                    final Folder f = mCursor.getModel();
                    if (isFolderTypeExcluded(f)) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so the
                        // loop still moves on past the excluded row.
                        continue;
                    }
                    allitems.add(RIQDrawerItem.ofFolder(mActivity, f, 3));
                } while (mCursor.moveToNext());
            } else {
                final List<RIQDrawerItem> folders = new ArrayList<>();
                final List<RIQDrawerItem> inboxes = new ArrayList<>();

                // The loop starts at the first row because isCursorInvalid has just moved the
                // cursor there.
                do {
                    final Folder f = mCursor.getModel();
                    if (isFolderTypeExcluded(f)) {
                        continue;
                    }

                    if (f != null) {
                        if (f.isInbox()) {
                            inboxes.add(RIQDrawerItem.ofFolder(mActivity, f, 1));
                        } else {
                            folders.add(RIQDrawerItem.ofFolder(mActivity, f, 3));
                        }
                    }
                } while (mCursor.moveToNext());

                /*
                 * Check whether the selected folder is still in the full folder list.
                 */
                if(mAllFolderListCursor != null) {
                    final String uristring = mSelectedFolderUri.toString();
                    LogUtils.d(LOG_TAG, "Checking if all folder list contains %s", uristring);

                    boolean selectedFolderInCursor = false;
                    if(mAllFolderListCursor.moveToFirst()){
                        LogUtils.d(LOG_TAG, "Cursor for %s seems reasonably valid", uristring);
                        do {
                            final Folder f = mAllFolderListCursor.getModel();
                            // Once a match is found the flag stays true and the loop stops early.
                            selectedFolderInCursor |= !isFolderTypeExcluded(f) & f != null &&
                                    f.folderUri.equals(mSelectedFolderUri);
                            if(selectedFolderInCursor){
                                // We don't need to check any further.
                                LogUtils.d(LOG_TAG, "Found %s !", uristring);
                                break;
                            }
                        } while (mAllFolderListCursor.moveToNext());
                    }
                    if(!selectedFolderInCursor && !Folder.isType(4096, mSelectedFolderType)){
                        //Spot check the current bits to see if the folder vanished while we were
                        // away.
                        if(mSelectedFolderUri != FolderUri.EMPTY && mCurrentAccount != null &&
                                mAccountController != null && mAccountController.isDrawerPullEnabled()){
                            LogUtils.d(LOG_TAG, "Current folder (%1$s) has disappeared for %2$s", uristring,
                                    mCurrentAccount.getEmailAddress());
                            changeAccount(mCurrentAccount);
                        }
                    }
                }

                // Inboxes come before other folders under one heading; 2 inboxes and 5 folders
                // give the heading plus 7 rows, 8 items in all.
                mInboxPresent = inboxes.size() > 0;
                inboxes.addAll(folders);
                addFolderDivision(allitems, inboxes, R.string.all_folders_heading);
            }
            return allitems;
        }

        /**
         * An empty folder list adds nothing, not even its heading; a heading of -1 adds a blank
         * header instead of a titled one.
         */
        private void addFolderDivision(List<RIQDrawerItem> fullList, List<RIQDrawerItem> folderList, int heading) {
            if (folderList.size() > 0) {
                if (heading != -1) {
                    fullList.add(RIQDrawerItem.ofHeader(mActivity, heading));
                } else {
                    fullList.add(RIQDrawerItem.ofBlankHeader(mActivity));
                }
                fullList.addAll(folderList);
            }
        }

        /**
         * Besides checking, it moves a valid cursor to its first row, which the do-while loops in
         * recalculateListFolders depend on.
         */
        private boolean isCursorInvalid() {
            if (mCursor == null || mCursor.isClosed() || mCursor.getCount() <= 0
                    || !mCursor.moveToFirst()) {
                return true;
            }
            return false;
        }

        @Override
        public void setCursor(ObjectCursor<Folder> newCursor) {
            // Account rows are rebuilt too, then the folder rows from the new cursor; a null
            // cursor yields the wait view or an empty list.
            mCursor = newCursor;
            // Rebuild since the account names may have changed.
            rebuildAccountList();
            rebuildFolderList();
        }

        @Override
        public void setAllFolderListCursor(ObjectCursor<Folder> newAllFolderListCursor) {
            // The full folder list is used only by the missing-folder check in divided mode, but
            // the rebuild runs in every mode.
            mAllFolderListCursor = newAllFolderListCursor;
            // Rebuild since the account names may have changed.
            rebuildAccountList();
            rebuildFolderList();
        }

        @Override
        public Object getItem(int pos) {
            if (pos >= mItemList.size()) {
                return null;
            } else {
                return mItemList.get(pos);
            }
        }

        @Override
        public long getItemId(int pos) {
            return getItem(pos).hashCode();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row, so header and wait rows
            // can be disabled.
            return false;
        }

        @Override
        public final void destroy() {
            // Called from onDestroyView through the shared adapter interface.
            mRecentFolderObserver.unregisterAndDestroy();
        }
    }

    /**
     * Adapter for the account entries of the drawer.
     */
    protected class AccountsAdapter extends BaseAdapter {

        public AccountsAdapter() {
            super();
        }

        private List<RIQDrawerItem> mAccounts = new ArrayList<>();

        /**
         * Keeps the given list itself and redraws; buildAccountList passes a fresh list each time.
         */
        public void setAccounts(List<RIQDrawerItem> accounts) {
            mAccounts = accounts;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mAccounts.size();
        }

        @Override
        public Object getItem(int pos) {
            if (pos >= mAccounts.size()) {
                return null;
            } else {
                return mAccounts.get(pos);
            }
        }

        @Override
        public long getItemId(int pos) {
            return getItem(pos).hashCode();
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            // Each drawer item builds or reuses its own view.
            RIQDrawerItem item = (RIQDrawerItem) getItem(pos);
            return item.getView(convertView, parent);
        }
    }

    /**
     * update runs in the constructor, when mCurrentAccount may still be null; setSelectedAccount
     * refreshes it through updateFooterItems on each new account.
     */
    private class FooterAdapter extends BaseAdapter {
        private final List<FooterItem> mFooterItems = Lists.newArrayList();

        private FooterAdapter() {
            super();
            update();
        }

        @Override
        public int getCount() {
            return mFooterItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return mFooterItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Positions serve as ids because the footer list is rebuilt from scratch on every
            // update.
            return pos;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            final ViewGroup itemLayout;

            if (convertView != null) {
                itemLayout = (ViewGroup) convertView;
            } else {
                    // Inflated with the parent for layout parameters but not attached, as the
                    // adapter contract requires.
                    itemLayout = (ViewGroup) getActivity().getLayoutInflater().inflate(
                            R.layout.drawer_footer_item, parent, false);
            }

            final FooterItem footerItem = (FooterItem) getItem(pos);

            // The border and margin flags set in update decide which edge decorations this row
            // shows.
            itemLayout.findViewById(R.id.top_border)
                    .setVisibility(footerItem.shouldShowTopBorder() ? View.VISIBLE : View.GONE);
            itemLayout.findViewById(R.id.bottom_margin)
                    .setVisibility(
                            footerItem.shouldIncludeBottomMargin() ? View.VISIBLE : View.GONE);
            ((TextView) itemLayout.findViewById(R.id.drawer_footer_text)).setText(footerItem.getTextResourceID());
            ((ImageView) itemLayout.findViewById(R.id.drawer_footer_image)).setImageResource(footerItem.getImageResourceID());

            return itemLayout;
        }

        private void update() {
            // In folder-selection mode the footer keeps whatever items it has, which stay empty
            // since update is the only code that adds items.
            if (mIsFolderSelectionActivity) {
                return;
            }
            mFooterItems.clear();

            // The help item is added only when the current account has a help intent uri.
            if (mCurrentAccount != null && !Utils.isEmpty(mCurrentAccount.helpIntentUri)) {
                mFooterItems.add(new HelpItem());
            }

            // With a single item the same entry gets both the top border and the bottom margin.
            if (!mFooterItems.isEmpty()) {
                // Adjust the edges for the first and last items.
                mFooterItems.get(0).setShowTopBorder(true);
                mFooterItems.get(mFooterItems.size() - 1).setIncludeBottomMargin(true);
            }
            notifyDataSetChanged();
        }
    }

    private class HelpItem extends FooterItem {

        protected HelpItem() {
            super(R.drawable.ic_drawer_help, R.string.help_and_feedback);
        }

        /**
         * Logs the menu event with the view-mode label, then asks the activity to show help for
         * the current account with the value 2.
         */
        @Override
        void doFooterAction() {
            Analytics.getInstance().sendMenuItemEvent("menu_item", getEventLabel(), 0);
            mActivity.showHelp(mCurrentAccount, 2);
        }
    }

    private abstract class FooterItem implements View.OnClickListener {

        private final int mImageResourceID;
        private final int mTextResourceID;

        private boolean mShowTopBorder;
        private boolean mIncludeBottomMargin;

        private FooterItem(int imageID, int textID) {
            mImageResourceID = imageID;
            mTextResourceID  = textID;
        }

        private int getImageResourceID() {
            return mImageResourceID;
        }

        private int getTextResourceID() {
            return mTextResourceID;
        }

        /**
         * The view argument is ignored; viewFolderOrChangeAccount passes null. doFooterAction runs
         * only when the drawer is not enabled, and otherwise the drawer just closes.
         */
        @Override
        public final void onClick(View v) {
            final DrawerController dc = mActivity.getDrawerController();
            if (dc.isDrawerEnabled()) {
                // Normally, clicking on the footer items should only close the drawer.
                // The specific subclass's doFooterAction() method will handle the requested action.
                mAccountController.closeDrawer(false, null, null);
            } else {
                doFooterAction();
            }
        }

        abstract void doFooterAction();

        public boolean shouldShowTopBorder() {
            return mShowTopBorder;
        }

        public void setShowTopBorder(boolean show) {
            mShowTopBorder = show;
        }

        public boolean shouldIncludeBottomMargin() {
            return mIncludeBottomMargin;
        }

        public void setIncludeBottomMargin(boolean margin) {
            mIncludeBottomMargin = margin;
        }

        /**
         * Label is the fixed prefix plus the activity's current view mode string.
         */
        String getEventLabel() {
            return "drawer_footer/" + mActivity.getViewMode().getModeString();
        }
    }
}
