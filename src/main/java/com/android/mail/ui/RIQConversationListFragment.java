/*
 * Shows an account's conversations in a RecyclerView whose cursor comes from the activity's list
 * handler, and adds pull-to-refresh, paging on scroll, swipe actions, a multi-select footer menu,
 * and send-later and snooze flows. Setup must run in lifecycle order: onCreate reads arguments and
 * resource timings, onCreateView builds the views, and onActivityCreated wires the adapter, touch
 * helper, observers and view models to the MainActivity. Cursor changes arrive through
 * ConversationCursorObserver, which swaps the cursor and picks the loading, empty or list view.
 * Changes to the shared selection set switch the screen between the search/select app bar and the
 * footer action menu.
 */
package com.android.mail.ui;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.emailcommon.provider.EmailContent;
import com.android.mail.ConversationListContext;
import com.android.mail.SendLaterDataProvider;
import com.android.mail.analytics.Analytics;
import com.android.mail.analytics.AnalyticsTimer;
import com.android.mail.browse.ConversationCursor;
import com.android.mail.browse.ConversationItemView;
import com.android.mail.browse.RIQConfirmDialogFragment;
import com.android.mail.browse.RSVPDialogFragment;
import com.android.mail.browse.ToggleableItem;
import com.android.mail.browse.UndoCallback;
import com.android.mail.compose.ComposeSendLaterViewModel;
import com.android.mail.compose.RIQComposeActivity;
import com.android.mail.preferences.MailPrefs;
import com.android.mail.providers.Account;
import com.android.mail.providers.AccountObserver;
import com.android.mail.providers.AccountTypeUtil;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.providers.FolderList;
import com.android.mail.providers.FolderObserver;
import com.android.mail.providers.MailAppProvider;
import com.android.mail.providers.Settings;
import com.android.mail.providers.UIProvider;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.calvovik.android.R;
import com.calvovik.android.bottomsheet.BottomSheetDialogFragmentPicker;
import com.calvovik.android.bottomsheet.BottomSheetItem;
import com.calvovik.android.bottomsheet.RIQFooterMenuController;
import com.calvovik.android.bottomsheet.SimpleBottomSheetListener;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.tutorial.TutorialManager;
import com.calvovik.android.tutorial.TutorialManagerHost;
import com.calvovik.android.ui.DividerItemDecoration;
import com.calvovik.android.ui.RIQFooterToolbar;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.android.ui.WorkaroundLinearLayoutManager;
import com.calvovik.android.utils.DataSourceManager;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.ActionSendLaterDTO;
import com.calvovik.dto.client.ActionSnoozeDTO;
import com.calvovik.dto.client.DelayedActionIdentifierDTO;
import com.calvovik.tracking.AiltnTrackingUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The implemented interfaces are the callbacks this fragment registers itself for: click and
 * long-click handlers, the refresh and app bar offset listeners, the send-later loader, adapter
 * and swipe callbacks, send-later cancellation, snooze updates, and the footer and bottom-sheet
 * menus.
 */
public final class RIQConversationListFragment extends Fragment
        implements ViewMode.ModeChangeListener, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener,
        LoaderManager.LoaderCallbacks<Map<String, ActionSendLaterDTO>>,
        ConversationListRecyclerAdapter.OnItemListener,
        ConversationItemTouchHelperCallback.ItemSwipeListener,
        SendLaterDataProvider.OnCancelledListener,
        AppBarLayout.OnOffsetChangedListener, View.OnLongClickListener,
        SnoozeSelectionDialog.SnoozeUpdateListener,
        RIQFooterMenuController.Listener,
        SimpleBottomSheetListener {

    /**
     * Implemented by the host context; onAttach throws if the context does not implement it, so
     * every attached instance has one.
     */
    public interface Listener {
        /**
         * Callback to trigger when search button is pressed. See
         * {@link View.OnClickListener#onClick(View)} for more info.
         */
        void onSearchPressed();

        /**
         * Callback to trigger when select button is pressed. See
         * {@link View.OnClickListener#onClick(View)} for more info.
         *
         * @param view the {@link View} selected
         */
        void onSelectPressed(View view);

        /**
         * Callback to trigger when more emails should be loaded to list. See
         * {@link androidx.recyclerview.widget.RecyclerView.OnScrollListener} for more info.
         *
         * @param folder the folder the user selected
         */
        void onEmailLoadMore(Folder folder);
    }

    /**
     * Set once in onAttach and never replaced. The scroll listener still checks it for null before
     * paging or moving the FAB.
     */
    Listener mListener;

    private static final String LOG_TAG = LogTag.getLogTag();

    /**
     * Static, so one value is shared by every instance; each onCreate overwrites it from a
     * resource. It is the delay between reruns of the timestamp refresh runnable.
     */
    private static int TIMESTAMP_UPDATE_INTERVAL = 0;

    /** Time to delay before showing the loading indicator when clicking on a folder. */
    private static int LOADING_DELAY_MS;
    /** The minimum time to show the loading indicator once it has been made visible. */
    private static int MINIMUM_LOADING_DURATION;

    /** Duration of the selection mode animation. */
    private static long sSelectionModeAnimationDuration = -1;

    /**
     * The activity's own selection set, assigned in onActivityCreated; the adapter is built with
     * the same object, so selection state is shared between them.
     */
    private ConversationSelectionSet mSelectedSet;

    /**
     * Static and set from Utils.useTabletUI in onActivityCreated; setChoiceNone and
     * revertChoiceMode return at once when it is false.
     */
    private static boolean mTabletDevice;
    /**
     * Swipe directions used while nothing is selected. Selection clears it to 0 and an empty
     * selection restores both directions; setSwipeAction passes it to the touch helper.
     */
    private int mSwipeEnabledFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;

    private ConversationUpdater mUpdater;

    private FolderObserver mFolderObserver;

    private AppBarLayout mAppbarLayout;

    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    private ConversationListRecyclerAdapter mRecyclerAdapter;

    /**
     * Hash of the conversation cursor that we last saw. If the cursor changes (common after orientation change),
     * we need to make sure to swap cursors before doing anything related to positioning.
     */
    private int mConversationCursorHash;

    /**
     * Last size of the conversation cursor. Watch for changes to cause appropriate scrolling
     * behavior.
     */
    private int mConversationCursorLastCount;

    /**
     * Every delayed runnable in this class (loading view, hide loading, timestamp refresh) goes
     * through this handler, so removeCallbacks on it cancels them.
     */
    private final Handler mHandler = new Handler();

    /**
     * True while the first ready cursor is awaited. updateAnalyticsData logs the cold-start timing
     * once and then clears it; showList and onResume set it again.
     */
    private boolean mInitialCursorLoading;

    /** Listens to changes to the current set of selected conversations. */
    private final ConversationSetObserver mConversationSetObserver = new ConversationSetObserver() {

        @Override
        public void onSetEmpty() {
            // Leaving selection mode re-enables pull-to-refresh, brings back the app bar and
            // bottom navigation, and restores both swipe directions. setSwipeAction then
            // recomputes the directions, because onSetPopulated forced them to 0.
            mSwipeRefreshWidget.setEnabled(true);
            showSearchSelectAppBar(true);
            mRIQFooterMenuController.setVisibility(View.GONE);
            mActivity.showBottomNavigation();
            mSwipeEnabledFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            setSwipeAction();
        }

        @Override
        public void onSetPopulated(final ConversationSelectionSet set) {
            // During multi-select, refresh and row swipes are turned off so a gesture cannot act
            // on one row while several are selected. The touch helper is set to 0 directly,
            // without going through setSwipeAction.
            mSwipeRefreshWidget.setEnabled(false);
            showSearchSelectAppBar(false);
            mSwipeEnabledFlags = 0;
            mTouchHelperCallback.setDefaultSwipeDirs(0);
        }

        @Override
        public void onSetChanged(ConversationSelectionSet set) {
            // The footer is rebuilt on every selection change because its read/unread item depends
            // on the first selected conversation.
            showDefaultEmailActions();
        }
    };

    /**
     * Registered with the conversation updater in onActivityCreated and unregistered and nulled in
     * onDestroyView.
     */
    private DataSetObserver mConversationCursorObserver;

    private Account mAccount;

    private Folder mFolder;

    private ConversationListCallbacks mCallbacks;
    private ErrorListener mErrorListener;

    private MainActivity mActivity;

    /**
     * Swipe behaviour depends on the account's settings and capabilities, so an account change
     * recomputes it straight away.
     */
    private final AccountObserver mAccountObserver = new AccountObserver() {
        @Override
        public void onChanged(Account newAccount) {
            mAccount = newAccount;
            setSwipeAction();
        }
    };

    private ConversationListEmptyView mEmptyView;
    private View mLoadingView;
    private View mSelectButton;
    private TextView mSelectTextView;
    private View mParentView;
    private FloatingActionButton mFloatingActionButton;
    private View mWarningBanner;

    private View mSearchHeaderView;
    private TextView mSearchResultCountTextView;

    /**
     * Holds at most the last dialog created. Each observer calls dismissProgress before
     * showProgress, so an older dialog is closed before the reference is replaced.
     */
    private ProgressDialog mProgress;

    private ConversationListContext mViewContext;

    private MailSwipeRefreshLayout mSwipeRefreshWidget;

    /**
     * True while a page request or folder sync is in progress; both paging triggers check it so no
     * second request starts. checkSyncStatus clears it once the folder stops syncing.
     */
    private boolean mLoadingMore;
    /**
     * Wall-clock milliseconds of the last onLoadMore. onItemBind will not page again until 60 000
     * ms (1000 * 60) have passed since then.
     */
    private long mLastLoadMoreRequest;
    private ConversationItemTouchHelperCallback mTouchHelperCallback;
    /**
     * Total thread count read from the cursor extras key "cursor_total_threads". While it is -1
     * before the first cursor, the scroll check "loaded count < total" cannot pass.
     */
    private int mFolderThreadCount = -1;
    /**
     * Previous first visible adapter position, compared on each scroll to tell the scroll
     * direction for the FAB.
     */
    private int mLastFirstVisibleItem = 0;
    private RIQFooterMenuController mRIQFooterMenuController;

    private ComposeSendLaterViewModel mComposeSendLaterViewModel;
    /**
     * The send-later row that was swiped. If cancelling the scheduled send fails, this row is
     * rebound so the swipe visual is undone, and the field is cleared.
     */
    private ConversationListRecyclerAdapter.ConversationItemViewHolder mSwipedViewHolder;
    private SnoozeSelectionViewModel mSnoozeSelectionViewModel;
    /**
     * The row swiped for snooze. It is rebound when the snooze dialog broadcasts a cancel, and
     * rebound and cleared when an unsnooze fails.
     */
    private RecyclerView.ViewHolder mSnoozeViewHolder;

    /**
     * Created in onCreate and reposts itself. onStart schedules it and onStop removes it, so it
     * only runs while the fragment is started.
     */
    private Runnable mUpdateTimestampsRunnable = null;

    /**
     * Last requested app bar state. onResume reapplies it, and onOffsetChanged hides the bar only
     * when this is false.
     */
    private boolean mShowAppBarLayout = true;

    private TutorialManagerHost mTutorialManagerHost;

    /**
     * Receives the list of snoozed emails.
     */
    private final Observer<ConsumableResource<List<ActionSnoozeDTO>>> mSnoozedEmailsResourceObserver = new Observer<ConsumableResource<List<ActionSnoozeDTO>>>() {

        @Override
        public void onChanged(@Nullable ConsumableResource<List<ActionSnoozeDTO>> listConsumableResource) {
            // Null or already consumed resources are ignored, so a value delivered a second time
            // (for example to an observer attached again) does not repeat the map update or
            // snackbar.
            if (listConsumableResource == null || listConsumableResource.isConsumed()) {
                return;
            }

            // Status 1 is success and 2 a network error, as the inline comments mark. Every other
            // listed status is just consumed with no UI.
            switch (listConsumableResource.mStatus) {
                case 1: // success
                    boolean isExchangeOrOffice365Account = AccountTypeUtil.getInstance(getContext()).isExchangeOrOffice365Account(mAccount);
                    List<ActionSnoozeDTO> snoozedEmails = listConsumableResource.getValueAndConsume();
                    // A null list is treated as empty, so the map is built with no entries and
                    // still goes through onSnoozedEmailListUpdated, which refreshes the folders.
                    Map<String, Long> emailIdToTimeMap = SnoozeSelectionDialog.getSnoozedEmailIdToSnoozeTimeMap((snoozedEmails == null ? Collections.emptyList() : snoozedEmails), isExchangeOrOffice365Account);
                    onSnoozedEmailListUpdated(emailIdToTimeMap);
                    break;
                case 2: // network error
                    SnackbarUtil.makeAndShowSimpleSnackbar(getContext(), mParentView
                            , getString(R.string.no_internet_connection_warning_msg), R.color.coral_minus1, -1);

                    //Failed to get snoozed email, consume this event to clean up observer.
                    listConsumableResource.getValueAndConsume();
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // Consuming the value marks it handled, so later deliveries of the same
                    // resource are dropped by the isConsumed check above.
                    listConsumableResource.getValueAndConsume();
                    break;
            }
        }
    };

    /**
     * Snooze email was canceled.
     */
    private final Observer<ConsumableResource<SnoozeSelectionViewModel.CancelSnoozeResultDTO>> mCancelSnoozeResultObserver = new Observer<ConsumableResource<SnoozeSelectionViewModel.CancelSnoozeResultDTO>>() {

        @Override
        public void onChanged(@Nullable ConsumableResource<SnoozeSelectionViewModel.CancelSnoozeResultDTO> cancelSnoozeResultDTOConsumableResource) {
            if (cancelSnoozeResultDTOConsumableResource == null || cancelSnoozeResultDTOConsumableResource.isConsumed()) {
                return;
            }

            switch (cancelSnoozeResultDTOConsumableResource.mStatus) {
                case 1: // success
                    dismissProgress();

                    SnoozeSelectionViewModel.CancelSnoozeResultDTO cancelSnoozeResultDTO = cancelSnoozeResultDTOConsumableResource.getValueAndConsume();

                    // On success the conversations are moved out of mFolder and back into the
                    // result's mMoveToInbox folder, then the snooze-time map is refreshed. The
                    // selection used is the one current when the result arrives.
                    onSnoozeCancelled(mFolder, cancelSnoozeResultDTO.mMoveToInbox, mSelectedSet.values());
                    onSnoozedEmailListUpdated(cancelSnoozeResultDTO.mIdToSnoozeTimeHashMap);

                    break;
                case 0: // in progress
                    dismissProgress();

                    // The progress text is pluralised by selection size; with 3 selected, quantity
                    // 3 is used both to pick the form and as the format argument.
                    int size = mSelectedSet.values().size();
                    String progress = getResources().getQuantityString(R.plurals.numberOfEmailsToCancelSnooze, size, size);
                    showProgress(progress);

                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    // error stays null unless the status is 2, so for the other failures
                    // onSnoozeCancelledError shows only its base message.
                    String error = null;
                    dismissProgress();

                    if (cancelSnoozeResultDTOConsumableResource.mStatus == 2) {
                        error = getString(R.string.no_internet_connection_warning_msg);
                    }

                    cancelSnoozeResultDTOConsumableResource.getValueAndConsume();

                    // Rebinding the swiped row returns it to its normal look after a failed
                    // unsnooze. The holder is then cleared so a later failure does not rebind a
                    // stale position.
                    if (mSnoozeViewHolder != null) {
                        mRecyclerAdapter.notifyItemChanged(mSnoozeViewHolder.getLayoutPosition());
                        mSnoozeViewHolder = null;
                    }

                    onSnoozeCancelledError(error);
                    break;
            }
        }
    };

    /**
     * Cancel scheduled send email was triggered and completed.
     */
    private final Observer<ConsumableResource<String>> mCancelSendLaterResultObserver = new Observer<ConsumableResource<String>>() {

        @Override
        public void onChanged(@Nullable ConsumableResource<String> cancelSendLaterConsumableResource) {
            if (cancelSendLaterConsumableResource == null || cancelSendLaterConsumableResource.isConsumed()) {
                return;
            }

            switch (cancelSendLaterConsumableResource.mStatus) {
                case 1: // success
                    dismissProgress();
                    // On success the value is the send-later URI. It is removed from the
                    // SendLaterDataProvider, the folder's list is reloaded, and the selection is
                    // cleared.
                    String sendLaterUri = cancelSendLaterConsumableResource.getValueAndConsume();
                    SendLaterDataProvider.getInstance().removeSendLaterEmail(sendLaterUri);
                    mActivity.updateConversationList(mFolder);
                    mSelectedSet.clear();
                    break;
                case 0: // in progress
                    dismissProgress();
                    String progress = getString(R.string.send_later_delete_progress);
                    showProgress(progress);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    String error = null;
                    dismissProgress();

                    if (cancelSendLaterConsumableResource.mStatus == 2) {
                        error = getString(R.string.no_internet_connection_warning_msg);
                    }

                    cancelSendLaterConsumableResource.getValueAndConsume();

                    // Rebinds the row whose swipe started the failed cancellation, so it slides
                    // back in place.
                    if (mSwipedViewHolder != null) {
                        mRecyclerAdapter.notifyItemChanged(mSwipedViewHolder.getLayoutPosition());
                        mSwipedViewHolder = null;
                    }

                    // With a network error the toast reads "<delete error>. <no internet
                    // message>"; otherwise only the delete error text is shown.
                    if (error != null) {
                        error = getString(R.string.error_deleting_send_later) + ". " + error;
                    } else {
                        error = getString(R.string.error_deleting_send_later);
                    }

                    Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };

    /**
     * Cancel scheduled send emails was triggered and completed.
     */
    private final Observer<ConsumableResource<List<String>>> mBatchCancelSendLaterObserver = new Observer<ConsumableResource<List<String>>>() {

        @Override
        public void onChanged(@Nullable ConsumableResource<List<String>> listConsumableResource) {
            if (listConsumableResource == null || listConsumableResource.isConsumed()) {
                return;
            }

            switch (listConsumableResource.mStatus) {
                case 1: // success
                    dismissProgress();
                    // On success the value lists the cancelled URIs;
                    // onBatchMessagesCancelled(true, ...) removes each one and reloads the list.
                    List<String> sendLaterUris = listConsumableResource.getValueAndConsume();
                    onBatchMessagesCancelled(true, sendLaterUris);
                    break;
                case 0: // in progress
                    dismissProgress();
                    String progress = getString(R.string.send_later_delete_progress);
                    showProgress(progress);
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    String error = null;
                    dismissProgress();

                    if (listConsumableResource.mStatus == 2) {
                        error = getString(R.string.no_internet_connection_warning_msg);
                    }

                    // On failure the value is the list of URIs that could not be cancelled, and
                    // its size picks the plural form of the error text. For example, 2 failures
                    // selects the plural form for quantity 2.
                    List<String> sendLaterUriFailedList = listConsumableResource.getValueAndConsume();

                    String message = getResources().getQuantityString(R.plurals.error_deleting_batch_send_later, sendLaterUriFailedList.size());

                    if (error != null) {
                        message = message + ". " + error;
                    }

                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    };

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Scroll handling is skipped while a selection is active and in view mode 3; the same
            // mode check appears in onItemBind, onItemLongClick and showSearchSelectAppBar.
            if (mListener != null && !mSelectedSet.isInSelectionMode() && mActivity.getViewMode().getMode() != 3) {

                int currentFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                // A larger first visible position means the list moved down, so the FAB hides; a
                // smaller one shows it. An unchanged position leaves the FAB as it is.
                if ((currentFirstVisibleItem - mLastFirstVisibleItem) > 0) {
                    mFloatingActionButton.hide();
                } else if ((currentFirstVisibleItem - mLastFirstVisibleItem) < 0) {
                    mFloatingActionButton.show();
                }

                mLastFirstVisibleItem = currentFirstVisibleItem;

                //load more should pick up as part of the scrolling.
                if (!mLoadingMore && mFolder != null && mFolder.loadMoreUri != null && dy > 0
                        && mConversationCursorLastCount < mFolderThreadCount
                        && mConversationCursorLastCount < 1500) {
                    // Paging needs all of these: no load already running, a folder with
                    // loadMoreUri, a downward scroll, fewer rows loaded than the folder's total,
                    // and fewer than 1500 loaded. It then fires within 5 items of the end; with
                    // 120 items and last visible position 116, 120 - 116 = 4 < 5 triggers
                    // onLoadMore.
                    int lastVisiblePosition = mLayoutManager.findLastVisibleItemPosition();
                    if (mRecyclerAdapter.getItemCount() - lastVisiblePosition < 5) {
                        mLoadingMore = true;
                        onLoadMore();
                    }
                }
            }
        }
    };

    private BroadcastReceiver mSnoozeReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onResume for the snooze dialog's cancel intent. It rebinds the swiped
            // row so the row reappears once the dialog is dismissed without snoozing.
            if (mRecyclerAdapter != null && mSnoozeViewHolder != null) {
                mRecyclerAdapter.notifyItemChanged(mSnoozeViewHolder.getLayoutPosition());
            }
        }
    };

    /**
     * Runnable to show the "loading" view to replace list contents, if the cursor fails to load
     * after a delay.
     */
    private final Runnable mLoadingViewRunnable = new SupportFragmentRunnable("LoadingRunnable", this) {
        @Override
        public void go() {
            // Runs LOADING_DELAY_MS after onFolderUpdated and shows the loading view only if the
            // cursor is still not ready. It then blocks hiding for MINIMUM_LOADING_DURATION by
            // rescheduling mHideLoadingRunnable.
            if (!isCursorReadyToShow()) {
                mCanTakeDownLoadingView = false;
                showLoadingView();
                // Wait to see the loading view for at least this duration
                mHandler.removeCallbacks(mHideLoadingRunnable);
                mHandler.postDelayed(mHideLoadingRunnable, MINIMUM_LOADING_DURATION);
            }
            mLoadingViewPending = false;
        }
    };

    /** Can we take down the "loading" view? */
    private boolean mCanTakeDownLoadingView;

    /**
     * Runnable to hide the "loading" view from the screen. To avoid UI jank, we want to show the
     * loading screen for at least a minimum amount of time. So when the loading screen
     * is actually shown, this runnable will be run after the minimum amount of time has elapsed. If
     * it is also true that data has been loaded (see {@link #mCanTakeDownLoadingView}), the
     * loading screen is taken down immediately. On the other hand if data has not yet been loaded
     * by the time of running this runnable, the loading screen is taken down the first moment that
     * data is loaded.
     */
    private final Runnable mHideLoadingRunnable = new SupportFragmentRunnable ("CancelLoading", this) {
        @Override
        public void go() {
            // If the cursor is still not ready here, the flag lets the next
            // onConversationListStatusUpdated hide the loading view the moment data arrives.
            mCanTakeDownLoadingView = true;
            if (isCursorReadyToShow()) {
                hideLoadingViewAndShowContents();
            }
        }
    };

    /**
     * Runnable to show the footer loading view in list
     */
    private final Runnable mShowLoadingFooter = new SupportFragmentRunnable("ShowLoadingFooter", this) {
        @Override
        public void go() {
            // Posted through RecyclerView.post from onLoadMore, so the footer change runs on a
            // later main-loop pass rather than inside the scroll or bind callback that triggered
            // paging.
            mRecyclerAdapter.setFooterVisibility(true);
        }
    };

    /**
     * True while the loading view is scheduled to be shown.
     */
    private boolean mLoadingViewPending;

    /**
     * Ensures the saved scroll position is applied at most once per fragment instance, even though
     * both onResume and onCursorUpdated call restoreLastScrolledPosition.
     */
    private boolean mScrollPositionRestored = false;

    private void dismissProgress() {
        // The reference is cleared only when the dialog was showing; a dialog that is no longer
        // showing keeps its reference until showProgress replaces it.
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    private void showProgress(String message) {
        // Always builds a new non-cancelable, indeterminate dialog and does not close any earlier
        // one, so callers call dismissProgress first.
        mProgress = new ProgressDialog(getContext());
        mProgress.setInverseBackgroundForced(true);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.setMessage(message);
        mProgress.show();
    }

    /**
     * Shows the list of conversations.
     */
    private void showListView() {
        mRecyclerView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);
    }

    /**
     * Shows the empty view and hides the conversation list.
     */
    private void showEmptyView() {
        // The empty view is configured for the current folder and search query before it becomes
        // visible, and the select button is styled disabled since there is nothing to select.
        mEmptyView.setupEmptyView(mFolder, mViewContext.searchQuery);
        mRecyclerView.setVisibility(View.INVISIBLE);
        mEmptyView.setVisibility(View.VISIBLE);
        mLoadingView.setVisibility(View.INVISIBLE);
        enableSelectMode(false);
    }

    /**
     * Shows the loading view and hides the conversation list (right away).
     */
    private void showLoadingView() {
        mRecyclerView.setVisibility(View.INVISIBLE);
        mEmptyView.setVisibility(View.INVISIBLE);
        mLoadingView.setVisibility(View.VISIBLE);
        // The select button is styled disabled while loading; onCursorUpdated re-enables it when
        // the new cursor has rows.
        enableSelectMode(false);
    }

    @Override
    public void onItemBind(int position) {
        // Second paging path for lists too short to scroll: it fires when the last item is bound,
        // the item count is exactly one more than the attached child views, and 60 s have passed
        // since the last request. Skipped in view mode 3.
        if (mActivity.getViewMode().getMode() == 3) {
            return;
        }

        if (!mLoadingMore && mFolder != null && mFolder.loadMoreUri != null) {
            if (position == mRecyclerAdapter.getItemCount() - 1) {
                if ((mRecyclerAdapter.getItemCount() - 1) == mRecyclerView.getChildCount()
                        && (mLastLoadMoreRequest + (1000 * 60)) < System.currentTimeMillis()) {
                    mLoadingMore = true;
                    onLoadMore();
                }
            }
        }
    }

    public void updateDataSourceWarning() {
        if (mRecyclerView == null) {
            return;
        }

        // The banner is inflated and added as a list header only once. Later calls just update its
        // text, and a null message removes the header and forgets the view.
        final String needsAttentionMessage =
                DataSourceManager.getInstance().getNeedsAttentionMessage();
        if (needsAttentionMessage == null) {
            if (mWarningBanner != null) {
                mRecyclerAdapter.removeHeader(mWarningBanner);
                mWarningBanner = null;
            }
        } else {
            if (mWarningBanner == null) {
                final LayoutInflater inflater = getActivity().getLayoutInflater();
                mWarningBanner = inflater.inflate(R.layout.warning_banner, mRecyclerView, false);
                mWarningBanner.setOnClickListener(this);
                mRecyclerAdapter.addHeader(mWarningBanner);
            }


            ((TextView)mWarningBanner.findViewById(R.id.warning_container_text)).setText(
                    needsAttentionMessage);
        }

        // A full refresh is issued because the header set or banner text may have changed, which
        // shifts every later position.
        mRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(final View v) {
        final int id = v.getId();
        switch (id) {
            // One click handler for the banner, the FAB, and the select and search buttons; any
            // other id is ignored.
            case R.id.warning_container:
                mActivity.showPreferenceActivity();
                break;
            case R.id.riq_conversation_list_fab:
                TrackingClient.logClick("floating_compose", "email_conversation_list");
                // Composing from the FAB also clears any selection, which brings the app bar back
                // through the selection observer.
                RIQComposeActivity.compose(mActivity.getActivityContext(), mAccount);
                mSelectedSet.clear();
                break;
            case R.id.riq_conversation_list_select_button_container:
                AiltnTrackingUtil.logClick(getContext(), "Select Messages Button Selected", "Mailbox");
                // Selection mode starts only when not already selecting, the search bar is
                // collapsed, the list has items and a folder is known. Otherwise the button ends
                // selection and shows the app bar again.
                if (!mSelectedSet.isInSelectionMode() && !mActivity.isSearchBarExpanded()
                        && mRecyclerAdapter.getItemCount() > 0 && mFolder != null) {
                    mSelectedSet.startEmptySelectionMode();
                    mListener.onSelectPressed(mParentView);
                    showSearchSelectAppBar(false);
                } else {
                    mSelectedSet.clear();
                    showSearchSelectAppBar(true);
                }

                break;
            case R.id.riq_conversation_list_search_button_container:
                AiltnTrackingUtil.logClick(getContext(), "Email Search Button Selected",
                        "Mailbox");
                // Search opens only when the account supports it and no selection is active; it
                // hides bottom navigation, the app bar and the footer.
                if (mAccount.supportsSearch() && !mSelectedSet.isInSelectionMode()) {
                    mListener.onSearchPressed();
                    mActivity.hideBottomNavigation();
                    showSearchSelectAppBar(false);
                    mRIQFooterMenuController.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the FAB handles long presses, showing its label in a toast. Other views return
        // false so their default handling continues.
        if (v.getId() != R.id.riq_conversation_list_fab) {
            return false;
        }
        Toast.makeText(getContext(), R.string.main_fab_label_compose_email, Toast.LENGTH_SHORT).show();
        return true;
    }

    /**
     * Maps an action id to a labelled, iconed bottom sheet item whose callback value is that id.
     * selected switches the icon for archive, trash and more; unknown ids throw
     * IllegalArgumentException.
     */
    private BottomSheetItem getMenuItemForAction(@IdRes int action, boolean selected) {
        @StringRes int labelResId;
        // move_to and move_to_inbox keep this default folder icon because their cases only set a
        // label.
        @DrawableRes int iconResId = R.drawable.ic_folder_24_biscay;

        switch (action) {
            case R.id.archive:
                labelResId = R.string.archive;
                if (selected) {
                    iconResId = R.drawable.ic_archive_24_biscay;
                } else {
                    iconResId = R.drawable.ic_archive_24_cadet_blue;
                }
                break;
            case R.id.delete:
            case R.id.discard_drafts:
                labelResId = R.string.trash;
                if (selected) {
                    iconResId = R.drawable.ic_trash_delete_24_biscay;
                } else {
                    iconResId = R.drawable.ic_trash_delete_24_cadet_blue;
                }
                break;
            case R.id.mark:
                labelResId = R.string.mark;
                iconResId = R.drawable.ic_mark_read_24_cadet_blue;
                break;
            case R.id.more:
                labelResId = R.string.more;
                if (selected) {
                    iconResId = R.drawable.ic_more_filled_horizontal_24_biscay;
                } else {
                    iconResId = R.drawable.ic_more_filled_horizontal_24_cadet_blue;
                }
                break;
            case R.id.move_to:
                labelResId = R.string.menu_move_to;
                break;
            case R.id.move_to_inbox:
                labelResId = R.string.menu_move_to_inbox;
                break;
            case R.id.read:
            case R.id.unread:
                labelResId = action == R.id.read ? R.string.mark_read : R.string.mark_unread;
                iconResId = action == R.id.read ? R.drawable.ic_mark_read_24_biscay : R.drawable.ic_mail_24_biscay;
                break;
            case R.id.remove_star:
                labelResId = R.string.remove_flag;
                iconResId = R.drawable.ic_flag_filled_24_koromiko;
                break;
            case R.id.snooze:
                labelResId = R.string.snooze;
                iconResId = R.drawable.ic_time_24_biscay;
                break;
            case R.id.star:
                labelResId = R.string.add_flag;
                iconResId = R.drawable.ic_flag_outline_24_biscay;
                break;
            default:
                throw new IllegalArgumentException("Invalid item " + action);
        }
        return new BottomSheetItem(getContext(), labelResId, iconResId, action);
    }

    void showDefaultEmailActions() {
        final List<BottomSheetItem> menuItems = new ArrayList<>();

        // The footer gets at most one removal item: archive when the removal preference is
        // "archive" and the folder can archive, otherwise delete, otherwise discard drafts.
        boolean canDelete = Folder.supportsDelete(mFolder);
        boolean canArchive = Folder.supportsArchive(mFolder, mAccount);
        boolean canDiscardDraft = Folder.supportsDiscardDraft(mFolder, mAccount);

        boolean archiveFeatureEnabledDirectly =
                "archive".equals(MailPrefs.get(getActivity()).getGmailRemovalAction());

        final boolean isEditing = !mSelectedSet.isEmpty();

        if (archiveFeatureEnabledDirectly && canArchive) {
            menuItems.add(getMenuItemForAction(R.id.archive, isEditing));
        } else if (canDelete) {
            menuItems.add(getMenuItemForAction(R.id.delete, isEditing));
        } else if (canDiscardDraft) {
            menuItems.add(getMenuItemForAction(R.id.discard_drafts, isEditing));
        }

        if (Folder.supportsMark(mFolder)) {
            final Collection<Conversation> targets = mSelectedSet.values();
            @IdRes int actionId = R.id.mark;
            // With a selection, the read item is the opposite of the first selected conversation's
            // state: a read first item offers unread. For [read, unread] the footer shows unread;
            // with nothing selected it shows the generic mark item.
            if (isEditing) {
                Iterator<Conversation> iterator = targets.iterator();
                actionId = (iterator.hasNext() && iterator.next().read) ? R.id.unread : R.id.read;
            }
            menuItems.add(getMenuItemForAction(actionId, isEditing));
        }

        // isEditing tells the footer controller whether a selection is active, which also decides
        // which of its two "more" items it uses.
        mRIQFooterMenuController.setItems(menuItems, isEditing);
    }

    private void showEmailActionsMoreMenu() {
        final Collection<Conversation> targets = mSelectedSet.values();
        boolean selectionHasUnread = false;
        boolean selectionHasRead = false;
        boolean selectionHasStarred = false;
        boolean selectionHasUnstarred = false;

        // Read the same way as in showDefaultEmailActions, so this menu offers the removal action
        // the footer left out.
        boolean archiveFeatureEnabledDirectly =
                "archive".equals(MailPrefs.get(getActivity()).getGmailRemovalAction());

        boolean moveToBehaviorEnabled = Folder.supportsMoveTo(mFolder);
        boolean moveToInboxBehaviorEnabled = Folder.supportsMoveToInbox(mFolder);
        boolean snoozeEnabled = Folder.supportsSnooze(mFolder);
        boolean deleteEnabled = Folder.supportsDelete(mFolder);
        boolean archiveEnabled = Folder.supportsArchive(mFolder, mAccount);

        final boolean canMarkRead = Folder.supportsMark(mFolder);
        final boolean canStar = Folder.supportsStar(mFolder);

        boolean isFirst = true;
        boolean firstIsRead = false;

        // The loop records whether any item is starred or unstarred, and any read or unread.
        // It stops early once all four are true.
        for (Conversation conv : targets) {
            // firstIsRead is the read state of the first item. It makes the more-menu show at most
            // one of read or unread, and it agrees with the footer choice above.
            if (isFirst) {
                firstIsRead = conv.read;
                isFirst = false;
            }

            selectionHasStarred |= conv.starred;
            selectionHasUnstarred |= !conv.starred;
            selectionHasRead |= conv.read;
            selectionHasUnread |= !conv.read;

            if (selectionHasStarred && selectionHasUnstarred
                    && selectionHasRead && selectionHasUnread) {
                break;
            }
        }

        ArrayList<BottomSheetItem> items = new ArrayList<>();

        // A mixed selection gets both "remove flag" and "add flag"; a uniform one gets just the
        // action that changes it.
        if (canStar) {
            if (selectionHasStarred) {
                items.add(getMenuItemForAction(R.id.remove_star, true));
            }
            if (selectionHasUnstarred) {
                items.add(getMenuItemForAction(R.id.star, true));
            }
        }

        if (canMarkRead) {
            // These show only the read/unread action the footer does not. For [unread, read] the
            // footer offers read and this adds unread; for [read, read] neither appears because
            // the selection has no unread item.
            if (selectionHasRead && !firstIsRead) {
                items.add(getMenuItemForAction(R.id.unread, true));
            }
            if (selectionHasUnread && firstIsRead) {
                items.add(getMenuItemForAction(R.id.read, true));
            }
        }

        if (moveToBehaviorEnabled) {
            items.add(getMenuItemForAction(R.id.move_to, true));
        }

        if (moveToInboxBehaviorEnabled) {
            items.add(getMenuItemForAction(R.id.move_to_inbox, true));
        }

        // With archive as the footer's removal action, delete is offered here, but only if the
        // folder supports both.
        if (archiveFeatureEnabledDirectly && archiveEnabled && deleteEnabled) {
            items.add(getMenuItemForAction(R.id.delete, true));
        }

        // With delete as the footer's removal action, archive is offered here, under the same need
        // for both capabilities.
        if (!archiveFeatureEnabledDirectly && deleteEnabled && archiveEnabled) {
            items.add(getMenuItemForAction(R.id.archive, true));
        }

        if (snoozeEnabled) {
            items.add(getMenuItemForAction(R.id.snooze, true));
        }

        // The picker targets this fragment, so the chosen item comes back through
        // onListItemSelected and then performMessageAction.
        BottomSheetDialogFragmentPicker picker = BottomSheetDialogFragmentPicker.newStandardInstance(getString(R.string.conversation_list_action_items), items,
                SimpleBottomSheetListener.class, 0, null);
        picker.setTargetFragment(this, 0);
        picker.show(getFragmentManager(), "Email Actions");
    }

    /**
     * Set the starred state of the selected conversations.
     */
    private void flagConversations(boolean flag) {
        final Collection<Conversation> targets = mSelectedSet.values();
        // After writing the "starred" column through the updater, the in-memory conversations are
        // updated too, so menus built from the selection see the new state before the cursor
        // reloads.
        mUpdater.updateConversation(targets, "starred", flag);
        // Update the state of the conversations in the selected set.
        for (final Conversation target : targets) {
            target.starred = flag;
        }
        mUpdater.refreshConversationList();
    }

    /**
     * Mark the selected conversations to have the provided {@code read} state.
     */
    private void markConversationsRead(boolean read) {
        final Collection<Conversation> targets = mSelectedSet.values();
        // Read state is written only through the updater; unlike flagConversations, the selected
        // Conversation objects are not changed here.
        mUpdater.markConversationsRead(targets, read, false);
        mUpdater.refreshConversationList();
    }

    @Override
    public void onListItemSelected(BottomSheetItem item) {
        performMessageAction(item.mCallbackValue);
    }

    @Override
    public void performMessageAction(@IdRes int action) {
        switch (action) {
            case R.id.star:
                flagConversations(true);
                break;
            case R.id.remove_star:
                // For starred folders, removing the flag goes through the destructive path instead
                // of just clearing the flag.
                if (mFolder.isType(UIProvider.FolderType.STARRED)) {
                    performDestructiveAction(action, null);
                } else {
                    flagConversations(false);
                }
                break;
            case R.id.read:
            case R.id.unread:
                markConversationsRead(action == R.id.read);
                break;
            case R.id.remove_folder:
                // Removing the current folder uses a deferred removal action built for the
                // selection and mFolder, passed through destroy.
                destroy(action, mSelectedSet.values(),
                        mUpdater.getDeferredRemoveFolder(mSelectedSet.values(), mFolder,
                                true, true, true, null));
                break;
            case R.id.move_to_inbox:
                moveToInbox();
                break;
            case R.id.discard_drafts:
            case R.id.discard_outbox:
            case R.id.archive:
                performDestructiveAction(action, null);
                break;
            case R.id.report_spam:
            case R.id.report_phishing:
            case R.id.mark_not_spam:
            case R.id.mute:
                // Spam, phishing, not-spam and mute run as batch actions with no confirmation and
                // no undo callback.
                destroy(action, mSelectedSet.values(),
                        mUpdater.getBatchAction(action, null));
                break;
            case R.id.move_to:
            case R.id.snooze:
                // Both move and snooze open a folder or snooze picker instead of acting at once.
                performFolderMove(action);
                break;
            case R.id.delete:
                delete();
                break;
            case R.id.more:
                showEmailActionsMoreMenu();
                break;
            default:
                throw new UnsupportedOperationException("Invalid operation: " + action);
        }
    }

    public void moveToInbox() {
        // The inbox folder is looked up from the account settings off the main thread, and the
        // move is applied in onPostExecute to the selection as it is when the lookup finishes.
        new AsyncTask<Void, Void, Folder>() {
            @Override
            protected Folder doInBackground(Void... params) {
                return Utils.getFolder(getContext(), mAccount.settings.moveToInbox, true);
            }

            @Override
            protected void onPostExecute(Folder inbox) {
                final List<FolderOperation> ops = Lists.newArrayListWithCapacity(1);
                ops.add(new FolderOperation(inbox, true));
                mUpdater.assignFolder(ops, mSelectedSet.values(), true, true, false);
            }
        }.execute((Void) null);
    }

    public void delete() {
        // In a send-later folder, delete means cancelling the scheduled sends, identified by each
        // conversation's messageListUri. The outcome comes back through
        // mBatchCancelSendLaterObserver and onBatchMessagesCancelled.
        if (mFolder.isSendLater()) {
            List<String> sendLaterUris = new ArrayList<>();
            for (Conversation conv : mSelectedSet.values()) {
                sendLaterUris.add(conv.messageListUri.toString());
            }

            SendLaterDataProvider.getInstance().batchCancelSendLater(getContext(), sendLaterUris, this);
        } else {
            performDestructiveAction(R.id.delete, null);
        }
    }

    private void performFolderMove(final int action) {
        Account selectedSetAccount = mAccount;
        // For a multiple-account folder, all selected conversations must share one account
        // URI. A mixed selection shows a toast and stops.
        if (mFolder.supportsCapability(UIProvider.FolderCapabilities.MULTIPLE_ACCOUNTS)) {
            Uri selectedSetAccountUri = null;
            for (Conversation conv : mSelectedSet.values()) {
                if (selectedSetAccountUri == null) {
                    selectedSetAccountUri = conv.accountUri;
                } else if (!selectedSetAccountUri.equals(conv.accountUri)) {
                    Toast.makeText(getContext(), R.string.cant_move_or_change_labels, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }
            // All selected conversations share one account URI at this point, so that URI gives
            // the account for the move or snooze dialog.
            selectedSetAccount = MailAppProvider.getAccountFromAccountUri(selectedSetAccountUri);
        }

        final Folder initialFolder;
        // For a view-all folder the dialogs open with the inbox as their starting folder instead
        // of the aggregated view.
        if (mFolder.type == UIProvider.FolderType.VIEW_ALL) {
            initialFolder = mActivity.getFolderController().getInboxFolder();
        } else {
            initialFolder = mFolder;
        }
        if (action == R.id.move_to) {
            final DialogFragment dialog = FolderSelectionDialog.getInstance(selectedSetAccount,
                    mSelectedSet.values(), true,
                    initialFolder, true);
            if (dialog != null) {
                dialog.show(mActivity.getFragmentManager(), null);
            }

        } else if (action == R.id.snooze) {
            // Snooze needs a resolved account; without one the action ends silently.
            if (selectedSetAccount == null) {
                return;
            }

            SnoozeSelectionDialog snoozeDialog = SnoozeSelectionDialog.newInstance(selectedSetAccount, mSelectedSet.values(), initialFolder);
            snoozeDialog.setSnoozeUpdateListener(this);
            snoozeDialog.show(getFragmentManager(), null);
        }
    }

    public void showSearchSelectAppBar(boolean shouldShowSearchSelectBar) {
        if (mAppbarLayout != null) {

            // The requested state is stored before any view change so that onOffsetChanged and
            // onResume read the latest request.
            mShowAppBarLayout = shouldShowSearchSelectBar;

            ViewMode viewMode = mActivity.getViewMode();

            if (shouldShowSearchSelectBar) {
                mAppbarLayout.setVisibility(View.VISIBLE);
                mRIQFooterMenuController.setVisibility(View.GONE);
                mActivity.showBottomNavigation();
                mFloatingActionButton.show();
            } else {
                showDefaultEmailActions();
                // While the app bar is hidden the footer shows the selection actions, except in
                // view mode 3 where it stays gone.
                mRIQFooterMenuController.setVisibility(viewMode.getMode() == 3 ? View.GONE : View.VISIBLE);
                mActivity.hideBottomNavigation();
                mFloatingActionButton.hide();
            }

            // Expanding or collapsing animates the bar; once fully collapsed, onOffsetChanged sets
            // it to GONE when it should stay hidden.
            mAppbarLayout.setExpanded(shouldShowSearchSelectBar);
        }
    }

    /**
     * Perform the action requested on all the selected conversations, asking for confirmation
     * first when required.
     * @param action the id of the destructive action to perform
     * @param callback the undo callback passed on to the batch action
     */
    private void performDestructiveAction(final int action, final UndoCallback callback) {
        final Collection<Conversation> target = mSelectedSet.values();

        // Decide whether to ask for confirmation before performing the action.
        final Settings settings = mAccount.settings;
        // Confirmation is always asked for discarding drafts and for delete inside trash.
        // Otherwise delete follows settings.confirmDelete and archive settings.confirmArchive;
        // other actions, or null settings, skip confirmation.
        final boolean confirm;
        if (action == R.id.discard_drafts) {
            confirm = true;
        } else {
            if (mFolder != null && mFolder.isTrash() && action == R.id.delete) {
                confirm = true;
            } else {
                confirm = settings != null
                        && (action == R.id.archive
                        || action == R.id.delete)
                        ? (action == R.id.delete ?
                        settings.confirmDelete :
                        settings.confirmArchive) : false;
            }
        }

        if (confirm) {
            // The updater is told about the action before the dialog appears; the dialog itself is
            // given only the message and title.
            mUpdater.makeDialogListener(action, true, null);
            final int confirmResId;
            final int title;

            if (action == R.id.delete) {
                confirmResId = R.plurals.confirm_delete_conversation;
                title = R.string.delete;
            } else if (action == R.id.discard_drafts) {
                confirmResId = R.plurals.confirm_discard_drafts_conversation;
                title = R.string.discard;
            } else {
                confirmResId = R.plurals.confirm_archive_conversation;
                title = R.string.archive;
            }

            // The message is pluralised by selection size; for 3 selected conversations,
            // formatPlural uses the count 3.
            final String confirmString = Utils.formatPlural(
                    getContext(), confirmResId, target.size());

            RIQConfirmDialogFragment.newInstance(confirmString, title)
                    .displayDialog(mActivity.getFragmentManager());
        } else {
            // Skip the confirmation
            destroy(action, target, mUpdater.getBatchAction(action, callback));
        }
    }

    private void destroy(int resId, Collection<Conversation> target, DestructiveAction action) {
        // Every non-swipe removal path ends here, logging the count before handing the work to the
        // updater.
        LogUtils.i(LOG_TAG, "About to remove %d converations", target.size());
        mUpdater.delete(resId, target, action, true, true);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The bar is fully collapsed when the absolute offset equals its total scroll range, for
        // example -168 with a range of 168. It is set to GONE only if the last request was to hide
        // it.
        if (Math.abs(i) == appBarLayout.getTotalScrollRange() && !mShowAppBarLayout) {
            mAppbarLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Map<String, ActionSendLaterDTO>> onCreateLoader(int id, Bundle args) {
        // Only loader id 1 is supported; it reads the account address from the "send-later-email"
        // argument set by onCreate and updateSendLaterEmails.
        switch (id) {
            case 1:
                final String emailAddress = args.getString("send-later-email");
                return new SendLaterDataLoader(getActivity(), emailAddress);
            default:
                throw new IllegalArgumentException("unknown loader id " + id);
        }
    }

    @Override
    public void onLoadFinished(Loader<Map<String, ActionSendLaterDTO>> loader,
                               Map<String, ActionSendLaterDTO> data) {

        // The loaded map is not read here; finishing only reloads the conversation list, and only
        // while a send-later folder is shown.
        if (mFolder != null && mFolder.isSendLater()) {
            mActivity.updateConversationList(mFolder);
        }
    }

    @Override
    public void onLoaderReset(Loader<Map<String, ActionSendLaterDTO>> loader) {
    }

    @Override
    public void onItemClick(View itemView, int position) {
        onListItemSelected(itemView, position);
    }

    @Override
    public void onMessageCancelled(ConversationListRecyclerAdapter.ConversationItemViewHolder viewHolder,
                                   boolean justCancelled, String sendLaterUri) {
        // A cancel that did not happen rebinds the row so the swipe is undone. A real cancel
        // removes the scheduled email, reloads the folder and clears the selection.
        if (!justCancelled) {
            mRecyclerAdapter.notifyItemChanged(viewHolder.getLayoutPosition());
        } else {
            SendLaterDataProvider.getInstance().removeSendLaterEmail(sendLaterUri);
            mActivity.updateConversationList(mFolder);
            mSelectedSet.clear();
        }
    }

    @Override
    public void onBatchMessagesCancelled(boolean justCancelled, List<String> sendLaterUris) {
        // Nothing happens when justCancelled is false; failures are reported by
        // mBatchCancelSendLaterObserver instead.
        if (justCancelled) {
            for (String sendLaterUri : sendLaterUris) {
                SendLaterDataProvider.getInstance().removeSendLaterEmail(sendLaterUri);
            }
            mActivity.updateConversationList(mFolder);
            mSelectedSet.clear();
        }
    }

    @Override
    public void onCancelled(int undoSequence) {
        //no op
    }

    @Override
    public void performCancel(List<DelayedActionIdentifierDTO> delayedActions, String sendLaterUri) {
        mComposeSendLaterViewModel.performCancel(delayedActions, sendLaterUri);
    }

    @Override
    public void performBatchCancel(List<DelayedActionIdentifierDTO> delayedActionsToCancel, List<String> sendLaterUris) {
        mComposeSendLaterViewModel.performBatchCancel(delayedActionsToCancel, sendLaterUris);
    }

    @Override
    public void onListItemSwiped(
            ConversationListRecyclerAdapter.ConversationItemViewHolder viewHolder,
            int viewAdapterPosition, int direction) {
        // The undo bar operation covers one conversation, with the swipe direction (an action id)
        // as its type.
        final ToastBarOperation operation = new ToastBarOperation(1,
                direction, 0, false, mFolder);

        // Before any action the swiped conversation's folder list is replaced by just the current
        // folder, or the inbox for view-all folders.
        final Folder inbox = mFolder.type == UIProvider.FolderType.VIEW_ALL
                ? mActivity.getFolderController().getInboxFolder() : mFolder;

        final FolderList folders = FolderList.copyOf(Lists.newArrayList(inbox));

        final Conversation conversationItem = (Conversation) viewHolder.mConversationItemView.getTag();

        conversationItem.setRawFolders(folders);
        final ConversationCursor cursor = (ConversationCursor) mRecyclerAdapter.getCursor();
        final Collection<Conversation> conversations = Conversation.listOf(conversationItem);

        // A swipe in a send-later folder cancels the scheduled send. The result comes through the
        // send-later observers, so no undo bar or row removal happens here.
        if (mFolder.isSendLater()) {
            String sendLaterUri = conversationItem.messageListUri.toString();
            mSwipedViewHolder = viewHolder;

            SendLaterDataProvider.getInstance().cancelSendLater(getContext(), viewHolder, sendLaterUri, this);
            return;
        }

        if(cursor == null) {
            // No cursor, nothing to update.
            return;
        }

        // direction carries the action id chosen by setSwipeAction, not a raw gesture direction.
        // An id matching no case still reaches the undo bar and row removal below.
        switch (direction) {
            case R.id.archive:
                Analytics.getInstance().sendEvent("list_swipe", "archive", null, 0);
                cursor.archive(conversations);
                break;
            case R.id.delete:
                Analytics.getInstance().sendEvent("list_swipe", "delete", null, 0);
                cursor.delete(conversations);
                break;
            case R.id.discard_outbox:
                Analytics.getInstance().sendEvent("list_swipe", "discard_outbox", null, 0);
                cursor.moveFailedIntoDrafts(conversations);
                break;
            case R.id.remove_folder:
                Analytics.getInstance().sendEvent("list_swipe", "remove_folder", null, 0);
                // Removing the current folder is applied locally first: the folder is dropped from
                // the conversation's folder map, and the cursor is updated with both the folder
                // change and the remaining target folders.
                final FolderOperation operationLocal = new FolderOperation(mFolder, false);
                // Capture the local updates as well.
                final HashMap<Uri, Folder> localMap = Folder.hashMapForFolders(conversationItem.getRawFolders());
                localMap.remove(operationLocal.mFolder.folderUri.fullUri);
                conversationItem.setRawFolders(FolderList.copyOf(localMap.values()));

                ContentValues updateValues = new ContentValues();

                ArrayList<Uri> addedUris = new ArrayList<Uri>();
                ArrayList<Boolean> addedValues = new ArrayList<Boolean>();
                addedUris.add(mFolder.folderUri.fullUri);
                addedValues.add(false);

                ConversationCursor.addFolderUpdates(addedUris, addedValues, updateValues);
                final Collection<Folder> currentFolders = localMap.values();
                ConversationCursor.addTargetFolders(currentFolders, updateValues);
                Collection<Conversation> conversationItems = Conversation.listOf(conversationItem);
                cursor.updateValues(conversationItems, updateValues);
                break;
            case R.id.snooze:
                Analytics.getInstance().sendEvent("list_swipe", "snooze", null, 0);
                // For snooze the holder is kept, the conversation is broadcast locally for the
                // snooze flow, and the method returns before the undo bar and row removal.
                mSnoozeViewHolder = viewHolder;

                Intent intent = new Intent("snooze-message-intent");
                intent.putExtra("com.android.mail.providers.Conversation", conversationItem);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

                cursor.snoozeSwipe(conversations);
                return; // the snooze listener handles the rest
        }

        // The undo bar is shown before the row is removed from the adapter.
        mActivity.onUndoAvailable(operation, mParentView);

        // notify the adapter that the item has been removed from the data
        mRecyclerAdapter.notifyItemRemoved(viewHolder.getLayoutPosition());

        // Keeps the selection consistent with the list: a swiped row that was selected is toggled
        // out of the set.
        if (mSelectedSet != null && !mSelectedSet.isEmpty() && mSelectedSet.contains(conversationItem)) {
            // remove the swiped conversation from the selection set
            mSelectedSet.toggle(conversationItem);
        }
    }

    /**
     * The context bundle is stored under "conversation-list", the key onCreate reads back.
     */
    public static RIQConversationListFragment newInstance(ConversationListContext from) {
        RIQConversationListFragment f = new RIQConversationListFragment();

        Bundle args = new Bundle(1);
        args.putBundle("conversation-list", from.toBundle());
        f.setArguments(args);

        return f;
    }

    private void updateSearchResultHeader(int c) {
        if (mActivity == null || mSearchHeaderView == null) {
            return;
        }

        // Does nothing unless the search header was inflated in onActivityCreated; with c = 12 the
        // header text is the search-results string formatted with 12.
        mSearchResultCountTextView.setText(getResources().getString(R.string.search_results_loaded, c));
    }

    @SuppressLint("InflateParams")
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);

        // Both view models are scoped to the activity, so results triggered from dialogs in the
        // same activity reach these observers.
        mSnoozeSelectionViewModel = ViewModelProviders.of(getActivity()).get(SnoozeSelectionViewModel.class);
        LiveDataUtils.reObserve(mSnoozeSelectionViewModel.getCancelSnoozeResultLiveData(), this, mCancelSnoozeResultObserver);

        mComposeSendLaterViewModel = ViewModelProviders.of(getActivity()).get(ComposeSendLaterViewModel.class);
        LiveDataUtils.reObserve(mComposeSendLaterViewModel.getCancelSendLaterResultLiveData(), this, mCancelSendLaterResultObserver);
        LiveDataUtils.reObserve(mComposeSendLaterViewModel.getBatchCancelSendLaterLiveData(), this, mBatchCancelSendLaterObserver);

        mLoadingViewPending = false;
        mCanTakeDownLoadingView = true;

        // Static and read only the first time any instance gets here, since it stays non-negative
        // afterwards.
        if (sSelectionModeAnimationDuration < 0) {
            sSelectionModeAnimationDuration = getResources().getInteger(
                    R.integer.conv_item_view_cab_anim_duration);
        }

        final Activity activity = getActivity();
        // Not being a ControllableActivity only logs an error; not being a MainActivity throws,
        // because the rest of this class calls MainActivity methods.
        if (!(activity instanceof ControllableActivity)) {
            LogUtils.e(LOG_TAG,
                    "ConversationListFragment expects only a ControllableActivity to"
                            + "create it. Cannot proceed.");
        }
        if (!(activity instanceof MainActivity)) {
            throw new RuntimeException("ConversationListFragment expects to be load from"
                    + " a MainActivity to proceed.");
        }
        mActivity = (MainActivity) activity;

        // Initialising the account observer returns the current account and starts listening for
        // later changes.
        mAccount = (Account) mAccountObserver.initialize(mActivity.getAccountController());
        mCallbacks = mActivity.getListHandler();
        mErrorListener = mActivity.getErrorListener();

        final LayoutInflater inflater = LayoutInflater.from(mActivity.getActivityContext());

        ConversationCursor conversationListCursor = getConversationListCursor();
        RIQConversationListHelper conversationListHelper = mActivity.getConversationListHelper();
        List<ConversationSpecialItemView> views = null;
        if (conversationListHelper != null) {
            // The helper's special views are copied into an immutable list and each is bound to
            // the activity's loader manager with the saved state.
            views = ImmutableList
                    .copyOf(conversationListHelper.makeConversationListSpecialViews(activity, mActivity, mAccount));
        }

        if (views != null) {
            for (ConversationSpecialItemView listView : views) {
                listView.bindFragment(mActivity.getLoaderManager(), savedState);
            }
        }

        boolean isExchangeOrOffice365Account = AccountTypeUtil.getInstance(activity).isExchangeOrOffice365Account(mAccount);

        mRecyclerAdapter = new ConversationListRecyclerAdapter(mActivity.getApplicationContext(),
                conversationListCursor, mActivity.getSelectedSet(), mActivity,
                views, isExchangeOrOffice365Account, this);

        // The touch helper starts with no swipe directions; onFolderUpdated later calls
        // setSwipeAction to configure them. mRecyclerView must already exist from onCreateView.
        mTouchHelperCallback = new ConversationItemTouchHelperCallback(getContext(), 0, 0, this);
        new ItemTouchHelper(mTouchHelperCallback).attachToRecyclerView(mRecyclerView);

        mSelectedSet = mActivity.getSelectedSet();

        // A search-result list gets a result-count header, no bottom navigation, and the selection
        // footer in place of the app bar.
        if (ConversationListContext.isSearchResult(mViewContext)) {
            mSearchHeaderView = inflater.inflate(R.layout.search_results_view, null);
            mSearchResultCountTextView = (TextView)mSearchHeaderView.findViewById(R.id.search_result_count_view);
            mRecyclerAdapter.addHeader(mSearchHeaderView);
            mActivity.hideBottomNavigation();
            showSearchSelectAppBar(false);
        }

        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerAdapter.setFooterVisibility(false);

        // Folder changes from the folder controller go to onFolderUpdated; the observer is
        // destroyed in onDestroyView.
        mFolderObserver = new FolderObserver() {
            @Override
            public void onChanged(Folder newFolder) {
                onFolderUpdated(newFolder);
            }
        };
        mFolderObserver.initialize(mActivity.getFolderController());

        mConversationCursorObserver = new ConversationCursorObserver();

        mUpdater = mActivity.getConversationUpdater();

        // From here on cursor changes reach onConversationListStatusUpdated; onDestroyView
        // unregisters the observer.
        mUpdater.registerConversationListObserver(mConversationCursorObserver);
        mTabletDevice = Utils.useTabletUI(mActivity.getApplicationContext().getResources());

        // The current view mode is applied once before listening, so focus is right even if the
        // mode never changes.
        onViewModeChanged(mActivity.getViewMode().getMode());

        mActivity.getViewMode().addListener(this);

        // When the activity is finishing, the choice mode, list display, pending toast and
        // tutorial steps are skipped.
        if (mActivity.isFinishing()) {
            // Activity is finishing, just bail.
            return;
        }

        // Recording the hash lets onCursorUpdated tell when the same cursor is delivered again. A
        // null cursor is stored as 0, which onCursorUpdated never treats as a match.
        mConversationCursorHash = conversationListCursor == null ? 0 : conversationListCursor.hashCode();
        if (conversationListCursor != null && conversationListCursor.isRefreshReady()) {
            conversationListCursor.sync();
        }

        int defaultChoice = getDefaultChoiceMode(mTabletDevice);
        // A saved choice mode overrides the phone or tablet default; the scroll position itself
        // was already restored in onCreateView.
        if (savedState != null) {
            defaultChoice = savedState.getInt("choice-mode-key", defaultChoice);
            if (savedState.containsKey("list-state")) {
                // the layout manager restores the scroll position in onCreateView
            }
        }
        setChoiceMode(defaultChoice);
        // showList loads the folder and cursor state and starts the snooze or send-later fetches.
        showList();

        // If there is a pending toast operation, show it now.
        final ToastBarOperation pendingToastOp = mActivity.getPendingToastOperation();
        if (pendingToastOp != null) {
            // The pending operation is cleared before it is shown, so it is shown only once.
            mActivity.setPendingToastOperation(null);
            mActivity.onUndoAvailable(pendingToastOp, mParentView);
        }

        setupTutorials(mActivity);
    }

    /**
     * Throws when the activity is not a TutorialManagerHost. A null tutorial manager skips setup;
     * otherwise the tutorials are queued and a placeholder is added if they have not yet been
     * shown.
     */
    private void setupTutorials(Activity activity) {
        if (!(activity instanceof TutorialManagerHost)) {
            throw new RuntimeException("Unable to set TutorialManagerHost, activity should implement the interface");
        }

        mTutorialManagerHost = (TutorialManagerHost) activity;

        TutorialManager tutorialManager = mTutorialManagerHost.getTutorialManager();
        if (tutorialManager == null) {
            return;
        }

        tutorialManager.setListener(null);
        tutorialManager.setupTutorial("inbox_folders", false);

        RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(getContext());
        if (prefs.isSalesforceOrganization()) {
            // only show "Now" tutorial for SF users
            tutorialManager.setupTutorial("inbox_bottom_nav_now", false);
        }

        if (!tutorialManager.wereTutorialsShown()) {
            tutorialManager.addTutorialPlaceholderView();
        }
    }

    /**
     * @return the adapter currently used to display data in this fragment's list view
     */
    public ConversationListRecyclerAdapter getAdapter() {
        return mRecyclerAdapter;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        final Resources res = getResources();
        // These resource values go into static fields shared by all instances, and must be read
        // before any runnable that uses them is posted.
        TIMESTAMP_UPDATE_INTERVAL = res.getInteger(R.integer.timestamp_update_interval);

        LOADING_DELAY_MS = getResources().getInteger(R.integer.conversationview_show_loading_delay);
        MINIMUM_LOADING_DURATION = res.getInteger(R.integer.conversationview_min_show_loading);

        // Invalidates the list so it is redrawn, then reposts itself every
        // TIMESTAMP_UPDATE_INTERVAL ms until onStop removes it.
        mUpdateTimestampsRunnable = new Runnable() {
            @Override
            public void run() {
                mRecyclerView.invalidate();
                mHandler.postDelayed(mUpdateTimestampsRunnable, TIMESTAMP_UPDATE_INTERVAL);
            }
        };

        final Bundle args = getArguments();

        // The arguments must contain the "conversation-list" bundle from newInstance; the account
        // is taken from it here and later replaced by the account observer.
        mViewContext = ConversationListContext.forBundle(args.getBundle("conversation-list"));
        mAccount = mViewContext.account;

        setRetainInstance(false);
        Bundle args1 = new Bundle(1);
        args1.putString("send-later-email", mAccount.getEmailAddress());

        if (mFolder != null && mFolder.isSendLater()) {
            getLoaderManager().initLoader(1, args1, this);
            mSwipeRefreshWidget.setRefreshing(true);
        }
    }

    @Override
    public String toString() {
        // Strips the closing brace of the default string and appends the adapter and folder.
        // "Frag{1a2b}" becomes "Frag{1a2b mListAdapter=... folder=...}". Without a view context
        // the default string is returned.
        String ret = super.toString();
        if (mViewContext == null) {
            return ret;
        }
        // Chop off the trailing } so we can append more stuff.
        StringBuilder sb = new StringBuilder(ret.substring(0, ret.length() - 1));
        sb.append(" mListAdapter=").append(mRecyclerAdapter)
                .append(" folder=").append(mViewContext.folder)
                .append("}");
        return sb.toString();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is taken from the context on the first attach only; a context that does not
        // implement Listener makes attach throw.
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Finds and wires every view the other methods use; onActivityCreated relies on
        // mRecyclerView, mSwipeRefreshWidget and the footer controller existing.
        View rootView = inflater.inflate(R.layout.riq_conversation_list, container, false);
        mParentView = rootView.findViewById(R.id.riq_conversation_list_parent_container);
        mEmptyView = (ConversationListEmptyView) rootView.findViewById(R.id.conversation_list_empty_view);

        mLoadingView = rootView.findViewById(R.id.background_view);
        // The loading container starts GONE while its spinner child is visible, so showing the
        // container is enough to show progress.
        mLoadingView.setVisibility(View.GONE);
        mLoadingView.findViewById(R.id.loading_progress).setVisibility(View.VISIBLE);
        mAppbarLayout = (AppBarLayout) rootView.findViewById(R.id.riq_conversation_app_bar_layout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.conversation_list_view);

        View searchButton = rootView.findViewById(R.id.riq_conversation_list_search_button_container);

        searchButton.setOnClickListener(this);

        mAppbarLayout.addOnOffsetChangedListener(this);
        mSelectButton = rootView.findViewById(R.id.riq_conversation_list_select_button_container);
        mSelectTextView = mSelectButton.findViewById(R.id.riq_conversation_list_select_button);
        mSelectButton.setOnClickListener(this);

        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.riq_conversation_list_fab);
        mFloatingActionButton.setOnClickListener(this);
        mFloatingActionButton.setOnLongClickListener(this);

        mLayoutManager = new WorkaroundLinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1, R.color.catskill_white));
        mRecyclerView.addOnScrollListener(mScrollListener);

        final ViewGroup listContainer = (ViewGroup) rootView.findViewById(
                R.id.conversation_list_parent_frame);
        // The layout transition animates the visibility swaps between list, empty and loading
        // views inside this container.
        listContainer.setLayoutTransition(new LayoutTransition());

        showListView();

        // Restore the list's scroll state if it was saved
        if (savedInstanceState != null && savedInstanceState.containsKey("list-state")) {
            mLayoutManager.onRestoreInstanceState(savedInstanceState.getParcelable("list-state"));
        }

        mSwipeRefreshWidget = (MailSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_widget);
        ViewUtil.setupSwipeRefreshLayout(mSwipeRefreshWidget);

        mSwipeRefreshWidget.setOnRefreshListener(this);
        // The refresh layout is told which child scrolls, so pull-to-refresh starts only when the
        // list is at its top.
        mSwipeRefreshWidget.setScrollableChild(mRecyclerView);

        RIQFooterToolbar toolbar = (RIQFooterToolbar) rootView.findViewById(R.id.riq_conversation_list_footer_toolbar);
        // The controller gets the "more" item in both its selected and unselected forms and
        // switches between them itself.
        mRIQFooterMenuController = new RIQFooterMenuController(toolbar, this, getMenuItemForAction(R.id.more, true), getMenuItemForAction(R.id.more, false));
        // The footer stays hidden until selection or search hides the app bar.
        mRIQFooterMenuController.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    // For CAB mode, we need to start in CHOICE_MODE_NONE, but maintain a different default mode
    // for when CAB mode is closed
    public final void setChoiceNone() {
        // Phones return at once; on tablets the choices are cleared and the mode set to none.
        if (!mTabletDevice) {
            return;
        }
        clearChoicesAndActivated();
        setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    public final void revertChoiceMode() {
        if (!mTabletDevice) {
            return;
        }
        setChoiceMode(getDefaultChoiceMode(mTabletDevice));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The adapter is destroyed and detached before the observers are unregistered. Nulling the
        // observers lets a second call skip the unregister steps.
        mRecyclerAdapter.destroy();

        mRecyclerView.setAdapter(null);

        mActivity.getViewMode().removeListener(this);

        if (mFolderObserver != null) {
            mFolderObserver.unregisterAndDestroy();
            mFolderObserver = null;
        }
        if (mConversationCursorObserver != null) {
            mUpdater.unregisterConversationListObserver(mConversationCursorObserver);
            mConversationCursorObserver = null;
        }

        mAccountObserver.unregisterAndDestroy();
        dismissProgress();
        super.onDestroyView();
    }


    /**
     * Styles the select button as enabled or disabled.
     */
    private void enableSelectMode(boolean enable) {
        // Only styles the select button; whether selection can start is decided in onClick.
        if (enable) {
            mSelectButton.setBackgroundResource(R.drawable.selectable_white_background_square);
            mSelectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.biscay));
            mSelectTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_select_24_biscay, 0, 0, 0);
        } else {
            mSelectButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.link_water));
            mSelectTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.cadet_blue));
            mSelectTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_select_24_cadet_blue, 0, 0, 0);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long press starts selection only on a real conversation row, with a folder loaded, not
        // in view mode 3 and not while searching.
        if (!(view instanceof ConversationItemView) || mFolder == null
                || mActivity.getViewMode().getMode() == 3
                || mActivity.isSearchBarExpanded()) {
            return false;
        }
        AiltnTrackingUtil.logClick(getContext(), "Select Messages Long Press Selected",
                "Mailbox");
        // Selection mode is entered once; later long presses only toggle the pressed item through
        // the return value below.
        if (!mSelectedSet.isInSelectionMode()) {
            mSelectedSet.startEmptySelectionMode();
            mListener.onSelectPressed(mParentView);
        }

        // Tell the item to start dragging (visually)
        return ((ConversationItemView) view).toggleSelectedStateOrBeginDrag();
    }

    /**
     * Helper to handle clicks on items in the list.
     *
     * @param view the item view that was clicked
     * @param position the position, in the list, of the view clicked
     */
    private void onListItemSelected(View view, int position) {
        // In selection mode a tap toggles the row; otherwise it opens the conversation and starts
        // the open-conversation timer. A tap on the RSVP view opens the meeting dialog instead.
        if (view instanceof ToggleableItem) {
            if (mSelectedSet.isInSelectionMode()) {
                ((ToggleableItem) view).toggleSelectedState();
            } else {
                // No selection yet, open conversation
                AnalyticsTimer.getInstance().trackStart(
                        "open_conv_from_list");
                viewConversation(position);
            }
        } else if (view.getId() == R.id.rsvp) {
            launchRsvpDialog(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume refreshes the data source banner, recomputes swipe actions and reapplies the
        // stored app bar state.
        updateDataSourceWarning();
        setSwipeAction();

        showSearchSelectAppBar(mShowAppBarLayout);

        // If the cursor is not ready yet, the next ready cursor is treated as the initial load for
        // analytics timing.
        if (!isCursorReadyToShow()) {
            mInitialCursorLoading = true;
            showListView();
        }

        ConversationCursor cursor = getConversationListCursor();
        if (cursor != null) {
            // Since we're starting, we can clear any notifications we may have received
            cursor.handleNotificationActions();

            //restore last scroll position
            restoreLastScrolledPosition();
        }

        if (mFolder != null && mFolder.isSendLater()) {
            mSwipeRefreshWidget.setRefreshing(true);
        }

        // The selection observer added here is removed in onPause, so selection changes drive this
        // UI only while resumed.
        mSelectedSet.addObserver(mConversationSetObserver);

        // The snooze-cancelled receiver is registered with the local broadcast manager and is
        // removed in onPause.
        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mSnoozeReciever,
                new IntentFilter("com.android.mail.ui.SnoozeSelectionDialog_cancelled"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Tutorials are cleaned up before the observer and receiver are removed and the scroll
        // position is saved.
        if (mTutorialManagerHost != null) {
            TutorialManager tutorialManager = mTutorialManagerHost.getTutorialManager();
            if (tutorialManager != null) {
                tutorialManager.cleanupTutorials();
            }
        }

        mSelectedSet.removeObserver(mConversationSetObserver);
        saveLastScrolledPosition();

        // An open search bar is closed on pause unless this list itself shows search results.
        if (mActivity.isSearchBarExpanded() && !ConversationListContext.isSearchResult(mViewContext)) {
            mActivity.exitSearchMode();
        }

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mSnoozeReciever);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list's scroll state
        if (mRecyclerView != null) {
            // Scroll state goes under "list-state", which onCreateView restores; special items
            // save their own state into the same bundle.
            outState.putParcelable("list-state", mLayoutManager.onSaveInstanceState());
        }

        if (mRecyclerAdapter != null) {
            mRecyclerAdapter.saveSpecialItemInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Starts the periodic list redraw, which onStop cancels.
        mHandler.postDelayed(mUpdateTimestampsRunnable, TIMESTAMP_UPDATE_INTERVAL);

        TrackingClient.logPageView("email_conversation_list");

        TutorialManager tutorialManager = mTutorialManagerHost != null ? mTutorialManagerHost.getTutorialManager() : null;
        if (tutorialManager != null) {
            // Tutorials are attached to views on every start, the home button always and the
            // bottom navigation item only when it is found.
            tutorialManager.registerTutorial("inbox_folders", tutorialManager.findHomeButton());

            RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(getContext());
            if (prefs.isSalesforceOrganization()) {
                // only show "Now" tutorial for SF users
                View nowNavItem = tutorialManager.findBottomNavigationItemByLabel(R.string.inbox_now_bottom_nav);
                if (nowNavItem != null) {
                    tutorialManager.registerTutorial("inbox_bottom_nav_now", nowNavItem);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mHandler.removeCallbacks(mUpdateTimestampsRunnable);
    }


    /**
     * Clears the selected and activated states of all the items in the list.
     * Not supported by the RecyclerView-based list.
     */
    private void clearChoicesAndActivated() {
    }

    @Override
    public void onViewModeChanged(int newMode) {
        // On tablets, entering list mode clears choices; in any list mode the list takes focus,
        // and in conversation mode focus moves right to the pager.
        if (mTabletDevice && ViewMode.isListMode(newMode)) {
            clearChoicesAndActivated();
        }

        if (ViewMode.isListMode(newMode)) {
            mRecyclerView.setNextFocusRightId(R.id.conversation_list_view);
            mRecyclerView.requestFocus();
        } else if (ViewMode.isConversationMode(newMode)) {
            mRecyclerView.setNextFocusRightId(R.id.conversation_pager);
        }
    }

    /**
     * Switches to the list view.
     */
    private void showList() {
        // Marks the load as initial for analytics, then applies the controller's current folder
        // and cursor before starting the snooze and send-later fetches.
        mInitialCursorLoading = true;

        onFolderUpdated(mActivity.getFolderController().getFolder());
        onConversationListStatusUpdated();

        updateSnoozedEmailInfo();

        if (mFolder != null && mFolder.isSendLater()) {
            updateSendLaterEmails();
        }
    }


    /**
     * Opens the conversation at the given list position, or edits it when it is a scheduled email.
     *
     * @param position the position, in the list, of the conversation
     */
    private void viewConversation(int position) {
        LogUtils.d(LOG_TAG, "ConversationListFragment.viewConversation(%d)", position);

        // Adapter positions include headers and special views, so both are subtracted. With one
        // header and no special views, position 5 is cursor row 4; a negative result means a
        // header was tapped.
        int cursorPosition = position - mRecyclerAdapter.getHeaderViewsCount() - mRecyclerAdapter.getSpecialViewsCount();

        if (cursorPosition < 0 || cursorPosition >= mRecyclerAdapter.getItemCount()) {
            return; //clicked on a header/footer
        }

        final ConversationCursor cursor = (ConversationCursor) mRecyclerAdapter.getItem(cursorPosition);
        if (cursor == null) {
            LogUtils.e(LOG_TAG,
                    "unable to open conv at cursor pos=%s cursor=%s getPositionOffset=%s",
                    position, cursorPosition, mRecyclerAdapter.getPositionOffset(position));
            return;
        }

        final Conversation conv = cursor.getConversation();

        // In a send-later folder a tap opens the scheduled email for editing instead of opening
        // the conversation.
        if (mFolder.isSendLater()) {
            String sendLaterUri = conv.messageListUri.toString();
            SendLaterDataProvider.getInstance().editSendLater(mActivity, mAccount, sendLaterUri);
        } else {

            // The cursor's own row becomes the conversation's position before the list scrolls to
            // it and the selection callback runs.
            conv.position = cursor.getPosition();

            setSelected(conv.position, true);
            mCallbacks.onConversationSelected(conv, false);
        }
    }

    /**
     * Sets the selected conversation to the position given here.
     * @param position the position of the conversation
     * @param different if the target conversation is different from the one that is currently
     * selected.
     */
    public void setSelected(int position, boolean different) {
        // Converts a cursor position to a raw list position by adding the adapter's offset for
        // that position.
        setRawSelected(position + mRecyclerAdapter.getPositionOffset(position), different);
    }

    /**
     * Sets the selected conversation to the raw position given here.
     * @param rawPosition the raw position of the conversation in the list
     * @param different if the target conversation is different from the one that is currently
     * selected.
     */
    public void setRawSelected(int rawPosition, boolean different) {
        // Scroll to the selected conversation.
        if (different) {
            // The list scrolls only when a different conversation was chosen.
            mRecyclerView.smoothScrollToPosition(rawPosition);
        }
    }

    /**
     * Scrolls the list to the top.
     */
    public void scrollToTop() {
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Returns the default list choice mode -- {@code CHOICE_MODE_NONE} for phones and
     * {@code CHOICE_MODE_SINGLE} for tablets.
     *
     */

    private static int getDefaultChoiceMode(boolean isTablet) {
        return isTablet ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE;
    }

    /**
     * Choice modes have no effect on the RecyclerView-based list.
     *
     * @param choiceMode
     */
    private void setChoiceMode(int choiceMode) {
    }

    private ConversationCursor getConversationListCursor() {
        return mCallbacks != null ? mCallbacks.getConversationListCursor() : null;
    }

    /**
     * Force-refresh the list of conversations.
     */
    public void requestListRefresh() {
        mRecyclerAdapter.notifyDataSetChanged();
    }

    public void requestDelete(
            int actionId,
            Collection<Conversation> conversations,
            DestructiveAction action,
            boolean showProgress) {
        // Optimistic UI update
        for (Conversation c : conversations) {
            // Each conversation is flagged for local deletion before the action runs, and the list
            // is then refreshed so the change shows at once.
            c.localDeleteOnUpdate = true;
        }
        action.performAction();
        mRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * Handle a folder update, switching the the folder displayed to the one passed in.
     * @param folder the folder to display
     */
    public void onFolderUpdated(Folder folder) {
        // The delayed loading runnable is scheduled at most once while pending; the flag is
        // cleared when the runnable runs or when contents are shown.
        if (!isCursorReadyToShow() && mLoadingViewPending == false) {
            // If we do not see the loading view in time, show it
            mHandler.postDelayed(mLoadingViewRunnable, LOADING_DELAY_MS);
            mLoadingViewPending = true;
        }

        mFolder = folder;

        // Swipe actions depend on the folder type, so they are recomputed for every new folder,
        // including null.
        setSwipeAction();

        // Pull-to-refresh is turned off for search results and on for every other list.
        mSwipeRefreshWidget.setEnabled(!ConversationListContext.isSearchResult(mViewContext));

        if (mFolder == null) {
            return;
        }

        mRecyclerAdapter.setFolder(mFolder);

        // A folder whose last sync failed is reported to the activity's error listener.
        if (!mFolder.wasSyncSuccessful()) {
            mErrorListener.onError(mFolder, false);
        }

        // The sync state decides mLoadingMore, which in turn decides whether the loading footer
        // stays visible.
        checkSyncStatus();
        // hide the loading footer if it's visible
        mRecyclerAdapter.setFooterVisibility(mLoadingMore);
    }

    public void onConversationListStatusUpdated() {
        onCursorUpdated();
        // Contents replace the loading view only when the cursor is ready and the minimum loading
        // time has passed or the loading view was never shown.
        if (isCursorReadyToShow() && mCanTakeDownLoadingView) {
            hideLoadingViewAndShowContents();
        }
    }

    private void hideLoadingViewAndShowContents() {
        final ConversationCursor cursor = getConversationListCursor();
        checkSyncStatus();
        // hide the loading footer if it's visible
        mRecyclerAdapter.setFooterVisibility(mLoadingMore);
        // Clearing the pending flag and removing the delayed runnable stops the loading view from
        // appearing after contents are already on screen.
        mLoadingViewPending = false;
        // Remove any pending callback to display the loading screen
        mHandler.removeCallbacks(mLoadingViewRunnable);
        // Send-later lists decide emptiness by the raw cursor count; other folders also require a
        // ready cursor and an adapter with no items.
        if (mFolder != null && mFolder.isSendLater()) {
            // SendLater emails are displayed differently.
            if (cursor != null && cursor.getCount() == 0) {
                showEmptyView();
            } else {
                showListView();
            }
        } else if (cursor != null && ConversationCursor.isCursorReadyToShow(cursor) &&
                mRecyclerAdapter.getItemCount() == 0) {
            showEmptyView();
        } else {
            showListView();
        }
    }

    private void setSwipeAction() {
        // Starts from the account's swipe setting. Accounts that isGmailAccount accepts get 0
        // (archive) when the removal preference is "archive" and the folder is not drafts, trash,
        // send-later or view-all, and 1 (delete) otherwise.
        boolean swipeInverted = RIQDefaultSharedPreferences.getInstance(mActivity).isMailSwipeInverted();
        // 0 = archive, 1 = delete, 2 = disabled
        int swipeAction = Settings.getSwipeSetting(mAccount.settings);

        if (AccountTypeUtil.getInstance(getActivity()).isGmailAccount(mAccount)) {
            //Map to archive enum.
            boolean archiveFeatureEnabledDirectly =
                    "archive".equals(MailPrefs.get(getActivity()).getGmailRemovalAction());

            if (archiveFeatureEnabledDirectly) {
                swipeAction = 1;
                if (mFolder == null
                        || (!(mFolder.isDraft() || mFolder.isTrash() || mFolder.isSendLater() || mFolder.isViewAll()))) {
                    swipeAction = 0;
                }
            } else {
                swipeAction = 1;
            }
        }

        // Swipe setting 2, or an account without the swipe-actions capability, turns swipe off entirely.
        if (swipeAction == 2 || (!mAccount.supportsCapability(UIProvider.AccountCapabilities.SWIPE_ACTIONS))) {
            //Prevent swipe from being overriden.
            mTouchHelperCallback.setDefaultSwipeDirs(0);
        } else if (mFolder == null || !mFolder.isTrash()) {
            // Trash folders skip this branch and always have swipe turned off.
            mTouchHelperCallback.setDefaultSwipeDirs(mSwipeEnabledFlags);
            // With no folder yet the swipe action stays remove_folder.
            int swipe = R.id.remove_folder;
            if (mFolder != null) {
                switch (swipeAction) {
                    case 0:
                        // Archive swipe needs archive support on the account and a folder that is
                        // not spam. A folder that can neither archive nor accept moved messages
                        // turns swipe off, while one that only accepts moved messages keeps
                        // remove_folder.
                        if (mAccount.supportsCapability(UIProvider.AccountCapabilities.ARCHIVE) && !mFolder.isSpam()) {
                            if (mFolder.supportsCapability(UIProvider.FolderCapabilities.ARCHIVE)) {
                                // If it's even possible to archive these messages, swipe =
                                // archive.
                                swipe = R.id.archive;
                            } else if (!mFolder.supportsCapability(UIProvider.FolderCapabilities.CAN_ACCEPT_MOVED_MESSAGES)) {
                                mTouchHelperCallback.setDefaultSwipeDirs(0);
                                swipe = 0;
                            }
                        } else {
                            mTouchHelperCallback.setDefaultSwipeDirs(0);
                            swipe = 0;
                        }
                        break;
                    // Delete mode uses delete everywhere except the outbox.
                    case 1:
                        swipe = R.id.delete;
                        // For the outbox, swiping in delete mode moves failed mail back to
                        // drafts instead of deleting it.
                        if (mFolder.isType(UIProvider.FolderType.OUTBOX)) {
                            swipe = R.id.discard_outbox;
                        }
                        break;
                    default:
                        mTouchHelperCallback.setDefaultSwipeDirs(0);
                        swipe = 0;
                }
            }
            // Reached only in the branch that allows swiping; the other branches leave the last
            // swipe action as it was.
            mTouchHelperCallback.setSwipeAction(swipe);
            mTouchHelperCallback.setSwipeInverted(swipeInverted);
        } else {
            mTouchHelperCallback.setDefaultSwipeDirs(0);
        }

        // The resolved setting is passed on in every branch, including when swipe is turned off.
        mTouchHelperCallback.setSwipeSetting(swipeAction);

        // snooze swipe is available only in folders that support it
        mTouchHelperCallback.setSnoozeEnabled(mFolder != null && mFolder.hasSnooze());
    }

    /**
     * Every change on the conversation list runs the full status update: cursor swap, analytics,
     * and the loading, empty or list choice.
     */
    private class ConversationCursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            onConversationListStatusUpdated();
        }
    }

    /**
     * Called after the cursor is initially loaded or an update from the ConversationCursor is
     * received.
     */
    private void onCursorUpdated() {
        // The method returns early until the callbacks and adapter exist, since an update can
        // arrive before onActivityCreated finishes.
        if (mCallbacks == null || mRecyclerAdapter == null) {
            // We've received this call before the activity is done
            // initializing, most likely on rotation.
            return;
        }

        final ConversationCursor newCursor = mCallbacks.getConversationListCursor();

        // Before a null cursor replaces a real one, the scroll position is saved so it can be
        // restored when a cursor returns.
        if (newCursor == null && mRecyclerAdapter.getCursor() != null) {
            // The current cursor is valid but the new one is null
            // Save last scrolled position to be restored on restarting this search
            saveLastScrolledPosition();
        }

        mRecyclerAdapter.swapCursor(newCursor);
        final int oldCursorHash = mConversationCursorHash;
        final int newCursorHash = newCursor == null ? 0 : newCursor.hashCode();
        // When the same cursor object comes back (equal non-zero hash), the adapter is told
        // explicitly that its data changed.
        if (oldCursorHash == newCursorHash && oldCursorHash != 0) {
            mRecyclerAdapter.notifyDataSetChanged();
        }
        mConversationCursorHash = newCursorHash;

        updateAnalyticsData(newCursor);

        if (newCursor != null) {
            final int count = newCursor.getCount();

            Bundle extras = newCursor.getExtras();
            if (extras != null) {
                // Missing extras set the total to 0, which stops scroll paging because no loaded
                // count is below 0.
                mFolderThreadCount = extras.getInt("cursor_total_threads", 0);
            } else {
                mFolderThreadCount = 0;
            }

            // The select button is enabled only when the cursor has rows, and the search header
            // shows the row count.
            enableSelectMode(count > 0);
            updateSearchResultHeader(count);
            if (count > 0) {
                // A non-empty cursor is marked seen and the saved scroll position is applied, at
                // most once per fragment.
                newCursor.markContentsSeen();
                restoreLastScrolledPosition();
            }
        }

        mCallbacks.getCurrentConversation();
    }

    private void checkSyncStatus() {
        // While the folder syncs, mLoadingMore stays true so no new page is requested; when sync
        // ends the refresh spinner stops and paging is allowed again.
        if (mFolder != null && mFolder.isSyncInProgress()) {
            LogUtils.d(LOG_TAG, "CLF.checkSyncStatus still syncing");
            mLoadingMore = true;
        } else {
            LogUtils.d(LOG_TAG, "CLF.checkSyncStatus done syncing");
            mSwipeRefreshWidget.setRefreshing(false);
            mLoadingMore = false;
        }
    }

    protected void showSyncStatusBar() {
        mSwipeRefreshWidget.setRefreshing(true);
    }

    protected void hideSyncStatusBar() {
        mSwipeRefreshWidget.setRefreshing(false);
    }

    private void saveLastScrolledPosition() {
        // Nothing is saved without a cursor or folder; the position is stored in the list handler
        // keyed by the folder's conversationListUri.
        if (mRecyclerAdapter.getCursor() == null || mFolder == null) {
            return;
        }

        // Save position to be restored on restarting this search
        final Parcelable listState = mLayoutManager.onSaveInstanceState();
        mActivity.getListHandler().setConversationListScrollPosition(mFolder.conversationListUri.toString(), listState);
    }

    private void restoreLastScrolledPosition() {
        // The saved state is looked up by the same folder key used by saveLastScrolledPosition,
        // and the restore is marked done even when nothing was saved.
        if (!mScrollPositionRestored && mFolder != null) {
            String key = mFolder.conversationListUri.toString();
            Parcelable listPosition = mActivity.getListHandler().getConversationListScrollPosition(key);

            if (listPosition != null) {
                mLayoutManager.onRestoreInstanceState(listPosition);
            }
            mScrollPositionRestored = true;
        }
    }

    @Override
    public void onSnoozedEmailListUpdated(Map<String, Long> emailIdToTimeMap) {
        // A null map is ignored; otherwise the shared id-to-snooze-time map is updated and the
        // folder controller refreshes so the rows show the new times.
        if (emailIdToTimeMap == null) {
            return;
        }

        //Map the snooze Time to email Id.
        ConversationSelectionSet.updateIdToSnoozeTimeHashMap(emailIdToTimeMap);

        //Refresh folders
        FolderController controller = mActivity.getFolderController();
        controller.requestFolderRefresh();
    }

    public void onSnoozeCancelled(Folder folder, Folder backTo, Collection<Conversation> conversations) {
        // Remove from the current folder and put back in the target folder
        final List<FolderOperation> ops = new ArrayList<>();
        // Two operations run in one update: remove from the given folder, then add to backTo.
        ops.add(new FolderOperation(folder, false));
        ops.add(new FolderOperation(backTo, true));

        // Send the update to the provider
        final ConversationUpdater updater = mActivity.getConversationUpdater();
        updater.assignFolder(ops, conversations, true, false, true);
    }

    public void onSnoozeCancelledError(String error) {
        String message = getString(R.string.error_unsnoozing_email_message);
        // An empty or null detail leaves just the base message; otherwise the toast reads "<base>.
        // <detail>". The same text is also logged as an error.
        if (!TextUtils.isEmpty(error)) {
            message = message + ". " + error;
        }

        Log.e(LOG_TAG, message);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSnoozeError(String error) {
        String message = getContext().getString(R.string.error_snoozing_email_message);
        if (!TextUtils.isEmpty(error)) {
            message = message + ". " + error;
        }

        Log.e(LOG_TAG, message);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void updateSnoozedEmailInfo() {
        // Only snooze folders fetch snoozed emails. The observer is attached again before
        // fetching, and an account with no data source id stops before the fetch.
        if (mFolder != null && mFolder.isSnooze()) {
            LiveDataUtils.reObserve(mSnoozeSelectionViewModel.getSnoozedEmailsLiveData(), this, mSnoozedEmailsResourceObserver);
            String dataSourceId = DataSourceManager.getDataSourceIdForAccount(getContext(), mAccount);
            if (dataSourceId == null) {
                return;
            }
            mSnoozeSelectionViewModel.fetchSnoozedEmails(dataSourceId);
        }
    }

    public void updateSendLaterEmails() {
        Bundle loaderArgs = new Bundle(1);
        loaderArgs.putString("send-later-email", mAccount.getEmailAddress());
        // restartLoader discards any earlier send-later loader so the list is always reloaded for
        // the current account address.
        getLoaderManager().restartLoader(1, loaderArgs, this);
    }

    @Override
    public void onRefresh() {
        TrackingClient.logClick("action_pull_refresh", "email_conversation_list");

        // A pull refresh always asks for snooze data (which only acts in snooze folders), reloads
        // send-later data in send-later folders, and refreshes every other folder.
        updateSnoozedEmailInfo();

        if (mFolder != null && mFolder.isSendLater()) {
            updateSendLaterEmails();
        }

        if (mFolder != null && !mFolder.isSendLater()) {
            FolderController controller = (FolderController) mActivity.getFolderController();
            controller.requestFolderRefresh();
        }
    }

    void onLoadMore() {
        // The request time is recorded even when loading is skipped, so onItemBind waits 60 s
        // either way. mLoadingMore, set by the caller, stays true until checkSyncStatus sees the
        // sync end.
        mLastLoadMoreRequest = System.currentTimeMillis();

        //load more should never get called for full sync accounts.
        //this is just a safety to make sure that we don't load on scroll.
        if (!AccountTypeUtil.getInstance(getContext()).isExchangeAccount(mAccount)) {
            mRecyclerView.post(mShowLoadingFooter);
            if (mListener != null) {
                mListener.onEmailLoadMore(mFolder);
            }
        }
    }

    private void updateAnalyticsData(ConversationCursor newCursor) {
        if (newCursor != null) {
            // Cold-start timing is logged once, when the first ready cursor arrives; an empty
            // first result also sends a "post_label_change" empty-state event.
            if (mInitialCursorLoading) {
                // If we are have a new cursor now loaded, and the old one wasn't loaded,
                // this is data we want to report to analytics.
                if (isCursorReadyToShow()){
                    final int numberOfConversations = newCursor.getCount();
                    if (numberOfConversations == 0) {
                        Analytics.getInstance().sendEvent("empty_state", "post_label_change", mFolder.getTypeDescription(), 0);
                    }
                    AnalyticsTimer timer = AnalyticsTimer.getInstance();
                    timer.logDuration(
                            "cold_start_to_list", true,
                            "cold_start_to_list",
                            "from_launcher", null);
                    boolean isAdRequest = mActivity.getFolderController().getFolder().isSearch();
                    if (isAdRequest) {
                        timer.logDuration(
                                "search_to_list", true,
                                "search_to_list", null, null);
                    }
                    mInitialCursorLoading = false;
                }
            } else {
                // After the initial load, a list that goes from some rows to none sends a
                // "post_delete" empty-state event.
                if (newCursor.getCount() == 0 && mConversationCursorLastCount > 0) {
                    Analytics.getInstance().sendEvent("empty_state", "post_delete", mFolder.getTypeDescription(), 0);
                }
            }
            // The stored count drives the post-delete check and the scroll paging limit; a null
            // cursor stores 0.
            mConversationCursorLastCount = newCursor.getCount();
        } else {
            mConversationCursorLastCount = 0;
        }
    }

    private boolean isCursorReadyToShow() {
        ConversationCursor cursor = getConversationListCursor();
        return ConversationCursor.isCursorReadyToShow(cursor);
    }

    /**
     * Opens the RSVP dialog for the latest message of the row. Any existing fragment tagged
     * "dialog" is removed in the same transaction, which is added to the back stack.
     */
    private void launchRsvpDialog(int position) {
        Uri msgUri = msgUriAtGivenPosition(position);
        if (msgUri != null) {
            EmailContent.Message msg = messageFromUri(msgUri);
            if (msg != null && getFragmentManager() != null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null){
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                RSVPDialogFragment.newInstance(msg.mId, msg.mMeetingInfo, msgUri, mFolder.id).show(ft, "dialog");
            }
        }
    }

    private Uri msgUriAtGivenPosition(int position) {
        // Same header and special-view adjustment as viewConversation; taps outside the cursor
        // range return null.
        int cursorPosition = position - mRecyclerAdapter.getHeaderViewsCount() - mRecyclerAdapter.getSpecialViewsCount();

        if (cursorPosition < 0 || cursorPosition >= mRecyclerAdapter.getItemCount()) {
            return null; //clicked on a header/footer
        }

        final ConversationCursor cursor = (ConversationCursor) mRecyclerAdapter.getItem(cursorPosition);
        if (cursor == null) {
            LogUtils.e(LOG_TAG,
                    "unable to open conv at cursor pos=%s cursor=%s getPositionOffset=%s",
                    position, cursorPosition, mRecyclerAdapter.getPositionOffset(position));
            return null;
        }
        final Conversation conv = cursor.getConversation();
        // The RSVP dialog works from the conversation's latest message, not its first.
        return conv.latestMessageUri;
    }

    private EmailContent.Message messageFromUri(Uri uri) {
        // The message id is the last path segment of the URI; a URI ending in 42 gives id 42, and
        // a non-numeric segment logs an error and returns null.
        long messageId = 0;
        try {
            messageId = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            LogUtils.e(LOG_TAG, e, "error in getting msg Id from conv.latestMessageUri");
            return null;
        }
        return EmailContent.Message.restoreMessageWithId(getContext(), messageId);
    }
}
