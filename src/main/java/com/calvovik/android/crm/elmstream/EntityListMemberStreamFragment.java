/*
 * Shows one member of an entity list as a scrolling event stream, driven by three loaders picked
 * by id: 2 loads stream pages, 3 loads users for the filter view, and 4 expands a tapped event
 * into several events. onCreateView starts loaders 2 and 3. Refresh, closing the filter and
 * scrolling to the bottom restart loader 2: a start time of 0 replaces the adapter's stream, and a
 * nonzero one merges in older events. mLoadingStream and mEndOfStream keep scrolling from asking
 * for a page while one is loading or after an empty page. An event posted locally is held until
 * the next full reload puts it at the top.
 */
package com.calvovik.android.crm.elmstream;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entitylist.UserPickerAdapter;
import com.calvovik.android.data.loader.EntityListsExpandedEventsLoader;
import com.calvovik.android.data.loader.StreamLoader;
import com.calvovik.android.data.loader.UserPickerLoader;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.android.ui.ViewUtil;
import com.calvovik.dto.client.AbstractEventStubDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.StreamGroupDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EntityListMemberStreamFragment extends Fragment
		implements EntityListMemberStreamFilterView.EntityListMemberStreamFilterViewListener,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener,
		LoaderManager.LoaderCallbacks, StreamItemPostedListener {

	public interface OnLoadFinishedListener {
		void onLoadFinished();
	}

	private String mListId;
	private String mMemberId;
	private EntityListMemberStreamAdapter mAdapter;
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	private EntityListMemberStreamFilterView mFilterView;
	private TextView mFilterTitle;
	private OnLoadFinishedListener mOnLoadFinishedListener;
	private ListView mListView;
	/**
	 * Set from the moment a stream load is requested until onFinishedStreamLoader or onLoaderReset
	 * clears it; onScroll asks for no page while it is set.
	 */
	private boolean mLoadingStream = false;
	/**
	 * Set once a loaded page has no events, and cleared only by refresh, so scrolling stops paging
	 * at the end.
	 */
	private boolean mEndOfStream = false;
	private MainActivity mActivity;
	private ImageView mFilterArrow;
	private ViewGroup mRootLayout;
	/**
	 * Attached to the list only while an older page is loading.
	 */
	private View mLoadingFooter = null;
	private UserPickerAdapter mScopedPersonAdapter;
	private View mEmptyView;
	/**
	 * Times how long the stream takes to appear. It is started in onCreate, restarted on refresh,
	 * and stopped and logged after the next full load.
	 */
	private StopWatch mStopWatch = new StopWatch("timed_open_stream");
	/**
	 * Event posted here that the server stream may not include yet; every full reload clears it.
	 */
	private EventStubDTO mNewEvent;
	/**
	 * Last tapped event. Loader 4 reads it when created, and onLoadFinished swaps it for the
	 * loaded events.
	 */
	private EventStubDTO mCurrentSelectedEvent;

	@Override
	public void onStreamItemPosted(EventStubDTO event) {
		// Only stored here; it shows up at the next full reload, whose start time is 0.
		mNewEvent = event;
	}

	/**
	 * The ids are read back in onCreate; last_visited is stored but never read in this class.
	 */
	public static EntityListMemberStreamFragment newInstance(String listId, String memberId,
	        long lastVisitedTimestamp) {
		EntityListMemberStreamFragment fragment = new EntityListMemberStreamFragment();
		Bundle args = new Bundle();
		args.putString("list_id", listId);
		args.putString("member_id", memberId);
		args.putLong("last_visited", lastVisitedTimestamp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);

		// This only warns; the loaders still start with the missing ids.
		if (TextUtils.isEmpty(mListId) || TextUtils.isEmpty(mMemberId)) {
			Toast.makeText(getActivity(), "Missing list/member information, no stream", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onCreate(Bundle args) {
		mStopWatch.start();

		// getArguments is null unless the arguments were set, so build the fragment through
		// newInstance.
		Bundle bundle = getArguments();
		mListId = bundle.getString("list_id");
		mMemberId = bundle.getString("member_id");

		super.onCreate(args);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
		View v;
		// With no container, no view is built and no loaders are started.
		if (container == null) {
			return null;
		} else {
			v = inflater.inflate(R.layout.fragment_entity_list_member_stream, container, false);
		}
		mRootLayout = (ViewGroup)v;
		mSwipeRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.swipe_container);
		ViewUtil.setupSwipeRefreshLayout(mSwipeRefreshLayout);
		mFilterView = (EntityListMemberStreamFilterView)v.findViewById(R.id.filterLayout);
		mFilterView.setListener(this);
		mFilterTitle = (TextView)v.findViewById(R.id.filterTitle);
		mFilterArrow = (ImageView)v.findViewById(R.id.filterArrow);
		v.findViewById(R.id.filterBar).setOnClickListener(this);

		mScopedPersonAdapter = new UserPickerAdapter(getActivity());

		mListView = (ListView)mSwipeRefreshLayout.findViewById(R.id.list_view);
		mLoadingFooter = inflater.inflate(R.layout.loading_footer, mListView, false);

		mActivity = (MainActivity)getActivity();
		mAdapter = new EntityListMemberStreamAdapter(mActivity, this);
		mEmptyView = v.findViewById(R.id.empty_stream_view);

		// Adding a footer before setAdapter lets the ListView accept footers later on older
		// platforms. It is removed at once and added back only while a page loads.
		mListView.addFooterView(mLoadingFooter);
		mListView.setAdapter(mAdapter);
		mListView.removeFooterView(mLoadingFooter);

		// Hides the list behind the refresh spinner until loader 2 delivers.
		showLoadingStream();
		mLoadingStream = true;

		mSwipeRefreshLayout.setOnRefreshListener(this);
		mListView.setOnScrollListener(this);

		Bundle b = new Bundle();
		// onCreateStreamLoader reads only "oldest", so this request has start time 0 and is a full
		// load.
		b.putBoolean("pulled", true);
		// initLoader reuses an existing loader with the same id instead of creating a new one.
		getLoaderManager().initLoader(2, b, this);
		getLoaderManager().initLoader(3, null, this);

		return v;
	}

	public void setOnLoadFinishedListener(OnLoadFinishedListener listener) {
		mOnLoadFinishedListener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.filterBar) {
			TrackingClient.logClick("btn_toggle_filter", "MemberStream");
			// The filter may grow over the rest of the root. For example, a 1200-pixel root with
			// the filter at y 200 gives 1000.
			mFilterView.setExpandedHeight((int)(mRootLayout.getHeight() - mFilterView.getY()));
			if (mFilterView.toggle()) {
				mFilterArrow.setImageResource(R.drawable.riq_arrow_up);
			} else {
				mFilterArrow.setImageResource(R.drawable.riq_arrow_down);
			}
		} else if (v instanceof EntityListMemberEventItem) {
			if (!this.isAdded()) {
				return;
			}
			// Dropping the listener keeps repeated taps on this item from starting a second
			// expansion or opening a second fragment.
			v.setOnClickListener(null);
			EntityListMemberEventItem item = (EntityListMemberEventItem)v;
			mCurrentSelectedEvent = item.getEvent();
			// Expandable items are replaced in place by loader 4's events; other items open a
			// detail fragment, but only while the fragment is resumed.
			if (item.isExpandable()) {
				// restartLoader, not initLoader, so each tap builds a new loader for the current
				// selected event.
				getLoaderManager().restartLoader(4, null, this);
			} else if (isResumed()) {
				StreamViewDTO streamView = mAdapter.getStreamView();
				EntityListMemberEventFragment fragment = EntityListMemberEventFragment
						.newInstanceWithEvent(streamView.getListId(), mCurrentSelectedEvent.getMemberId(),
								mCurrentSelectedEvent.getBodyResourceId(), mCurrentSelectedEvent,
								streamView);
				mActivity.showContentFragment(fragment);
			}
		}
	}

	@Override
	public void onDestroyView() {
		mListView.setOnScrollListener(null);
		// Destroys all three loaders so none delivers into views that are being torn down.
		getLoaderManager().destroyLoader(2);
		getLoaderManager().destroyLoader(3);
		getLoaderManager().destroyLoader(4);
		KeyboardUtil.dismissKeyboard(getActivity(), getView());
		super.onDestroyView();
	}

	public void showStream() {
		mSwipeRefreshLayout.setRefreshing(false);
		// Fades the list in from fully transparent over the platform's short animation time.
		mListView.setAlpha(0);
		mListView.setVisibility(View.VISIBLE);
		mListView.animate().alpha(1)
				.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
	}

	public void showLoadingStream() {
		mSwipeRefreshLayout.setRefreshing(true);
		mListView.setVisibility(View.GONE);
	}

	@SuppressWarnings("unchecked")
    @Override
	public Loader onCreateLoader(int id, Bundle args) {
		// 2: member stream, 3: user picker, 4: expanded events
		switch (id) {
		case 2:
			return onCreateStreamLoader(args);
		case 3:
			return new UserPickerLoader(getActivity(), mListId);
		case 4:
			return new EntityListsExpandedEventsLoader(getContext(), mCurrentSelectedEvent);
		default:
			throw new IllegalArgumentException("unknown loader id " + id);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onLoadFinished(Loader loader, Object data) {
		switch (loader.getId()) {
		case 2:
			onFinishedStreamLoader((StreamLoader)loader, (StreamViewDTO)data);
			break;
		case 3:
			// Passed on even when null; the person adapter is refilled only for a non-null list.
			mFilterView.setReferencedUsers((List)data);
			if (data != null) {
				mScopedPersonAdapter.clear();
				mScopedPersonAdapter.addAll((List)data);
			}
			break;
		case 4:
			List<EventStubDTO> events = (List<EventStubDTO>)data;
			if (isAdded() && mAdapter != null && events != null && !events.isEmpty()) {
				// The events take the tapped event's place in order. If the tapped event is at
				// index 5 and three events come back, they fill 5, 6 and 7, and later items move
				// down by two.
				int selectedItemIndex = mAdapter.getPosition(mCurrentSelectedEvent);
				// If the adapter no longer holds the event, for example after a reload, the result
				// is dropped.
				if (selectedItemIndex != -1) {
					mAdapter.remove(mCurrentSelectedEvent);
					for (EventStubDTO event: events) {
						mAdapter.insert(event, selectedItemIndex++);
					}
				}
			}
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case 2:
			// The adapter is dropped and the list emptied; onScroll and the paging merge check
			// mAdapter for null.
			mAdapter = null;
			mListView.setAdapter(null);
			showStream();
			mLoadingStream = false;
			break;
		}
	}

	private Loader onCreateStreamLoader(Bundle args) {
		mLoadingStream = true;
		long startTime = 0;
		// Loading older than the oldest timestamp 1000 gives a start time of 999. Without
		// "oldest", or with 0, the start time stays 0, which the finish handler treats as a full
		// reload.
		if (args != null) {
			long olderThan = args.getLong("oldest", 0);
			if (olderThan != 0) {
				startTime = olderThan - 1;
			}
		}

		// Filters are read each time the loader is created, so restarting loader 2 applies the
		// current selection.
		List<String> eventTypes = mFilterView.getSelectedEventTypes();
		List<String> collaborators = mFilterView.getCollaborators();
		List<String> pointsOfContacts = mFilterView.getPointsOfContacts();
		int filterCount = eventTypes.size() + collaborators.size() + pointsOfContacts.size();

		// Counts all three filter kinds together. For example, 2 event types plus 1 collaborator
		// give "3" through the plural resource.
		String filterTitle = filterCount > 0
							 ? getResources().getQuantityString(R.plurals.filters_applied, filterCount, filterCount)
							 : getResources().getString(R.string.no_filter_applied);

		mFilterTitle.setText(filterTitle);

		return new StreamLoader(getActivity(), mListId, mMemberId,
				eventTypes, collaborators, pointsOfContacts, startTime);
	}

	@SuppressWarnings("unchecked")
	private void onFinishedStreamLoader(StreamLoader loader, StreamViewDTO streamView) {
		// A start time of 0 marks a full reload; any other start time is an older page to merge.
		if (loader.getStartTime() == 0) {
			//check if user already create a new note, if so, add it manually to the events.
			if (mNewEvent != null && streamView != null && streamView.getGroups() != null && !streamView.getGroups().isEmpty()) {
				StreamGroupDTO streamGroup = streamView.getGroups().get(0);
				if (streamGroup != null && streamGroup.getEvents() != null) {
					if (streamGroup.getEvents().isEmpty()) {
						streamGroup.getEvents().add(mNewEvent);
					} else {
						AbstractEventStubDTO firstEvent = streamGroup.getEvents().get(0);
						//make sure it's not the last event retrieved at server side.
						if (firstEvent.getEventKey() != null && !firstEvent.getEventKey().equals(mNewEvent.getEventKey())) {
							streamGroup.getEvents().add(0, mNewEvent);
						}
					}
				}
			}

			//Sync person objects in newest fetch into filter view for updated filter info.
			List<PersonDTO> personDTOList = new ArrayList<PersonDTO>();
			if (streamView != null && streamView.getGroups() != null && !streamView.getGroups().isEmpty()) {
				StreamGroupDTO streamGroup = streamView.getGroups().get(0);
				if (streamGroup.getPersonIds() != null && streamView.getPersonIdToName() != null) {
					for (String personId : streamGroup.getPersonIds()) {
						if (!TextUtils.isEmpty(streamView.getPersonIdToName().get(personId))) {
							PersonDTO personDTO = new PersonDTO();
							personDTO.setId(personId);
							personDTO.addProperty("name", streamView.getPersonIdToName().get(personId));
							personDTOList.add(personDTO);
						}
					}
					Collections.sort(personDTOList, new PersonDTOUtil.PersonByNameComparator());
				}
			}
			mFilterView.setPointsOfContacts(personDTOList);

			mNewEvent = null;
			// Replaces the adapter's whole stream, even with null.
			mAdapter.setStreamView(streamView);
			showStream();

			if (streamView == null) {
				Toast.makeText(getActivity(), R.string.failed_to_load, Toast.LENGTH_SHORT).show();
			}
			// The empty view shows when there is no first group or its event list is null.
			if (streamView == null || streamView.getGroups() == null || streamView.getGroups().size() < 1 ||
					streamView.getGroups().get(0).getEvents() == null) {
				mEmptyView.setVisibility(View.VISIBLE);
			} else {
				mEmptyView.setVisibility(View.GONE);
			}

			// Only the first full load after a start or restart is logged.
			if (mStopWatch.isRunning()) {
				// time the stopwatch and send the event for this fragment
				mStopWatch.stop();
				TrackingClient.logTimeMeasurement(mStopWatch);
			}
		} else if (mAdapter != null) {
			mAdapter.mergeStream(streamView);
		}

		// The end is reached when a non-null response has no top-level events and its first group
		// has none either. A null, failed response leaves paging on.
		if (streamView != null
				&& (streamView.getEvents() == null || streamView.getEvents().isEmpty())
				&& (streamView.getGroups() == null
				|| streamView.getGroups().isEmpty()
				|| streamView.getGroups().get(0).getEvents() == null
				|| streamView.getGroups().get(0).getEvents().isEmpty())) {
			mEndOfStream = true;
		}
		mSwipeRefreshLayout.setRefreshing(false);
		mLoadingStream = false;
		mListView.removeFooterView(mLoadingFooter);
		// Listeners hear only about loads that returned a stream.
		if (mOnLoadFinishedListener != null && streamView != null) {
			mOnLoadFinishedListener.onLoadFinished();
		}
	}

	@Override
	public void onClosed(boolean refreshNeeded) {
		// Reloads from the top only when the filter view reports that a reload is needed.
		if (refreshNeeded) {
			refresh();
		}
	}

	@Override
	public void onRefresh() {
		refresh();
	}

	private void refresh() {
		// Restarting the stopwatch makes this reload timed and logged as well.
		mStopWatch.restart();

		Bundle b = new Bundle();
		b.putBoolean("pulled", true);
		mLoadingStream = true;
		mEndOfStream = false;
		showLoadingStream();
		// Drops the current stream loader, including any page still loading, and builds a new one
		// with the current filters.
		getLoaderManager().restartLoader(2, b, this);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
	        int visibleItemCount, int totalItemCount) {
		if (!mLoadingStream && !mEndOfStream) {
			// True once the last visible row reaches the end. For example, first 10 with 8 visible
			// and 18 total gives 18 >= 18.
			boolean postEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
			// Needs items already shown, so an empty list never asks for an older page.
			if (postEnd && mAdapter != null && mAdapter.getCount() > 0) {
				Bundle args = new Bundle();
				args.putLong("oldest",
						mAdapter.getOldestTimestampSeen());
				mLoadingStream = true;
				// The footer stays until onFinishedStreamLoader removes it.
				mListView.addFooterView(mLoadingFooter);
				getLoaderManager().restartLoader(2,
						args, this);
			}
		}
	}

	/**
	 * Returns null unless the stream has exactly one group. Otherwise returns that group's company
	 * contact id, or its first person id when there is no company contact id, or null when it has
	 * neither.
	 */
	public String getOnePersonId() {
		if (mAdapter != null && mAdapter.getStreamView() != null) {
			StreamViewDTO view = mAdapter.getStreamView();
			if (view.getGroups() != null && view.getGroups().size() == 1) {
				StreamGroupDTO group = view.getGroups().get(0);
				if (TextUtils.isEmpty(group.getCompanyContactId())) {
					if (!group.getPersonIds().isEmpty()) {
						// Takes the first id in the collection's iteration order.
						return group.getPersonIds().iterator().next();
					}
				} else {
					return group.getCompanyContactId();
				}
			}
		}

		return null;
	}

}
