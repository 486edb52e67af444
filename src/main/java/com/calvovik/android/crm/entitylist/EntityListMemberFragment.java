/*
 * Shows one member of a list as a two-tab pager, with a stream page and a fields page, and sets
 * the activity title from the list's name, which a CursorLoader reads on each resume. If the
 * fragment stays resumed for two seconds, it also starts UpdateLastTimeStreamVisitedLoader with
 * the list id, the member id and the time taken when the view was built. The add-event menu item
 * stays hidden until the stream page reports through onLoadFinished() that it has loaded. Menu
 * actions ask the host activity to open an add fragment and attach the stream page as that
 * fragment's listener. The host must implement EntityListMemberFragmentListener and
 * RIQFragmentHost, and onPrepareOptionsMenu casts it to MainActivity.
 */
package com.calvovik.android.crm.entitylist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.crm.elmstream.EntityListMemberAddCommentFragment;
import com.calvovik.android.crm.elmstream.EntityListMemberAddEventFragment;
import com.calvovik.android.crm.elmstream.EntityListMemberStreamFragment;
import com.calvovik.android.data.loader.UpdateLastTimeStreamVisitedLoader;
import com.calvovik.android.data.providers.EntityLists;
import com.calvovik.tracking.TrackingClient;

public class EntityListMemberFragment extends Fragment
    implements LoaderManager.LoaderCallbacks, EntityListMemberStreamFragment.OnLoadFinishedListener {

    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on; onPause destroys both.
     */
    private static final int LOADER_ENTITY_LIST = 1;
    private static final int LOADER_ENTITY_LIST_MEMBER_UPDATE = 2;

    private Context mApplicationContext;

    private String mMemberId;
    private String mListId;

    private EntityListMemberStreamFragment mEntityListMemberStreamFragment;

    /**
     * onResume posts the runnable and onPause removes it, so the update loader starts only if the
     * fragment stays resumed for the full delay.
     */
    private Runnable mReadRunnable;
    private Handler mReadHandler = new Handler();

    private EntityListMemberFragmentListener mListener;

    private MenuItem mMenuAddEvent;

    /**
     * Reset to false in each onCreateView and set true by the stream page's callback;
     * onPrepareOptionsMenu uses it to gate the add-event item.
     */
    private boolean mLoadFinished;

    private RIQToolbarController mToolbarController;
    /**
     * Captured once per view creation, so every delayed update from the same view passes the same
     * time.
     */
    private Long mNow;

    /**
     * The two argument keys must match the ones onCreate reads back.
     */
    public static EntityListMemberFragment newInstance(String listId, String memberId) {
        EntityListMemberFragment fragment = new EntityListMemberFragment();
        Bundle args = new Bundle();
        args.putString("list_id", listId);
        args.putString("member_id", memberId);
        fragment.setArguments(args);
        return fragment;
    }

    public EntityListMemberFragment() { }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // An already set listener is kept; otherwise the context must implement the interface, or
        // attaching fails.
        if (mListener == null) {
            if (context instanceof EntityListMemberFragmentListener) {
                mListener = (EntityListMemberFragmentListener) context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
        mApplicationContext = context.getApplicationContext();

        // A host that is not an RIQFragmentHost is reported as a ClassCastException naming the
        // context.
        try {
            mToolbarController = ((RIQFragmentHost) context).getToolbarController();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RIQFragmentHost");
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        // Shadow is turned off while this fragment is visible and turned back on in onDestroyView.
        if (mToolbarController != null) {
            mToolbarController.setShadowEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // hide parent title
        getActivity().setTitle("");

        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true);

        mListId = getArguments().getString("list_id");
        mMemberId = getArguments().getString("member_id");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("MemberStream");

        View v = inflater.inflate(R.layout.fragment_entity_list_member, container, false);
        // Reset here because a rebuilt view gets new pages, which must report their load again
        // before the add-event item is shown.
        mLoadFinished = false;

        final TabLayout tabLayout = (TabLayout) v.findViewById(R.id.sliding_tabs);
        final ViewPager viewPager = (ViewPager) v.findViewById(R.id.viewpager);

        // The child fragment manager keeps the pages nested in this fragment's lifecycle.
        viewPager.setAdapter(new EntityListMemberPagerAdapter(getChildFragmentManager()));

        tabLayout.setupWithViewPager(viewPager);

        mNow = System.currentTimeMillis();

        // Makes onPrepareOptionsMenu run again with mLoadFinished false, which hides the add-event
        // item.
        getActivity().invalidateOptionsMenu();

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Uses restart rather than init because onPause destroys this loader, so each resume
        // reloads the title.
        getLoaderManager().restartLoader(LOADER_ENTITY_LIST, null, this);
        mReadRunnable = new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(LOADER_ENTITY_LIST_MEMBER_UPDATE, null, EntityListMemberFragment.this);
            }
        };
        // The delay is 2000 ms; a pause before it ends cancels the update.
        mReadHandler.postDelayed(mReadRunnable, 2000L);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MainActivity activity = (MainActivity) getActivity();
        boolean isDrawerOpen = activity != null && activity.isDrawerOpen();
        // mMenuAddEvent comes from onCreateOptionsMenu; the item is shown only while the drawer is
        // closed and the stream has loaded.
        mMenuAddEvent.setVisible(!isDrawerOpen && mLoadFinished);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stream_menu, menu);
        mMenuAddEvent = menu.findItem(R.id.action_add_event);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each action gets the add fragment back from the listener and sets the stream page as its
        // listener; call and meeting also pass the stream page's getOnePersonId().
        switch(item.getItemId()) {
            case R.id.add_comment:
                mListener
                        .onAddComment(mListId, mMemberId)
                        .setListener(mEntityListMemberStreamFragment);
                return true;
            case R.id.add_call:
                mListener
                        .onLogCall(mListId, mMemberId, mEntityListMemberStreamFragment.getOnePersonId())
                        .setListener(mEntityListMemberStreamFragment);
                return true;
            case R.id.add_meeting:
                mListener
                        .onLogMeeting(mListId, mMemberId, mEntityListMemberStreamFragment.getOnePersonId())
                        .setListener(mEntityListMemberStreamFragment);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling the runnable before destroying the loaders keeps a pending post from starting
        // the update loader after the pause.
        mReadHandler.removeCallbacks(mReadRunnable);
        getLoaderManager().destroyLoader(LOADER_ENTITY_LIST);
        getLoaderManager().destroyLoader(LOADER_ENTITY_LIST_MEMBER_UPDATE);
    }

    @Override
    public void onDestroyView() {
        if(mToolbarController != null) {
            mToolbarController.setShadowEnabled(true);
        }
        super.onDestroyView();
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        Loader loader = null;

        switch(id) {
            case LOADER_ENTITY_LIST:
                // Selects every column of the EntityLists rows whose riq_id equals this list id;
                // onLoadFinished uses only the first row.
                loader = new CursorLoader(
                        getActivity(),
                        EntityLists.CONTENT_URI,
                        null,
                        "riq_id = ?",
                        new String[]{ mListId },
                        null);
                break;
            case LOADER_ENTITY_LIST_MEMBER_UPDATE:
                // Gets the application context stored in onAttach, plus both ids and mNow.
                loader = new UpdateLastTimeStreamVisitedLoader(mApplicationContext, id, mListId, mMemberId, mNow);
                break;
            default:
                throw new IllegalArgumentException("unknown loader id " + id);
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        switch(loader.getId()) {
            case LOADER_ENTITY_LIST:
                // The "name" column of the first row becomes the title; an empty name leaves the
                // blank title set in onCreate. The cursor is closed only when it had a first row.
                Cursor cListData = (data instanceof Cursor) ? (Cursor) data : null;
                if (cListData != null && cListData.moveToFirst()) {
                    String listName = cListData.getString(cListData.getColumnIndex("name"));
                    if (!TextUtils.isEmpty(listName)) {
                        getActivity().setTitle(listName);
                    }
                    cListData.close();
                }
                break;
            case LOADER_ENTITY_LIST_MEMBER_UPDATE:
                // not needed
                break;
        }
    }

    @Override
    public void onLoadFinished() {
        if (getActivity() != null) {
            mLoadFinished = true;
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // not needed
    }

    /**
     * Each method returns the fragment it opened, so onOptionsItemSelected can chain setListener
     * onto the result.
     */
    public interface EntityListMemberFragmentListener {
        EntityListMemberAddEventFragment onLogCall(String listId, String entityId, String personId);
        EntityListMemberAddEventFragment onLogMeeting(String listId, String entityId, String personId);
        EntityListMemberAddCommentFragment onAddComment(String listId, String entityId);
    }

    /**
     * Pages are fixed: position 0 is the stream and position 1 is the fields view; titles and
     * items use the same positions.
     */
    private class EntityListMemberPagerAdapter extends FragmentStatePagerAdapter {

        public EntityListMemberPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /** Returns the page title for the top indicator */
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.stream);
                case 1:
                    return getString(R.string.fields);
                default:
                    return null;
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // getItem runs only when the manager has no saved page, so it also records the
                    // stream page and registers this fragment for its load callback.
                    mEntityListMemberStreamFragment = EntityListMemberStreamFragment.newInstance(mListId, mMemberId, Long.MAX_VALUE);
                    mEntityListMemberStreamFragment.setOnLoadFinishedListener(EntityListMemberFragment.this);
                    return mEntityListMemberStreamFragment;
                case 1:
                    return EntityListMemberFieldsFragment.newInstanceFromMember(mListId, mMemberId);
                default:
                    return null;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            // FragmentStatePagerAdapter can restore page 0 from saved state without calling
            // getItem, so the reference and listener are set again here.
            if (position == 0) {
                mEntityListMemberStreamFragment = (EntityListMemberStreamFragment) item;
                mEntityListMemberStreamFragment.setOnLoadFinishedListener(EntityListMemberFragment.this);
            }
            return item;
        }

        /** Returns the number of views available. */
        @Override
        public int getCount() {
            // Must match the cases handled in getPageTitle and getItem.
            return 2;
        }
    }

}
