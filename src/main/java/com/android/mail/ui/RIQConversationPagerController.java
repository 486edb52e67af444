package com.android.mail.ui;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.mail.browse.RIQConversationPagerAdapter;
import com.android.mail.graphics.PageMarginDrawable;
import com.android.mail.providers.Account;
import com.android.mail.providers.Conversation;
import com.android.mail.providers.Folder;
import com.android.mail.utils.LogUtils;
import com.android.mail.utils.Utils;
import com.calvovik.android.R;

/**
 * Shows conversations in a ViewPager, owning one adapter per show and swapping it out when the
 * account or folder changes.
 */
public class RIQConversationPagerController {
    private ActivityController mActivityController;

    private FragmentManager mFragmentManager;

    private ViewPager mPager;
    private RIQConversationPagerAdapter mPagerAdapter;

    private boolean mShown;
    private boolean mInitialConversationLoading;

    private final DataSetObservable mLoadedObservable = new DataSetObservable();

    public RIQConversationPagerController(RestrictedActivity activity,
            ActivityController controller) {
        mFragmentManager = activity.getFragmentManager();
        mPager = (ViewPager) activity.findViewById(R.id.riq_conversation_pager);
        mActivityController = controller;
        setupPageMargin(activity.getActivityContext());
    }

    public void show(Account account, Folder folder, Conversation conv, boolean shouldAnimate) {
        // Keep track of when the initial conversation has loaded. This state
        // should be tracked independently of mShown in case the current
        // conversation is already inserted on the same run of the message
        // loop that we're showing the conversation.
        mInitialConversationLoading = true;

        // Already showing?
        if (mShown) {
            // Swipe to the conversation if the current adapter already holds it.
            LogUtils.d("ConvPager", "IN CPC.show, but already shown");

            // A detached adapter or one for another account or folder can't be reused, so the
            // pager is rebuilt below.
            if (mPagerAdapter != null &&
                    mPagerAdapter.matches(account, folder) && !mPagerAdapter.isDetached()) {
                final int pos = mPagerAdapter.getConversationPosition(conv);
                if (pos >= 0) {
                    // We can swipe to the right conversation
                    mPager.setCurrentItem(pos);
                    // Returning here keeps the existing adapter and only moves the pager to the
                    // conversation.
                    return;
                }
            }

            // We are showing, and there was no short-circuit to the already showing conv. So
            // this is not just a folder update: cleanup and reinit
            cleanup();
        }

        // Visibility is set only when animating, so a caller passing false must manage the pager
        // visibility itself.
        if (shouldAnimate) {
            mPager.setVisibility(View.VISIBLE);
        }

        final FragmentManager fm = mFragmentManager;
        mPagerAdapter = new RIQConversationPagerAdapter(mPager.getResources(), fm, account, folder,
                conv);
        // The adapter starts in cursor mode, so onConversationSeen has no singleton switch to make
        // for a pager built here.
        mPagerAdapter.setSingletonMode(false);
        mPagerAdapter.setActivityController(mActivityController);
        mPagerAdapter.setPager(mPager);

        LogUtils.d("ConvPager", "IN CPC.show, adapter=%s", mPagerAdapter);

        Utils.sConvLoadTimer.mark("pager init");
        LogUtils.d("ConvPager", "init pager adapter, count=%d initialConv=%s adapter=%s",
                mPagerAdapter.getCount(), conv, mPagerAdapter);
        // The adapter must be set before setCurrentItem, since the position is only valid within
        // this adapter.
        mPager.setAdapter(mPagerAdapter);
        int pos = mPagerAdapter.getConversationPosition(conv);
        // A negative position means the conversation isn't in the adapter, and the pager keeps its
        // default first page.
        if (pos >= 0) {
            LogUtils.d("ConvPager", "*** pager fragment init pos=%d", pos);
            mPager.setCurrentItem(pos);
        }
        Utils.sConvLoadTimer.mark("pager setAdapter");

        // Set last so a repeated show during setup still sees the old state.
        mShown = true;
    }

    /**
     * @param animate whether or not to hide the pager view.
     */
    public void hide(final boolean animate) {
        // Calling hide twice is harmless; only the first call clears the adapter.
        if (!mShown) {
            LogUtils.d("ConvPager", "IN CPC.hide, but already hidden");
            return;
        }

        mShown = false;

        if (animate) {
            mPager.setVisibility(View.GONE);
        }

        LogUtils.d("ConvPager",
                "IN CPC.hide, clearing adapter and unregistering list observer");
        // The pager drops the adapter before cleanup detaches it, so the pager never holds an
        // adapter whose pager and controller are null.
        mPager.setAdapter(null);
        cleanup();
    }

    public boolean isInitialConversationLoading() {
        return mInitialConversationLoading;
    }


    public void onDestroy() {

        cleanup();

    }

    /**
     * Detaches the controller and pager from the pager adapter and clears it.
     */
    private void cleanup() {
        // Null when not shown or already cleaned up, so repeated calls from hide and onDestroy do
        // nothing.
        if (mPagerAdapter != null) {
            mPagerAdapter.setActivityController(null);
            mPagerAdapter.setPager(null);
            mPagerAdapter = null;
        }
    }

    /**
     * Called when a conversation is seen; only the first call after show notifies the loaded
     * observers.
     */
    public void onConversationSeen() {
        if (mPagerAdapter == null) {
            // Not currently showing, nothing to do
            return;
        }
        if (mPagerAdapter.isSingletonMode()) {
            LogUtils.i("ConvPager", "IN pager adapter, finished loading "
                    + "primary conversation, switching to cursor mode to load other conversations");
            // The individual pager adapter has loaded the target conversation, now reload
            // with the full cursor
            mPagerAdapter.setSingletonMode(false);
        }
        // The flag is cleared before notifying, so observers that call
        // isInitialConversationLoading see false.
        if (mInitialConversationLoading) {
            mInitialConversationLoading = false;
            mLoadedObservable.notifyChanged();
        }
    }

    public void unregisterConversationLoadedObserver(DataSetObserver observer) {
        mLoadedObservable.unregisterObserver(observer);
    }

    private void setupPageMargin(Context context) {
        // Create a margin drawable with an appropriate margin size and color. This drawable will
        // be used to represent the margin held between fragments in the ViewPager. The divider
        // comes from the current theme, the gutter width and color from resources.
        final TypedArray a = context.obtainStyledAttributes(new int[] {
                android.R.attr.listDivider,
        });
        final Drawable divider = a.getDrawable(0);
        // Recycled right after reading, since the TypedArray can't be used afterwards.
        a.recycle();

        final int dividerWidth = context.getResources().getDimensionPixelOffset(
                R.dimen.conversation_page_gutter);

        final Drawable pageMarginDrawable = new PageMarginDrawable(divider, dividerWidth,
                0, dividerWidth, 0,
                ContextCompat.getColor(context, R.color.conversation_view_background_color));
        // Example: a 2 px divider with a 10 px gutter gives 2 + 2 * 10 = 22 px between pages.
        final int pageMargin = pageMarginDrawable.getIntrinsicWidth() + 2 * dividerWidth;
        mPager.setPageMargin(pageMargin);
        mPager.setPageMarginDrawable(pageMarginDrawable);
    }

    RIQAbstractConversationViewFragment getCurrentFragment() {
        // Returns null while the pager is hidden, even if an adapter is still set.
        if (mPager.getVisibility() != View.VISIBLE) {
            return null;
        }
        final int position = mPager.getCurrentItem();
        return mPagerAdapter != null ?
                (RIQAbstractConversationViewFragment) mPagerAdapter.getFragmentAt(position) : null;
    }
}
