/*
 * Turns a StreamViewDTO into list rows: a made-up first row with time -1 that shows the member's
 * contact header, followed by event stubs. Those stubs come from the view's flat event list or,
 * failing that, from its single group's events. setStreamView replaces everything, while
 * mergeStream appends a later page both to the stored DTO and to the adapter rows. A single
 * group's oldest event time is recorded for getOldestTimestampSeen. getView picks one of two
 * layouts by row type; the header's arrow opens a person or member-contacts fragment.
 */
package com.calvovik.android.crm.elmstream;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.crm.MainActivity;
import com.calvovik.android.crm.entity.PersonFragment;
import com.calvovik.android.crm.entitylist.EntityListMemberContactsFragment;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.dto.client.EventStubDTO;
import com.calvovik.dto.client.PersonDTO;
import com.calvovik.dto.client.StreamGroupDTO;
import com.calvovik.dto.client.StreamViewDTO;

import java.util.ArrayList;
import java.util.Map;

public class EntityListMemberStreamAdapter extends ArrayAdapter<EventStubDTO> {
	
	private final MainActivity mContext;
	/**
	 * Stream view now shown; mergeStream appends into its lists, and event rows and the header
	 * read it each time they are drawn.
	 */
	private StreamViewDTO mStreamView;
	private final View.OnClickListener mEventItemOnClickListener;
	/**
	 * Oldest event time from a single-group response; it keeps its previous value (0 at first)
	 * when a response carries none.
	 */
	private long mOldestEventTime;

	public static class ViewHolder {
		public ImageView icon;
		public TextView text1;
		public ImageView arrowIndicator;
		public View header;
	}

	public EntityListMemberStreamAdapter(MainActivity context, View.OnClickListener onClickListener) {
		// Rows are inflated in getView, the layout passed here is not used for them
		super(context, R.layout.event_item, new ArrayList<EventStubDTO>());
		mContext = context;
		mEventItemOnClickListener = onClickListener;
	}
	
	// The first row shows the contact info; it is marked by a time of -1
	private EventStubDTO getContactInfoEventStub() {
		EventStubDTO e = new EventStubDTO();
		e.setTime(-1L);
		return e;
	}

	public StreamViewDTO getStreamView() {
		return mStreamView;
	}

	public void setStreamView(StreamViewDTO streamView) {
		mStreamView = streamView;
		
		// Clearing comes before the null check, so a null view leaves the list empty with no
		// header row.
		clear();
		
		if (streamView == null)
			return;
		// The header always sits at position 0 for a non-null view; isEnabled and getItemViewType
		// depend on that.
		add(getContactInfoEventStub());
		
		// Flat events win; group events are used only for exactly one group with an oldest time,
		// otherwise just the header row is shown.
		if (streamView.getEvents() != null && !streamView.getEvents().isEmpty()) {
			for (EventStubDTO eventStub : streamView.getEvents())
				add(eventStub);
		} else if (streamView.getGroups() != null && streamView.getGroups().size() == 1
				&& streamView.getGroups().get(0).getOldestEventTime() != null) {
			mOldestEventTime = streamView.getGroups().get(0).getOldestEventTime();
			for (EventStubDTO eventStub : streamView.getGroups().get(0).getEvents()) {
				add(eventStub);
			}
		}
	}
	
	/**
	 * With nothing shown yet this acts as setStreamView; after that a null argument changes
	 * nothing.
	 */
	public void mergeStream(StreamViewDTO streamView) {
		if (mStreamView == null) {
			setStreamView(streamView);
		} else if (streamView != null) {
			if (streamView.getGroups() != null && streamView.getGroups().size() == 1) {
				if (streamView.getGroups().get(0).getOldestEventTime() != null)
					mOldestEventTime = streamView.getGroups().get(0).getOldestEventTime();
			}
			
			// Persons are merged before rows are added, so the person map already covers the new
			// events when their rows are drawn.
			mergePersonsByKid(streamView.getPersonsByKid());
			if (mStreamView.getEvents() != null && streamView.getEvents() != null && !streamView.getEvents().isEmpty()) {
				// The page goes into the stored DTO as well as the adapter, keeping the two in
				// step apart from the header row: 10 stored events plus a page of 5 gives 15 in
				// the DTO and 16 rows.
				mStreamView.getEvents().addAll(streamView.getEvents());
				for (EventStubDTO eventStub : streamView.getEvents())
					add(eventStub);
			} else if (mStreamView.getGroups() != null && streamView.getGroups() != null &&
					streamView.getGroups().size() == 1 && streamView.getGroups().get(0).getEvents() != null) {
				// Appends to the first stored group, so the stored view must already hold at least
				// one group.
				mStreamView.getGroups().get(0).getEvents().addAll(streamView.getGroups().get(0).getEvents());
				for (EventStubDTO eventStub : streamView.getGroups().get(0).getEvents())
					add(eventStub);
			}
		}
	}

	/**
	 * New persons are only added into an existing map; if the stored view has none they are
	 * dropped. A stream view must already be set.
	 */
	public void mergePersonsByKid(Map<String, PersonDTO> personsByKid) {
		if (personsByKid == null)
			return;
		if (mStreamView.getPersonsByKid() != null)
			mStreamView.getPersonsByKid().putAll(personsByKid);
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	/**
	 * The header row is not clickable as a list item; its header view handles clicks itself.
	 */
	@Override
	public boolean isEnabled(int position) {
		return (position != 0);
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	/**
	 * Type 1 is the header and 0 an event; values must stay below getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {
		EventStubDTO rowItem = getItem(position);
		if (rowItem.getTime() == -1L)
			return 1;
		else
			return 0;
	}
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = null;
        LayoutInflater inflater = mContext.getLayoutInflater();
        EventStubDTO rowItem = getItem(position);
        int rowType = getItemViewType(position);

        ViewHolder viewHolder = null;
        
        // A holder is built only for the header layout; event rows are their own view class and
        // need none.
        if (convertView == null) {
        	
        	switch(rowType) {
        	case 0:
        		EntityListMemberEventItem eventRow = (EntityListMemberEventItem) inflater.inflate(R.layout.entity_list_member_event_item, parent, false);
        		row = eventRow;
                break;
        	case 1:
                row = inflater.inflate(R.layout.event_item_contact_info, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) row.findViewById(R.id.member_icon);
                viewHolder.text1 = (TextView) row.findViewById(R.id.person_list_name);
                viewHolder.arrowIndicator = (ImageView) row.findViewById(R.id.arrowIndicator);
                viewHolder.header = row.findViewById(R.id.header);
                row.setTag(viewHolder);
                break;
        	}
        }
        else {
            // Recycled views come back per view type, so the tag read here matches the row type;
            // event rows do not use it.
            row = convertView;
        	switch(rowType) {
        	case 0:
        		viewHolder = (ViewHolder) row.getTag();
        		break;
            case 1:
            	viewHolder = (ViewHolder) row.getTag();
            	break;
        	}
        }
        
        switch (rowType) {
        case 0:
        	EntityListMemberEventItem item = (EntityListMemberEventItem) row;
			// The page name is set before the event is read into the row.
			item.setPageName("MemberStream");
        	item.readEventFromStream(rowItem, mStreamView);
    		item.setOnClickListener(mEventItemOnClickListener);
        	break;
        case 1:
        	// The arrow shows only when the single group has person ids or a company contact id.
        	boolean hideArrowIndicator = true;
    		if (mStreamView.getGroups() != null && mStreamView.getGroups().size() == 1) {
    			StreamGroupDTO g = mStreamView.getGroups().get(0);
    			
    			viewHolder.text1.setText(g.getName());
    			if (g.isSinglePerson())
    				PicassoHelper.loadRoundedCorner(mContext, NetworkUtil.getWebUrl(g.getSrcImage()), R.drawable.ic_contact_picture, viewHolder.icon);
    			else
    				PicassoHelper.loadRoundedCorner(mContext, NetworkUtil.getWebUrl(g.getSrcImage()), R.drawable.ic_social_group, viewHolder.icon);
    			if (g.getPersonIds() != null && !g.getPersonIds().isEmpty())
    				hideArrowIndicator = false;
    			if (!TextUtils.isEmpty(g.getCompanyContactId()))
    				hideArrowIndicator = false;
    		}
    		if (hideArrowIndicator) {
    			viewHolder.arrowIndicator.setVisibility(View.GONE);
    			viewHolder.header.setOnClickListener(null);
    		} else {
    			viewHolder.arrowIndicator.setVisibility(View.VISIBLE);
    			viewHolder.header.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    		    		// The listener reads mStreamView when clicked, so it acts on the view
    		    		// current then, not the one bound here.
    		    		if (mStreamView.getGroups() != null && mStreamView.getGroups().size() == 1) {
    		    			StreamGroupDTO g = mStreamView.getGroups().get(0);
    		    			// A company contact id takes precedence; without one the first person
    		    			// id in iteration order is opened.
    		    			if (TextUtils.isEmpty(g.getCompanyContactId())) {
				    			PersonFragment fragment = PersonFragment.newInstance(g.getPersonIds().iterator().next());
				    			mContext.showContentFragment(fragment, true);
    		    			} else {
    		    				EntityListMemberContactsFragment fragment = EntityListMemberContactsFragment.newInstanceFromPersonIds(g.getCompanyContactId(), g.getName(), g.getSrcImage(), g.getEntityListId(), g.getEntityListMemberId());
    		    				
    		    				mContext.showContentFragment(fragment, true);
    		    			}
    		    			
    		    		}
    				}
    			});
    		}

        	break;
        }
        
        return row;
    }
    
    /**
     * Stays 0 until some response carried a single group with an oldest time.
     */
    public long getOldestTimestampSeen() {
    	return mOldestEventTime;
    }
}
