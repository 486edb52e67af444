/*
 * Shows calendar events as one flat RecyclerView list, where each event is a header row (view type
 * 0) followed by one row per attendee (view type 1). The host calls setEvents first. That hides
 * every row until setAttendees groups attendees under their events by event id and drops events
 * left with none. setPersons and setContactIQImageMap add lookup data keyed by email, which
 * attendee rows use to pick an avatar URL. Bound attendee holders are tracked by email, so a new
 * image map refreshes only the rows whose email it contains, and the nested view holder reports
 * row and message-icon clicks to a Listener with the adapter position.
 */
package com.calvovik.android.crm.search;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.crm.search.CalendarContactsFragment.CalendarAttendee;
import com.calvovik.android.crm.search.CalendarContactsFragment.CalendarEvent;
import com.calvovik.android.data.network.NetworkUtil;
import com.calvovik.android.data.network.dto.PersonDTOUtil;
import com.calvovik.android.ui.CircleWithRingsTransform;
import com.calvovik.android.ui.PicassoHelper;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.utils.ImageUtil;
import com.calvovik.dto.client.PersonDTO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class CalendarContactsRecyclerAdapter extends RecyclerView.Adapter<CalendarContactsRecyclerAdapter.CalendarContactsListViewHolder> {
    private final List<CalendarEvent> mCalendarEvents = new ArrayList<>();
    /**
     * Persons keyed by email, filled by setPersons. Entries build up across calls, a later person
     * with the same email replaces the earlier one, and null or empty emails are never stored.
     */
    private final Map<String, PersonDTO> mPersonsByEmail = new HashMap<>();
    /**
     * Currently bound attendee holders keyed by their email, added on bind and removed on recycle.
     * Two bound rows with the same email share one entry, and the later bind wins.
     */
    private Map<String, CalendarContactsListViewHolder> mViewHolderMap = new HashMap<>();
    /**
     * Avatar URLs keyed by email. The whole map is replaced by setContactIQImageMap, and it is
     * checked first when an attendee row picks its image.
     */
    private Map<String, String> mContactIQImageUrlMap = new HashMap<>();
    /**
     * False between setEvents and setAttendees, so getItemCount reports 0 and no header is shown
     * before attendees are grouped.
     */
    private boolean mLoadedAttendees;
    private Context mContext;
    private CalendarContactsListViewHolder.Listener mListener;

    public CalendarContactsRecyclerAdapter(Context context, CalendarContactsListViewHolder.Listener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    public CalendarContactsListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates the header layout and gets no listener, so headers take no clicks. Type
        // 1 inflates the result row and gets the listener. Any other type returns null.
        switch (viewType) {
            case 0:
                View headerView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.calendar_attendees_header_item, parent, false);
                return new CalendarContactsListViewHolder(mContext, headerView, viewType, null);
            case 1:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_result_item, parent, false);
                return new CalendarContactsListViewHolder(mContext, view, viewType, mListener);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(CalendarContactsListViewHolder holder, int position) {
        int itemViewType = getItemViewType(position);
        switch (itemViewType) {
            case 0: {
                // getItem returns the CalendarEvent itself at a header position, which is what
                // this cast relies on.
                CalendarEvent calendarEvent = (CalendarEvent) getItem(position);
                holder.bindHeaderView(calendarEvent);
                break;
            }
            case 1: {
                CalendarAttendee contactIQResult = (CalendarAttendee) getItem(position);

                holder.bindAttendeesView(mPersonsByEmail, mContactIQImageUrlMap, contactIQResult);
                // Registered after binding because bindAttendeesView is what sets holder.mEmail.
                // notifyContactIQViewHolders later reads this map to find the row's position.
                mViewHolderMap.put(holder.mEmail, holder);
                break;
            }
        }
    }

    @Override
    public void onViewRecycled(CalendarContactsListViewHolder holder) {
        // Removing the entry on recycle keeps the map limited to holders that still show a row, so
        // image updates are not sent to reused holders.
        mViewHolderMap.remove(holder.mEmail);
        super.onViewRecycled(holder);
    }

    @Override
    public int getItemCount() {
        if (!mLoadedAttendees) {
            return 0;
        }
        int itemCount = 0;
        for (CalendarEvent calendarEvent : mCalendarEvents) {
            // Each event takes one header row plus one row per attendee. For example, events with
            // 2 and 3 attendees give 3 + 4 = 7 rows.
            itemCount += calendarEvent.getAttendees().size() + 1;
        }
        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Walks the events in order with listPosition at the current event's header. With attendee
        // counts 2 and 3, positions 0 and 3 are headers and return 0, and positions past every
        // block fall through to type 1.
        int listPosition = 0;
        for (CalendarEvent calendarEvent : mCalendarEvents) {
            if (position == listPosition) {
                return 0;
            } else if (position < listPosition + calendarEvent.getAttendees().size()) {
                return 1;
            }
            listPosition += calendarEvent.getAttendees().size() + 1;
        }
        return 1;
    }

    public Object getItem(int position) {
        // Same walk, where the attendees of an event sit in the positions right after its header,
        // so the index is position - listPosition - 1. With counts 2 and 3, position 5 lands in
        // the block whose header is 3, giving attendee index 1. Past the last block the result is
        // null.
        int listPosition = 0;
        for (CalendarEvent calendarEvent : mCalendarEvents) {
            if (position == listPosition) {
                return calendarEvent;
            } else if (position < (listPosition + 1) + calendarEvent.getAttendees().size()) {
                return calendarEvent.getAttendees().get(position - listPosition - 1);
            }
            listPosition += calendarEvent.getAttendees().size() + 1;
        }
        return null;
    }

    /**
     * Replaces the event list and clears mLoadedAttendees, so nothing is shown until setAttendees
     * runs for these events.
     */
    public void setEvents(List<CalendarEvent> events) {
        mCalendarEvents.clear();
        mCalendarEvents.addAll(events);
        mLoadedAttendees = false;
        notifyDataSetChanged();
    }

    public void setAttendees(List<CalendarAttendee> attendees) {
        // Each event's attendee list is cleared first, so a repeated call rebuilds the grouping
        // instead of appending. If two events share an id, only the later one in the list receives
        // attendees.
        Map<String, CalendarEvent> eventsByEventId = new HashMap<>();
        for (CalendarEvent event : mCalendarEvents) {
            event.getAttendees().clear();
            eventsByEventId.put(event.getEventId(), event);
        }

        for (CalendarAttendee attendee : attendees) {
            // An attendee whose event id matches no loaded event is dropped.
            CalendarEvent calendarEvent = eventsByEventId.get(attendee.getEventId());
            if (calendarEvent != null) {
                calendarEvent.getAttendees().add(attendee);
            }
        }

        // Remove events without any attendees.
        for (int i = 0; i < mCalendarEvents.size(); i++) {
            if (mCalendarEvents.get(i).getAttendees().size() == 0) {
                mCalendarEvents.remove(i);
                // Steps the index back after a removal so that the element shifted into slot i is
                // checked as well.
                i--;
            }
        }
        mLoadedAttendees = true;
        notifyDataSetChanged();
    }

    public void setPersons(List<PersonDTO> persons) {
        for (PersonDTO person : persons) {
            // Only non-empty emails are used as keys, matching the non-empty check in
            // bindAttendeesView.
            if (person.getEmail() != null && person.getEmail().length() > 0) {
                mPersonsByEmail.put(person.getEmail(), person);
            }
        }
        // Rebinds all rows because any attendee row may now resolve to a person and so to a
        // different avatar.
        notifyDataSetChanged();
    }

    public void setContactIQImageMap(Map<String, String> imageUrlMap) {
        mContactIQImageUrlMap.clear();
        mContactIQImageUrlMap.putAll(imageUrlMap);
        notifyContactIQViewHolders();
    }

    private void notifyContactIQViewHolders() {
        // Only holders that are bound and whose email has an entry in the new map are refreshed,
        // through notifyItemChanged at that holder's adapter position.
        Set<String> keys = mViewHolderMap.keySet();
        for (String key : keys) {
            if (!mContactIQImageUrlMap.containsKey(key)) {
                continue;
            }
            CalendarContactsListViewHolder viewHolder = mViewHolderMap.get(key);
            notifyItemChanged(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Returns null for an email not supplied through setPersons.
     */
    public PersonDTO getPersonByEmail(String email) {
        return mPersonsByEmail.get(email);
    }

    static class CalendarContactsListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context mContext;
        /**
         * Formats start times such as 3:05 PM in the device default locale.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
        private String mEmail;
        private CircleWithRingsTransform mCircleWithRingsTransform;
        private Listener mListener;
        /**
         * Read once when the holder is created. When the flag is true, persons from setPersons are
         * not used as an avatar source.
         */
        private boolean mIsSalesforceOrg;

        // Contacts event header
        private TextView mHeaderTime;
        private TextView mHeaderName;

        // Contacts attendees
        private TextView mAttendeeName;
        private TextView mAttendeeSecondaryInfo;
        private ImageView mAttendeeIcon;
        private ImageView mAttendeeMessageIcon;

        private int mContactImageWidth;
        private int mContactImageHeight;

        /**
         * Only the views for the given type are looked up, and the other type's fields stay null.
         * Because of that, only the bind method matching the type may be called.
         */
        CalendarContactsListViewHolder(Context context, View itemView, int viewType, Listener listener) {
            super(itemView);
            mContext = context;
            mListener = listener;
            mIsSalesforceOrg = RIQDefaultSharedPreferences.getInstance(mContext).isSalesforceOrganization();

            Typeface boldTypeface = TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_bold));
            Typeface regularTypeface = TypefaceUtil.getInstance(mContext).getTypeface(mContext.getString(R.string.font_primary_regular));

            switch (viewType) {
                case 0:
                    mHeaderTime = (TextView) itemView.findViewById(R.id.attendees_header_time);
                    mHeaderTime.setTypeface(boldTypeface);
                    mHeaderName = (TextView) itemView.findViewById(R.id.attendees_header_title);
                    mHeaderName.setTypeface(regularTypeface);
                    break;
                case 1: {
                    mAttendeeName = (TextView) itemView.findViewById(R.id.result_name);
                    mAttendeeSecondaryInfo = (TextView) itemView.findViewById(R.id.secondary_info);
                    mAttendeeIcon = (ImageView) itemView.findViewById(R.id.result_icon);
                    mAttendeeMessageIcon = (ImageView) itemView.findViewById(R.id.search_result_message_icon);

                    mContactImageWidth = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_width);
                    mContactImageHeight = mContext.getResources().getDimensionPixelSize(R.dimen.contact_image_height);

                    mCircleWithRingsTransform = new CircleWithRingsTransform(
                            0f,
                            0,
                            mContext.getResources().getDimensionPixelSize(R.dimen.event_attendee_image_outer_ring_width),
                            ContextCompat.getColor(mContext, R.color.cadet_blue));
                    // Click handlers are attached only when a listener is passed, which
                    // onCreateViewHolder does only for attendee rows.
                    if (mListener != null) {
                        itemView.setOnClickListener(this);
                        mAttendeeMessageIcon.setOnClickListener(this);
                    }
                    break;
                }
            }
        }

        void bindHeaderView(CalendarEvent calendarEvent) {
            if (calendarEvent != null) {
                // All-day events show the all-day label string instead of a start time.
                mHeaderTime.setText(calendarEvent.isAllDayEvent() ?
                        mContext.getString(R.string.calendar_day_view_all_day_label) : timeFormat.format(calendarEvent.getStartDate()));
                mHeaderName.setText(calendarEvent.getTitle());
            }
        }

        void bindAttendeesView(Map<String, PersonDTO> personsByEmail, Map<String, String> contactIqImageUrls, CalendarAttendee calendarAttendee) {
            if (calendarAttendee != null) {
                mEmail = calendarAttendee.getEmail();
                PersonDTO appIqPerson = null;

                // The person lookup is skipped for a null or empty email, leaving appIqPerson
                // null.
                if (!TextUtils.isEmpty(mEmail)) {
                    appIqPerson = personsByEmail.get(mEmail);
                }

                mAttendeeName.setText(calendarAttendee.getName());
                mAttendeeSecondaryInfo.setText(mEmail);

                String imageUrl = null;
                // A URL from the image map takes priority, even if its value is empty. Otherwise,
                // if the org flag is false and a person matched, the person's largest image URL is
                // used. Otherwise the URL stays null.
                if (contactIqImageUrls.containsKey(mEmail)) {
                    imageUrl = contactIqImageUrls.get(mEmail);
                } else if (!mIsSalesforceOrg && appIqPerson != null) {
                    imageUrl = PersonDTOUtil.getLargestImageUrl(appIqPerson);
                }
                setImageWithUrl(imageUrl, calendarAttendee.getName(), mEmail);
            }
        }

        private void setImageWithUrl(String contactAvatarUrl, String resultName, String resultSecondaryInfo) {
            // A letter avatar is drawn from the name and email at the contact image size and
            // passed along on both load paths.
            Bitmap bitmapDefaultImage = ImageUtil.getLetterAvatarBitmap(
                    mContext,
                    resultName,
                    resultSecondaryInfo,
                    mContactImageWidth,
                    mContactImageHeight,
                    R.dimen.contacts_image_default_letter_text_size,
                    R.dimen.event_attendee_image_outer_ring_width,
                    R.color.cadet_blue,
                    0, 0);

            BitmapDrawable contactDefaultDrawable = new BitmapDrawable(mContext.getResources(), bitmapDefaultImage);

            if (!TextUtils.isEmpty(contactAvatarUrl)) {
                // Adds a leading slash before NetworkUtil.getWebUrl builds the full URL. For
                // example, img/a.png becomes /img/a.png, while /img/a.png is kept as it is.
                final String imageUrl = contactAvatarUrl.startsWith("/") ? contactAvatarUrl : "/" + contactAvatarUrl;
                String fullUrl = NetworkUtil.getWebUrl(imageUrl);
                PicassoHelper.loadCircleWithRings(mContext,
                        fullUrl,
                        contactDefaultDrawable,
                        mAttendeeIcon,
                        mContactImageWidth,
                        mContactImageHeight,
                        mCircleWithRingsTransform);
            } else {
                // Null or empty URLs pass null as the address, leaving only the letter drawable to
                // show.
                PicassoHelper.loadCircleWithRings(mContext,
                        null,
                        contactDefaultDrawable,
                        mAttendeeIcon,
                        mContactImageWidth,
                        mContactImageHeight,
                        mCircleWithRingsTransform);
            }
        }


        @Override
        public void onClick(View view) {
            // Row clicks arrive with the item view's id, search_result_item, and clicks on the
            // message icon arrive with that icon's id.
            switch (view.getId()) {
                case R.id.search_result_item:
                    if (mListener != null) {
                        mListener.onItemClicked(view, getAdapterPosition());
                    }
                    break;
                case R.id.search_result_message_icon:
                    if (mListener != null) {
                        mListener.onMessageIconClicked(view, getAdapterPosition());
                    }
                    break;
            }
        }

        /**
         * Positions come from getAdapterPosition, which is RecyclerView.NO_POSITION when the
         * holder is no longer bound to a row.
         */
        public interface Listener {
            void onItemClicked(View itemView, int position);

            void onMessageIconClicked(View itemView, int position);
        }
    }
}
