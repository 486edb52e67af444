/*
 * Shows one list member's event with its threaded comments below it. It is fed either by an event
 * and stream view passed in directly, or by an event key that the stream loader resolves. Once
 * both the event and the stream view are known, init builds the list: the event header first, then
 * an optional load-more header, then the comments adapter. onCreateLoader and onLoadFinished tell
 * the four loaders apart by id: older comment pages keyed by the oldest timestamp seen, the full
 * body, the event by key, and the people for mention autocomplete. The event key is kept in saved
 * state so a recreated fragment can load the event again.
 */
package com.calvovik.android.crm.elmstream;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entitylist.EntityListMemberFragment;
import com.calvovik.android.crm.entitylist.UserPickerAdapter;
import com.calvovik.android.data.loader.ResourceLoader;
import com.calvovik.android.data.loader.StreamLoader;
import com.calvovik.android.data.loader.UserPickerLoader;
import com.calvovik.android.data.network.EntityListsNetworkUtil;
import com.calvovik.android.ui.FloatingTextInput;
import com.calvovik.android.ui.KeyboardUtil;
import com.calvovik.dto.client.EventContributionViewDTO;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.StreamGroupDTO;
import com.calvovik.dto.client.StreamViewDTO;
import com.calvovik.tracking.StopWatch;
import com.calvovik.tracking.TrackingClient;

import java.util.List;
import java.util.Map;

public class EntityListMemberEventFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks, EntityListMemberEventHeader.EntityListMemberEventHeaderListener, MainActivity.ActionBarListener, FloatingTextInput.FloatingTextInputListener {

	private static final String PARAM_MEMBER_ID = "member_id";
	private static final String PARAM_LIST_ID = "list_id";
	private static final String PARAM_RESOURCE_ID = "resource_id";
	private static final String PROVIDE_BACK_NAV = "provide_back_nav";
	private static final String PARAM_MODE = "param_mode";
	public static final int PARAM_MODE_NORMAL = 0;
	/**
	 * In comment mode, init focuses the text input and forces the keyboard open so the user can
	 * type right away.
	 */
	public static final int PARAM_MODE_COMMENT = 1;
	private static final String PARAM_EVENT_KEY = "event_key";
	
	// Number of comments requested per page
	private static final int MAX_THREAD_SIZE = 10;
	
	private LayoutInflater mInflater;

	private View mLoadMoreHeader;
	private ListView mCommentListView;
	private EntityListMemberEventHeader mEventHeader;
	private EventStubDTO mEvent;
	private UserPickerAdapter mScopedPersonAdapter;
	private EventsAdapter mEventsAdapter;
	
	private FloatingTextInput mFloatingTextInput;

	private String mResourceId;
	private boolean mProvideBackNav;
	/**
	 * Time of the last event in the most recently added page, sent as the start time of the next
	 * thread page request; it stays 0 until a page with events is added.
	 */
	private long mOldestTimestamp = 0L;
	private StreamViewDTO mStreamView;
	private int mMode;
	private String mListId;
	private String mMemberId;
	private String mEventKey;
	private ProgressBar mLoadingIndicator;
	private TextView mErrorMessageView;
	
	private StopWatch mStopWatch = new StopWatch("timed_open_load_event");

	/**
	 * The event and stream view go into fields, not the arguments Bundle, so they are lost when
	 * the system recreates the fragment; after that only the event key saved in
	 * onSaveInstanceState lets it load the event again.
	 */
	public static EntityListMemberEventFragment newInstanceWithEvent(String listId, String memberId, String resourceId,
			EventStubDTO event, StreamViewDTO streamView) {
		
		EntityListMemberEventFragment fragment = new EntityListMemberEventFragment();

		Bundle args = new Bundle();
		args.putString(PARAM_LIST_ID, listId);
		args.putString(PARAM_MEMBER_ID, memberId);
		args.putString(PARAM_RESOURCE_ID, resourceId);
		args.putInt(PARAM_MODE, PARAM_MODE_NORMAL);
		fragment.setArguments(args);
		
		fragment.mEvent = event;
		fragment.mStreamView = streamView;
		return fragment;
	}
	
	public static EntityListMemberEventFragment newInstanceWithEventKey(String listId, String memberId, String eventKey, int mode) {
		EntityListMemberEventFragment fragment = new EntityListMemberEventFragment();

		Bundle args = new Bundle();
		args.putString(PARAM_LIST_ID, listId);
		args.putString(PARAM_MEMBER_ID, memberId);
		args.putString(PARAM_EVENT_KEY, eventKey);
		args.putInt(PARAM_MODE, mode);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = LayoutInflater.from(getActivity());
		Bundle args = getArguments();
		if (args != null) {
			mListId = args.getString(PARAM_LIST_ID);
			mMemberId = args.getString(PARAM_MEMBER_ID);
			mResourceId = args.getString(PARAM_RESOURCE_ID);
			mEventKey = args.getString(PARAM_EVENT_KEY);
			mProvideBackNav = args.getBoolean(PROVIDE_BACK_NAV, false);
			mMode = args.getInt(PARAM_MODE, PARAM_MODE_NORMAL);
		}
		// Saved state takes precedence over the arguments; with newInstanceWithEvent the arguments
		// hold no key, so after recreation this is the only source of it.
		if (savedInstanceState != null) {
			// Prefer the one saved after initialization
			mEventKey = savedInstanceState.getString(PARAM_EVENT_KEY);
		}
		setHasOptionsMenu(true); 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TrackingClient.logPageView("EntityListMemberEventFragment");
		View view = inflater.inflate(R.layout.fragment_entity_list_member_event, container, false);
		
		mEventHeader = (EntityListMemberEventHeader) mInflater.inflate(R.layout.entity_list_member_event_header, mCommentListView, false);
		mCommentListView = (ListView) view.findViewById(R.id.comment_list);
		mCommentListView.setHeaderDividersEnabled(true);
		
		mFloatingTextInput = (FloatingTextInput) view.findViewById(R.id.floating_text_input);
		mFloatingTextInput.setListener(this);
		
		mScopedPersonAdapter = new UserPickerAdapter(getActivity());		
		mFloatingTextInput.setAutoCompleteAdapter(mScopedPersonAdapter);
		mFloatingTextInput.setAutoCompleteTokenizer(new UserPickerAdapter.GenericCharacterTokenizer(' ', false));
		// The autocomplete people load on both paths, whether or not the event still has to be
		// fetched.
		getLoaderManager().initLoader(ID_SCOPED_PERSON_LOADER, null, this);
		
		mLoadingIndicator = (ProgressBar) view.findViewById(R.id.event_loading_indicator);
		mErrorMessageView = (TextView) view.findViewById(R.id.event_loading_error_message);
		// With both objects passed in, the list is built at once; with only a key, the spinner
		// shows and init waits for eventStreamLoaderFinished; with neither there is nothing to
		// show, so the fragment fails immediately.
		if(mEvent != null && mStreamView != null) {
			mEventKey = mEvent.getEventKey();
			init();
		} else if (!TextUtils.isEmpty(mEventKey)) {
			mStopWatch.start();
			mLoadingIndicator.setVisibility(View.VISIBLE);
			getLoaderManager().initLoader(ID_EVENT_STREAM_LOADER, null, this);
		} else {
			throw new IllegalStateException("Neither a valid event and stream view nor event key were provided");
		}
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save this again since we might lazily load it
		outState.putString(PARAM_EVENT_KEY, mEventKey);
	}
	
	@Override
	public void onPause() {
		// The stream loader is destroyed while paused so its result cannot arrive then; onResume
		// starts it again if the event is still missing.
		if (mProvideBackNav) {
			((MainActivity) getActivity()).removeActionBarListener(this);
		}
		// Make sure we don't trigger any more onLoadFinished callbacks
		getLoaderManager().destroyLoader(ID_EVENT_STREAM_LOADER);
		// Stop the timer if it is still running
		if(mStopWatch.isRunning())
			mStopWatch.stop();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resume loading the event if it had not arrived before the pause
		if (mEvent == null && !TextUtils.isEmpty(mEventKey) && getView() != null) {
			if (!mStopWatch.isRunning())
				mStopWatch.restart();
			getLoaderManager().initLoader(ID_EVENT_STREAM_LOADER, null, this);
		}
	}
	
	private void init() {
		if (mProvideBackNav) {
			MainActivity mainActivity = (MainActivity)getActivity();
			mainActivity.disableDrawerIndicator();
			mainActivity.addActionBarListener(this);
		}
		
		// Reusing an existing adapter keeps comments already loaded when the view is rebuilt, and
		// stops the event's inline thread from being added a second time.
		if (mEventsAdapter == null) {
			mEventsAdapter = new EventsAdapter(getActivity());
			if (mEvent != null) {
				List<EventStubDTO> events = mEvent.getThreadedEvents();
				if (events != null && !events.isEmpty()) {
					mEventsAdapter.addAll(events);
					// The last inline comment is taken as the oldest, so the next page request
					// starts from its time.
					mOldestTimestamp = events.get(events.size() - 1).getTime();
				}
			}
		}
		
		// The title comes from the first group, so the stream view must hold at least one group;
		// eventStreamLoaderFinished only calls init when there is exactly one.
		String name = mStreamView.getGroups().get(0).getName();
		getActivity().setTitle(name);

		mEventHeader.setPageName("EntityListMemberEventFragment");
		mEventHeader.readEventFromStream(mEvent, mStreamView);
		// The header is added as not selectable, so tapping it does not select a list row.
		mCommentListView.addHeaderView(mEventHeader, null, false);
		
		// Only show the load more header if there are comments not yet loaded
		if (mEvent.getTotalNumberOfChildren() > (mEvent.getThreadedEvents() == null ? 0 : mEvent.getThreadedEvents().size()) 
				&& mEvent.getTotalNumberOfChildren() > mEventsAdapter.getCount()) {
			mLoadMoreHeader = mInflater.inflate(R.layout.load_more_comments_header, mCommentListView, false);
			mCommentListView.addHeaderView(mLoadMoreHeader);
			mLoadMoreHeader.setOnClickListener(this);
		}
		// Both headers are added before the adapter is set, which older ListView versions require.
		mCommentListView.setAdapter(mEventsAdapter);
		mEventHeader.setListener(this);
		
		if (mMode == PARAM_MODE_COMMENT) {
			// Automatically pop up keyboard in comment mode
			mFloatingTextInput.requestFocus();			
			KeyboardUtil.forceShowKeyboard(getActivity());
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.load_more_comments_header:
			TrackingClient.logClick("btn_load_more", "EntityListMemberEventFragment");
			loadMoreComments();
			break;
		}
	}

	private void loadMoreComments() {
		// restartLoader is used because initLoader would keep the finished loader; restarting
		// builds a new loader with the current mOldestTimestamp, so each click fetches the next
		// older page.
		getLoaderManager().restartLoader(ID_EVENT_THREAD_LOADER, null, this);
	}
	
	@Override
	public void onDestroyView() {
		// All loaders are destroyed with the view so no callback touches released views; the
		// adapter and fields survive for a rebuilt view.
		getLoaderManager().destroyLoader(ID_EVENT_BODY_LOADER);
		getLoaderManager().destroyLoader(ID_EVENT_THREAD_LOADER);
		getLoaderManager().destroyLoader(ID_EVENT_STREAM_LOADER);
		getLoaderManager().destroyLoader(ID_SCOPED_PERSON_LOADER);
		KeyboardUtil.dismissKeyboard(getActivity(), getView());
		super.onDestroyView();
	}
	
	private static final int ID_EVENT_THREAD_LOADER = 0;
	private static final int ID_EVENT_BODY_LOADER = 1;
	private static final int ID_EVENT_STREAM_LOADER = 2;
	private static final int ID_SCOPED_PERSON_LOADER = 3;
	
	
	@Override
	public Loader onCreateLoader(int id, Bundle bundle) {
		switch (id) {
		case ID_EVENT_THREAD_LOADER:
			// Thread and body loaders read mEvent, so they are only valid after init has run.
			return new EventsLoader(getActivity(), mListId, mMemberId, mEvent.getEventKey(), mOldestTimestamp);
		case ID_EVENT_BODY_LOADER:
			return new ResourceLoader(getActivity(), mListId, mMemberId, mResourceId, mEvent.getTime());
		case ID_EVENT_STREAM_LOADER:
			return new StreamLoader(getActivity(), mListId, mMemberId, mEventKey);
		case ID_SCOPED_PERSON_LOADER:
			return new UserPickerLoader(getActivity(), mListId);
		}
		throw new IllegalArgumentException("unknown loader id " + id);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		switch (loader.getId()) {
		case ID_EVENT_THREAD_LOADER:
			eventsLoaderFinished((StreamViewDTO)data);
			break;
		case ID_EVENT_BODY_LOADER:
			resourceLoaderFinished((String) data);
			break;
		case ID_EVENT_STREAM_LOADER:
			eventStreamLoaderFinished((StreamViewDTO)data);
			break;
		case ID_SCOPED_PERSON_LOADER:
			if (data != null) {
				mScopedPersonAdapter.clear();
				// The autocomplete list is replaced as a whole; a null result leaves the previous
				// people in place.
				mScopedPersonAdapter.addAll((List<com.calvovik.dto.client.UserPickerViewDTO>)data);				
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader loader) {}
	
	private void eventStreamLoaderFinished(StreamViewDTO streamView) {
		mStreamView = streamView;
		mStopWatch.stop();
		TrackingClient.logTimeMeasurement(mStopWatch);
		mLoadingIndicator.setVisibility(View.GONE);
		// Only a stream with exactly one group that holds at least one event is accepted, and its
		// first event becomes the shown event.
		if (mStreamView != null && mStreamView.getGroups() != null && mStreamView.getGroups().size() == 1 && mStreamView.getGroups().get(0).getEvents() != null && mStreamView.getGroups().get(0).getEvents().size() >= 1) {
			mEvent = mStreamView.getGroups().get(0).getEvents().get(0);
		}
		// If no event could be taken from the response, the error text replaces the list and init
		// is not called.
		if (mEvent != null) {
			init();
			mErrorMessageView.setVisibility(View.GONE);
		} else {
			mErrorMessageView.setVisibility(View.VISIBLE);
		}
	}
	
	private void eventsLoaderFinished(StreamViewDTO data) {
		if (data != null && data.getGroups() != null && data.getGroups().size() == 1) {
			List<EventStubDTO> events = data.getGroups().get(0).getEvents();
			Map<String, PersonDTO> personMap = data.getPersonsByKid();
			if (personMap != null) {
				// Authors of the new comments are merged into the shared stream view, which the
				// adapter rows use to resolve people.
				mStreamView.getPersonsByKid().putAll(personMap);
			}
			if (events != null && !events.isEmpty()) {
				mEventsAdapter.addAll(events);
				mOldestTimestamp = events.get(events.size() - 1).getTime();
			}
			
			// A page shorter than MAX_THREAD_SIZE means no more comments, so the load-more header
			// goes. For example, 7 of 10 removes it; a full page of 10 keeps it, and if nothing
			// remains the next click returns an empty page and removes it then.
			if (events != null && (events.isEmpty() || events.size() < MAX_THREAD_SIZE)) {
				mCommentListView.removeHeaderView(mLoadMoreHeader);
			}
		}
	}

	private void resourceLoaderFinished(String body) {
		if (body == null) {
			Toast.makeText(getActivity(), R.string.failed_to_load, Toast.LENGTH_SHORT).show();
		} else {
			mEventHeader.setEventBody(body);
		}
	}
	
	@Override
	public void onFullBodyRequested(EntityListMemberEventHeader eventHeader) {
		// A locked contribution owned by someone else only shows a toast; in every other case the
		// full body is requested.
		if (mEvent.getContributionType() == EventContributionViewDTO.ContributionType.Locked && !mEvent.isMine()) {
			Toast.makeText(getActivity(), R.string.email_is_private, Toast.LENGTH_SHORT).show();
		} else {
			getLoaderManager().restartLoader(ID_EVENT_BODY_LOADER, null, EntityListMemberEventFragment.this);
		}
	}
	
	/**
	 * Background loader for one page of up to MAX_THREAD_SIZE thread events, requested from
	 * mStartTime with the account's auth token.
	 */
	private static class EventsLoader extends AsyncTaskLoader<StreamViewDTO> {
		
		private String mStreamId;
		private String mMemberId;
		private String mEventKey;
		private long mStartTime;
		/**
		 * Set once a result has been delivered, so that restarting the fragment does not fire the
		 * network request again.
		 */
		private boolean mDelivered;

		public EventsLoader(Context context, String streamId, String memberId, String eventKey, long startTime) {
			super(context);
			mStreamId = streamId;
			mMemberId = memberId;
			mEventKey = eventKey;
			mStartTime = startTime;
		}

		@Override
		protected void onStartLoading() {
			// A page is loaded only once; later starts keep the result already delivered.
			if (!mDelivered) {
				forceLoad();
			}
		}
		
		@Override
		public void deliverResult(StreamViewDTO data) {
			mDelivered = true;
			super.deliverResult(data);
		}
		
		@Override
		public StreamViewDTO loadInBackground() {
			Context context = getContext();
			return EntityListsNetworkUtil.getEntityListMemberEventThread(RIQAccount.getAuthToken(context), mStreamId, mMemberId, mEventKey, MAX_THREAD_SIZE, mStartTime, context);
		}
	}
	

	/**
	 * Adapter for the comment rows; it shares the fragment's inflater and stream view, which is
	 * why it is not static.
	 */
	private class EventsAdapter extends ArrayAdapter<EventStubDTO> {
		
		public EventsAdapter(Context context) {
			super(context, 0);
		}
		
		@Override
		public EventStubDTO getItem(int position) {
			// Display items in reverse order of insertion
			return super.getItem(getCount() - position - 1);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EntityListMemberEventItem eventItem;
			if (convertView == null) {
				eventItem = (EntityListMemberEventItem) mInflater.inflate(R.layout.entity_list_member_event_item, parent, false);
				eventItem.setPageName("EntityListMemberEventFragment");
			} else {
				eventItem = (EntityListMemberEventItem)convertView;
			}
			eventItem.readEventFromStream(getItem(position), mStreamView);
			return eventItem;
		}
		
	}

	@Override
	public boolean onBackPressed() {
		// The current fragment is replaced by the member screen, and true marks the back press as
		// handled so the activity does no more.
		EntityListMemberFragment.newInstance(mListId, mMemberId);
		((MainActivity)getActivity()).showContentFragment(EntityListMemberFragment.newInstance(mListId, mMemberId), false);
		
		return true;
	}

	@Override
	public boolean onUpPressed() {
		return onBackPressed();
	}

	@Override
	public void onSubmit(Spannable comment) {
		// The adapter and header are passed so the helper can show the new comment in the list and
		// adjust the count.
		new CommentHelper(EntityListMemberEventFragment.this.getActivity(), getView(), mFloatingTextInput)
				.addComment(comment, mEvent, mMemberId, mListId, mEventsAdapter, mEventHeader, 0);
	}
}
