/*
 * Supplies one conversation-view fragment per page. Conversations come from the controller's
 * conversation list cursor; in singleton mode, or without a usable cursor, only the initial
 * conversation is shown, as a single page. Fragments are tagged by conversation id and found again
 * by that tag. They are added, re-attached or removed inside one transaction, which finishUpdate
 * commits and runs at once. The page listener maps the selected page back to a conversation and
 * tells the controller, and list changes from the controller refresh the pages only outside
 * singleton mode.
 */
package com.android.mail.browse;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.ui.ActivityController;
import com.android.mail.ui.RIQAbstractConversationViewFragment;

/**
 * The pages of the conversation pager: one conversation view per conversation of the list.
 * In singleton mode only the conversation opened is a page, until it has loaded.
 */
public class RIQConversationPagerAdapter extends PagerAdapter
        implements ViewPager.OnPageChangeListener {
    private final Resources mResources;
    private final FragmentManager mFragmentManager;
    private final Account mAccount;
    private final Folder mFolder;
    private final Conversation mInitialConversation;
    private ActivityController mController;
    private ViewPager mPager;
    private boolean mSingletonMode = true;
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    /**
     * In singleton mode the page set does not depend on the list, so list changes are ignored.
     */
    private final DataSetObserver mListObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            if (!mSingletonMode) {
                notifyDataSetChanged();
            }
        }
    };

    public RIQConversationPagerAdapter(Resources resources, FragmentManager fm, Account account,
            Folder folder, Conversation initialConversation) {
        mResources = resources;
        mFragmentManager = fm;
        mAccount = account;
        mFolder = folder;
        mInitialConversation = initialConversation;
    }

    public boolean matches(Account account, Folder folder) {
        // Both fields must be non-null; an adapter built without an account or folder never
        // matches.
        return mAccount != null && mFolder != null && mAccount.equals(account)
                && mFolder.equals(folder);
    }

    public void setSingletonMode(boolean enabled) {
        // Switching mode changes which source getCount reads, so the pager is told to recompute
        // its pages. Setting the same mode again does nothing.
        if (mSingletonMode != enabled) {
            mSingletonMode = enabled;
            notifyDataSetChanged();
        }
    }

    public boolean isSingletonMode() {
        return mSingletonMode;
    }

    /** Detached: the controller is gone, the pages no longer follow the list. */
    public boolean isDetached() {
        return mController == null;
    }

    public void setActivityController(ActivityController controller) {
        // Moves the list observer from the old controller to the new one, so only the current
        // controller's changes reach this adapter. Passing null detaches without a refresh.
        if (mController != null) {
            mController.unregisterConversationListObserver(mListObserver);
        }
        mController = controller;
        if (mController != null) {
            mController.registerConversationListObserver(mListObserver);
            notifyDataSetChanged();
        }
    }

    public void setPager(ViewPager pager) {
        // The same swap for the pager's page listener, so a replaced pager no longer reports
        // selections here.
        if (mPager != null) {
            mPager.removeOnPageChangeListener(this);
        }
        mPager = pager;
        if (mPager != null) {
            mPager.addOnPageChangeListener(this);
        }
    }

    private ConversationCursor getCursor() {
        if (mSingletonMode || mController == null) {
            return null;
        }
        final ConversationCursor cursor = mController.getConversationListCursor();
        // A closed cursor is treated as absent, which falls back to the single initial page.
        return cursor == null || cursor.isClosed() ? null : cursor;
    }

    @Override
    public int getCount() {
        final ConversationCursor cursor = getCursor();
        return cursor == null ? (mInitialConversation != null ? 1 : 0) : cursor.getCount();
    }

    private Conversation getConversationAt(int position) {
        final ConversationCursor cursor = getCursor();
        if (cursor == null) {
            return position == 0 ? mInitialConversation : null;
        }
        // This moves the shared cursor, so afterwards the cursor sits on whichever page was looked
        // up last.
        return cursor.moveToPosition(position) ? cursor.getConversation() : null;
    }

    /** The page of the conversation, or -1 (POSITION_NONE's sign) when it has none. */
    public int getConversationPosition(Conversation conversation) {
        if (conversation == null) {
            return -1;
        }
        final ConversationCursor cursor = getCursor();
        if (cursor == null) {
            return mInitialConversation != null && mInitialConversation.id == conversation.id
                    ? 0 : -1;
        }
        // A linear scan that stops when moveToPosition fails past the last row. Conversations are
        // compared by id, not by object.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            if (cursor.getConversation().id == conversation.id) {
                return i;
            }
        }
        return -1;
    }

    /** The conversation view of the page, if it has been made. */
    public Fragment getFragmentAt(int position) {
        final Conversation conversation = getConversationAt(position);
        return conversation == null ? null
                : mFragmentManager.findFragmentByTag(tagFor(conversation));
    }

    private static String tagFor(Conversation conversation) {
        // Tags tie a fragment to its conversation id, so the same conversation finds its fragment
        // again after the list order changes.
        return "conversation:" + conversation.id;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final Conversation conversation = getConversationAt(position);
        // All adds, attaches and removes made before the next finishUpdate share this one
        // transaction.
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = mFragmentManager.findFragmentByTag(tagFor(conversation));
        // An existing fragment with this tag is attached again instead of making a second view for
        // the same conversation.
        if (fragment != null) {
            mCurTransaction.attach(fragment);
        } else {
            fragment = RIQAbstractConversationViewFragment.newInstance(mAccount, mFolder,
                    conversation);
            mCurTransaction.add(container.getId(), fragment, tagFor(conversation));
        }
        // Pages other than the current one start with no menu and no user-visible hint, so only
        // the primary page contributes menu items.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Removes rather than detaches, so a page scrolled out of range loses its fragment and is
        // rebuilt if it returns.
        mCurTransaction.remove((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        final Fragment fragment = (Fragment) object;
        // The pager calls this repeatedly with the same page; returning early avoids toggling menu
        // visibility on every call.
        if (fragment == mCurrentPrimaryItem) {
            return;
        }
        if (mCurrentPrimaryItem != null) {
            mCurrentPrimaryItem.setMenuVisibility(false);
            mCurrentPrimaryItem.setUserVisibleHint(false);
        }
        if (fragment != null) {
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
        }
        mCurrentPrimaryItem = fragment;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committed while allowing state loss, then executed at once so the fragments' views
            // exist before the pager calls isViewFromObject.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches a page view to its fragment by comparing the fragment's root view by identity.
        return ((Fragment) object).getView() == view;
    }

    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof RIQAbstractConversationViewFragment)) {
            return POSITION_NONE;
        }
        final int position = getConversationPosition(
                ((RIQAbstractConversationViewFragment) object).getConversation());
        // Pages whose conversation is still in the list move to its new position. Others get
        // POSITION_NONE and are destroyed.
        return position >= 0 ? position : POSITION_NONE;
    }

    @Override
    public Parcelable saveState() {
        // Returns no saved state; the pages are rebuilt from the conversation source.
        return null;
    }

    @Override
    public void onPageSelected(int position) {
        if (mController != null) {
            final Conversation conversation = getConversationAt(position);
            if (conversation != null) {
                mController.setCurrentConversation(conversation);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public String toString() {
        return "[RIQConversationPagerAdapter singleton=" + mSingletonMode + " count="
                + getCount() + "]";
    }
}
