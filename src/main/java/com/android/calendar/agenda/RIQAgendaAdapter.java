/*
 * Binds rows of an event-instance cursor to agenda list items, then starts a chain of three
 * asynchronous content-provider queries per row to fill in details the cursor lacks. bindView
 * reads times, color, title, location and a status code from fixed column indexes, styles the row,
 * and starts an attendees query on the QueryHandler kept in the row's ViewHolder tag. When that
 * query completes, the handler queries the event by id, and then the event's calendar, which can
 * supply text for an empty title. The ViewHolder holds the per-row state that bindView and these
 * callbacks share, and its updateItemLayout decides whether the location and attendee lines show.
 * Times are formatted with lazily built formatters in the time zone from Utils; mTZUpdater drops
 * them on a zone change so they are rebuilt on next use.
 */
package com.android.calendar.agenda;

import android.content.AsyncQueryHandler;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.calendar.CalendarUIProvider;
import com.android.calendar.Utils;
import com.android.calendar.event.EventViewUtils;
import com.calvovik.android.R;
import com.calvovik.android.auth.RIQAccount;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.dto.client.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Manages the cursor and view binding for the AgendaListView ListView widget.
 */
public class RIQAgendaAdapter extends ResourceCursorAdapter {

	/**
	 * Width of the ", " separator that getAttendeeNames puts between names; getMoreAttendeeCount
	 * adds it for each name after the first so its running length matches the joined string.
	 */
	private static final int ATTENDEE_LIST_DELIMITER_LENGTH = 2;

	/**
	 * Passed to Utils.getTimeZone as a callback; when run it reloads the zone, nulls both cached
	 * formatters so the getters rebuild them in the new zone, and redraws the list.
	 */
	private final Runnable
			mTZUpdater =
			new Runnable() {
				@Override
				public void run() {
					String
							tz =
							Utils.getTimeZone(RIQAgendaAdapter.this.mContext, this);
					RIQAgendaAdapter.this.mTimeZone = TimeZone.getTimeZone(tz);
					RIQAgendaAdapter.this.mEventTime24HourFormat = null;
					RIQAgendaAdapter.this.mEventTime12HourFormat = null;
					RIQAgendaAdapter.this.notifyDataSetChanged();
				}
			};
	private final String mAccountEmail;
	private Context mContext;
	/**
	 * Built lazily by the getters below and reset to null by mTZUpdater, so read these only
	 * through the getters.
	 */
	private SimpleDateFormat mEventTime24HourFormat;
	private SimpleDateFormat mEventTime12HourFormat;

	/**
	 * Applied to a formatter only when it is created, so changing this field alone leaves already
	 * built formatters on the old zone.
	 */
	TimeZone mTimeZone;

	/**
	 * Set from the system 24-hour setting at construction; getEventTimeFormat and bindView use
	 * whatever value it holds at call time.
	 */
	public boolean mIs24HourFormat;

	private Drawable mEventSFDCIconGradientDrawable;
	private Drawable mEventSFDCIconGradientDrawableGrayed;

	private Typeface mTypefaceItalic;
	private Typeface mTypefaceRegular;

	/**
	 * Starts with no cursor, so no rows show until one is supplied. Registering mTZUpdater with
	 * Utils.getTimeZone lets a later zone change refresh the formatters. The account email is read
	 * once and given to each row's QueryHandler so that the account's own entry is left out of
	 * attendee lists.
	 */
	public RIQAgendaAdapter(Context context, int resourceId) {
		super(context, resourceId, (Cursor) null);
		mContext = context;

		mTimeZone = TimeZone.getTimeZone(Utils.getTimeZone(context, mTZUpdater));

		mEventSFDCIconGradientDrawable = ContextCompat.getDrawable(context, R.drawable
				.agenda_event_icon_overlay_gradient);
		mEventSFDCIconGradientDrawableGrayed = ContextCompat.getDrawable(context, R.drawable
				.agenda_event_icon_overlay_gradient_grayed);

		TypefaceUtil tfu = TypefaceUtil.getInstance(mContext);
		mTypefaceItalic = tfu.getTypeface(mContext.getString(R.string.font_primary_italic));
		mTypefaceRegular = tfu.getTypeface(mContext.getString(R.string.font_primary_regular));
		mAccountEmail = RIQAccount.getEMailAddress(mContext);
		mIs24HourFormat = DateFormat.is24HourFormat(context);
	}

	/**
	 * Lazily creates the HH:mm formatter (e.g. 14:05) in mTimeZone and caches it until mTZUpdater
	 * clears it.
	 */
	private SimpleDateFormat getEventTime24HourFormat() {
		if (mEventTime24HourFormat == null) {
			mEventTime24HourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
			mEventTime24HourFormat.setTimeZone(mTimeZone);
		}
		return mEventTime24HourFormat;
	}

	/**
	 * Same pattern for the h:mm a form, e.g. 2:05 PM in an English locale.
	 */
	private SimpleDateFormat getEventTime12HourFormat() {
		if (mEventTime12HourFormat == null) {
			mEventTime12HourFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
			mEventTime12HourFormat.setTimeZone(mTimeZone);
		}
		return mEventTime12HourFormat;
	}

	/**
	 * Chooses between the two cached formatters by checking mIs24HourFormat on each call.
	 */
	public SimpleDateFormat getEventTimeFormat() {
		SimpleDateFormat eventTimeFormat;
		if (mIs24HourFormat) {
			eventTimeFormat = getEventTime24HourFormat();
		} else {
			eventTimeFormat = getEventTime12HourFormat();
		}
		return eventTimeFormat;
	}

	/**
	 * Views are recycled, so each property set in one branch is reset in the other; otherwise a
	 * declined row's strikethrough or grey color would carry over to the next event shown in the
	 * same view.
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = null;

		// A recycled view carries its holder in the tag; a new view gets a holder built once, with
		// its own QueryHandler.
		if (view.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) view.getTag();
		}

		if (holder == null) {
			holder = new ViewHolder();
			view.setTag(holder);
			holder.loadViews(view);
			holder.mEventSFDCIconGradientDrawable = mEventSFDCIconGradientDrawable;
			holder.mEventSFDCIconGradientDrawableGrayed = mEventSFDCIconGradientDrawableGrayed;
			holder.mQueryHandler = new QueryHandler(context, mAccountEmail);
		}

		// Status read from column 12; the branches below treat 2 as declined and give 3 the
		// outlined style.
		int canceledStatus = cursor.getInt(12);

		if (canceledStatus == 2) {
			// If event is declined enable strikethrough.
			holder.mEventTitle.setPaintFlags(holder.mEventTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			holder.mEventStartTime.setTextColor(ContextCompat.getColor(mContext, R.color
					.cadet_blue));
			holder.mEventStartsEndsLabel.setTextColor(ContextCompat.getColor(mContext, R.color
					.cadet_blue));
			holder.mEventEndTime.setTextColor(ContextCompat.getColor(mContext, R.color.cadet_blue));
		} else { // If event is not declined, disable strikethrough.
			holder.mEventTitle.setPaintFlags(holder.mEventTitle.getPaintFlags() & ~Paint
					.STRIKE_THRU_TEXT_FLAG);
			holder.mEventStartTime.setTextColor(ContextCompat.getColor(mContext, R.color.biscay));
			holder.mEventStartsEndsLabel.setTextColor(ContextCompat.getColor(mContext, R.color
					.color_primary));
			holder.mEventEndTime.setTextColor(ContextCompat.getColor(mContext, R.color.kasmir));
		}

		// Retrieve event start/end times
		long startTimeMilli = cursor.getLong(7);
		// Times are epoch milliseconds formatted further down; the Julian days stored next are
		// used by updateItemLayoutForMultiDayEvent.
		long endTimeMilli = cursor.getLong(8);

		holder.mStartTimeMilli = startTimeMilli;
		holder.mStartJulianDay = cursor.getInt(10);
		holder.mEndJulianDay = cursor.getInt(11);
		// Any nonzero value in column 3 counts as all-day.
		holder.mIsAllDayEvent = (cursor.getInt(3) != 0);

		holder.mInstanceId = cursor.getLong(0);
		// The event id, not the instance id, keys the attendee and event queries.
		holder.mEventId = cursor.getLong(9);

		// Raw color from column 5, converted by Utils and then used as either the fill or the
		// stroke below.
		int
				displayColorFromColor =
				Utils.getDisplayColorFromColor(cursor.getInt(5));
		GradientDrawable background;
		// Each row mutates its own copy of the drawable with setStroke or setColor. For a
		// declined event the details background is removed entirely.
		if (canceledStatus == 3) {
			// Outline style: the event color becomes only a border of the configured stroke width,
			// so the text uses the biscay color instead of white.
			background = (GradientDrawable) ContextCompat.getDrawable(context, R
					.drawable.agenda_event_color_indicator_stroke).mutate();

			background.setStroke(context.getResources().getDimensionPixelSize(R
							.dimen.agenda_item_event_color_indicator_stroke_width),
					displayColorFromColor);

			int color = ContextCompat.getColor(mContext, R.color.biscay);

			holder.mEventTitle.setTextColor(color);
			holder.mEventLocation.setTextColor(color);
			holder.mEventAttendeeNames.setTextColor(color);
			holder.mEventMoreAttendeesCount.setTextColor(ContextCompat.getColor(mContext, R
					.color.kasmir));

		} else if (canceledStatus == 2) { // If event is declined gray it out.

			int color = ContextCompat.getColor(mContext, R.color.cadet_blue);

			holder.mEventTitle.setTextColor(color);
			holder.mEventLocation.setTextColor(color);
			holder.mEventAttendeeNames.setTextColor(color);
			holder.mEventMoreAttendeesCount.setTextColor(color);
			background = null;
		} else {
			// Default style: the event color fills the background, with white text on top.
			background = (GradientDrawable) ContextCompat.getDrawable(context, R.drawable
					.agenda_event_color_indicator_solid).mutate();
			background.setColor(displayColorFromColor);

			int color = ContextCompat.getColor(mContext, R.color.white);

			holder.mEventTitle.setTextColor(color);
			holder.mEventLocation.setTextColor(color);
			holder.mEventAttendeeNames.setTextColor(color);
			holder.mEventMoreAttendeesCount.setTextColor(color);
		}

		// A null background, used only for declined rows, also clears any drawable a recycled view
		// still held.
		holder.mEventDetailsContainer.setBackground(background);

		// Update the view fields
		String eventTitle = cursor.getString(1);
		// An empty title is not set here; updateEventTitle supplies text for it after the calendar
		// query returns.
		holder.mHasEmptyTitle = TextUtils.isEmpty(eventTitle);
		if (!holder.mHasEmptyTitle) {
			holder.mEventTitle.setText(eventTitle);
		}

		// mHasLocation lets updateAttendees use a room attendee's name as the location when the
		// event has none.
		String eventLocation = cursor.getString(2);
		if (!TextUtils.isEmpty(eventLocation)) {
			holder.mEventLocation.setTypeface(mTypefaceRegular);
			holder.mEventLocation.setText(eventLocation);
			holder.mHasLocation = true;
		} else {
			holder.mEventLocation.setTypeface(mTypefaceItalic);
			holder.mEventLocation.setText(R.string.event_no_location);
			holder.mHasLocation = false;
		}

		// Token 0: attendees query
		holder.mQueryHandler.startQuery(0, holder, CalendarContract.Attendees.CONTENT_URI,
				CalendarUIProvider.ATTENDEES_PROJECTION, "event_id=?", new String[]{Long
						.toString(holder.mEventId)}, "attendeeName ASC, attendeeEmail ASC");

		Date date = new Date(startTimeMilli);
		Date endDate = new Date(endTimeMilli);
		// The starts/ends label is hidden by default; only updateItemLayoutForMultiDayEvent shows
		// it, on the first or last day of a timed multi-day event.
		holder.mEventStartsEndsLabel.setVisibility(View.GONE);

		// All-day rows show a fixed label instead of times and clear the end-time text, which
		// updateItemLayoutForMultiDayEvent overwrites with a day counter for multi-day events.
		if (holder.mIsAllDayEvent) {
			holder.mEventStartTime.setVisibility(View.VISIBLE);
			holder.mEventStartTime.setText(R.string.agenda_all_day_event_label);
			holder.mEventEndTime.setVisibility(View.GONE);
			holder.mEventEndTime.setText(null);
		} else {
			holder.mEventEndTime.setVisibility(View.VISIBLE);
			if (mIs24HourFormat) {
				holder.mEventStartTime.setText(getEventTime24HourFormat().format(date));
				holder.mEventEndTime.setText(getEventTime24HourFormat().format(endDate));
			} else {
				holder.mEventStartTime.setText(getEventTime12HourFormat().format(date));
				holder.mEventEndTime.setText(getEventTime12HourFormat().format(endDate));
			}
			holder.mEventEndTime.setVisibility(View.VISIBLE);
		}

		// Uses the state known so far; updateAttendees calls this again once the attendee count is
		// set.
		holder.updateItemLayout();
	}

	/**
	 * Runs the attendees, event and calendar query chain for one row and writes each result to
	 * mViewHolder, the holder recorded by the most recent startQuery.
	 */
	private static class QueryHandler extends AsyncQueryHandler {

		/**
		 * Replaced on each startQuery and set to null when the cookie is not a ViewHolder.
		 */
		private ViewHolder mViewHolder;

		private final Context mContext;
		private final String mAccountEmail;

		public QueryHandler(Context context, String accountEmail) {
			super(context.getContentResolver());
			mContext = context;
			mAccountEmail = accountEmail;
		}

		/**
		 * Cancels a pending operation with the same token only when the previously stored holder
		 * has a different event id from the incoming one, then records the incoming holder.
		 */
		@Override
		public void startQuery(int token, Object cookie, Uri uri, String[] projection, String
				selection, String[] selectionArgs, String orderBy) {
			if (cookie != null && cookie instanceof ViewHolder) {
				ViewHolder holder = (ViewHolder) cookie;
				if ((mViewHolder != null) && (mViewHolder.mEventId != holder.mEventId)) {
					cancelOperation(token);
				}
				mViewHolder = holder;
			} else {
				mViewHolder = null;
			}

			super.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
		}

		/**
		 * Chains the steps: after attendees, the event row is queried by id; after the event, its
		 * calendar is queried using the calendar id in column 4 of the event row. Completions with
		 * a null cookie are ignored.
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);

			if (cookie == null) {
				return;
			}

			switch (token) {
				case 0: // attendees
					updateAttendees(cursor);
					if (mViewHolder != null) {
						startQuery(1, mViewHolder, ContentUris.withAppendedId
								(CalendarContract.Events.CONTENT_URI, mViewHolder.mEventId), CalendarUIProvider
								.EVENT_PROJECTION, null, null, null);
					}
					break;

				case 1: // event
					if (cursor.moveToFirst()) {
						startQuery(2, mViewHolder, CalendarContract.Calendars.CONTENT_URI,
								CalendarUIProvider.CALENDARS_PROJECTION, "_id=?", new
										String[]{Long.toString(cursor.getLong(4))}, null);
					}
					// This method closes the event and calendar cursors; updateAttendees closes
					// the attendees cursor after reading it.
					cursor.close();
					break;

				case 2: // calendar
					updateCalendarDetails(cursor);
					cursor.close();
					break;
			}
		}


		/**
		 * Each row other than the account's own is put in one group, checked in this order:
		 * declined status, organizer relationship, room type, otherwise regular attendee. The list
		 * is then assembled as organizer, regular attendees (already ordered by name by the
		 * query), rooms, then declined. If several rows qualify as organizer, only the last one is
		 * kept.
		 */
		private void updateAttendees(Cursor cursor) {
			if (cursor == null || cursor.isClosed() || mViewHolder == null) {
				return;
			}

			int accepted = 0;
			String organizerName = null;

			mViewHolder.mNumOfAttendees = 0;

			if (cursor.moveToFirst()) {
				List<String> attendeeNames = new ArrayList<String>();
				List<String> roomNames = new ArrayList<String>();
				List<String> declinedNames = new ArrayList<String>();
				do {
					int attendeeType = cursor.getInt(7);
					int attendeeStatus = cursor.getInt(4);
					String name = cursor.getString(1);
					String email = cursor.getString(2);
					int relationship = cursor.getInt(3);

					// Rows whose email equals the account email are skipped; a missing name falls
					// back to the email with its domain stripped.
					if (!StringUtil.equals(mAccountEmail, email)) {
						if (TextUtils.isEmpty(name)) {
							name = EventViewUtils.stripEmailDomain(email);
						}
						if (2 == attendeeStatus) {
							declinedNames.add(name);
						} else if (2 == relationship) {
							organizerName = name;
						} else if (attendeeType == 3) {
							roomNames.add(name);

							// The first room becomes the location only if the event had none;
							// setting mHasLocation stops later rooms from replacing it.
							if (!mViewHolder.mHasLocation) {
								mViewHolder.mEventLocation.setText(name);
								mViewHolder.mHasLocation = true;
							}
						} else {
							attendeeNames.add(name);
						}
					}
				} while (cursor.moveToNext());

				// Move organizer to the front of the list if we have one.
				if (!TextUtils.isEmpty(organizerName)) {
					attendeeNames.add(0, organizerName);
				}

				if (!roomNames.isEmpty()) {
					attendeeNames.addAll(roomNames);
				}

				if (!declinedNames.isEmpty()) {
					attendeeNames.addAll(declinedNames);
				}

				// The count includes the organizer, rooms and declined names, and it drives both
				// the no-other-attendees text and isExpandedView.
				mViewHolder.mNumOfAttendees = attendeeNames.size();

				String people = getAttendeeNames(attendeeNames);
				mViewHolder.mEventAttendeeNames.setText(people);
				accepted = getMoreAttendeeCount(attendeeNames, people, mViewHolder
						.mEventAttendeeNames);
			}

			cursor.close();

			// Example: if the only attendee is the account itself, the count is zero and the
			// no-other-attendees text appears; otherwise the extra count shows only when
			// getMoreAttendeeCount returns a positive number.
			if (mViewHolder.mNumOfAttendees == 0) {
				mViewHolder.mEventAttendeeNames.setText(R.string.agenda_no_other_attendees);
				mViewHolder.mEventMoreAttendeesCount.setText(null);
			} else if (accepted > 0) {
				mViewHolder.mEventMoreAttendeesCount.setText(mContext.getString(R.string
						.event_more_attendees_count, accepted));
			} else {
				mViewHolder.mEventMoreAttendeesCount.setText(null);
			}

			mViewHolder.updateItemLayout();
		}

		/**
		 * Joins with ", ": [Ann, Bo] gives "Ann, Bo", and an empty list gives an empty string.
		 */
		private static String getAttendeeNames(List<String> names) {
			StringBuilder attendees = new StringBuilder();
			boolean first = true;

			for (String currentName : names) {
				if (first) {
					first = false;
				} else {
					attendees.append(", ");
				}
				attendees.append(currentName);
			}
			return attendees.toString();
		}

		/**
		 * breakText counts how many characters of the joined text fit the view width. From that,
		 * room for a suffix is subtracted: 3 plus the digit count of the text length plus 1. Names
		 * and separators are then summed until the total reaches this budget, and the names after
		 * that point are counted as hidden. Example: "Ann, Bo, Cy" is 11 characters; if 8 fit, the
		 * budget is 8-(3+2+1)=2, "Ann" alone reaches 3, and the result is 2. A non-positive
		 * budget, such as with a view of width 0, returns 0.
		 */
		private static int getMoreAttendeeCount(List<String> names, String attendees, TextView
				attendeeTextView) {

			boolean first = true;
			int totalLength = 0;

			int attendeesLength = attendees.length();
			int paintTextLength = attendeeTextView.getPaint().breakText(attendees, 0,
					attendeesLength, true, attendeeTextView.getWidth(), null);

			int
					extraAttendeeStringLength =
					3 + (String.valueOf(attendeesLength).length() + 1);
			int healthIndexAttendeeCount = paintTextLength - extraAttendeeStringLength;

			if (healthIndexAttendeeCount > 0 && healthIndexAttendeeCount < attendeesLength) {
				int index = 0;
				for (String currentName : names) {
					index++;
					if (first) {
						first = false;
					} else {
						totalLength += ATTENDEE_LIST_DELIMITER_LENGTH;
					}
					totalLength += currentName.length();

					if (totalLength >= healthIndexAttendeeCount) {
						return names.size() - index;
					}
				}

			}
			return 0;
		}

		/**
		 * Stores the calendar's owner account (column 2) and display name (column 1), then fills
		 * in an empty title.
		 */
		private void updateCalendarDetails(Cursor cursor) {

			if (cursor == null || cursor.isClosed() || mViewHolder == null) {
				return;
			}

			if (cursor.moveToFirst()) {
				mViewHolder.mCalendarOwnerAccount = cursor.getString(2);
				mViewHolder.mCalendarDisplayName = cursor.getString(1);
				updateEventTitle();
			}
		}

		/**
		 * Only empty titles change. If the calendar's display name differs from its owner account,
		 * the title names that calendar with the email domain stripped; otherwise it shows the
		 * no-title label.
		 */
		private void updateEventTitle() {
			if (mViewHolder.mHasEmptyTitle && !TextUtils.equals(mViewHolder.mCalendarOwnerAccount,
					mViewHolder.mCalendarDisplayName)) {
				mViewHolder.mEventTitle.setText(mContext.getString(R.string.private_event_title,
						EventViewUtils.stripEmailDomain(mViewHolder.mCalendarDisplayName)));
			} else if (mViewHolder.mHasEmptyTitle) {
				mViewHolder.mEventTitle.setText(mContext.getString(R.string.no_title_label));
			}
		}

	}

	/**
	 * Per-row state kept in the view tag: the looked-up child views, the row's QueryHandler, and
	 * values from bindView and the query callbacks that decide the layout.
	 */
	static class ViewHolder {

		/**
		 * Set only through setIsGrayed, which also swaps the icon background.
		 */
		private boolean mIsGrayed;

		TextView mEventTitle;
		TextView mEventLocation;
		ImageView mEventSFDCIcon;

		TextView mEventStartTime;
		TextView mEventStartsEndsLabel;
		TextView mEventEndTime;

		private QueryHandler mQueryHandler;
		LinearLayout mEventDetailsContainer;
		TextView mEventMoreAttendeesCount;
		TextView mEventAttendeeNames;
		View mEventAttendeesContainer;

		private Drawable mEventSFDCIconGradientDrawable;
		private Drawable mEventSFDCIconGradientDrawableGrayed;
		/**
		 * The currently-displaying event's instance ID
		 */
		long mInstanceId;
		/**
		 * The currently-displaying event's event ID
		 */
		long mEventId;

		boolean mHasEmptyTitle;

		boolean mHasLocation;

		private int mNumOfAttendees;

		int mEndJulianDay;

		int mStartJulianDay;

		boolean mIsAllDayEvent;

		/**
		 * The day this row is drawn for; updateItemLayoutForMultiDayEvent measures it against
		 * mStartJulianDay, so it must be set before that call.
		 */
		int mJulianDay;

		long mStartTimeMilli;

		String mCalendarOwnerAccount;
		/**
		 * The event's calendar display name
		 */
		String mCalendarDisplayName;

		/**
		 * Both default to 1, so a row that has not been through updateItemLayoutForMultiDayEvent
		 * is treated as a one-day event.
		 */
		private int mWhichDayInMultiDayEvent = 1, mNumOfDaysInMultiDayEvent = 1;

		/**
		 * Each child is looked up once per new holder; if an id is missing from the row layout,
		 * its field stays null.
		 */
		public void loadViews(View base) {

			mEventStartTime = (TextView) base.findViewById(R.id.event_start_time);
			mEventStartsEndsLabel = (TextView) base.findViewById(R.id.event_starts_ends_label);
			mEventEndTime = (TextView) base.findViewById(R.id.event_end_time);

			mEventTitle = (TextView) base.findViewById(R.id.event_title);

			mEventAttendeesContainer = base.findViewById(R.id.event_attendees_container);

			mEventMoreAttendeesCount = (TextView) base.findViewById(R.id.event_more_attendees_count);

			mEventAttendeeNames = (TextView) base.findViewById(R.id.event_attendee_names);

			mEventLocation = (TextView) base.findViewById(R.id.event_location);

			mEventSFDCIcon = (ImageView) base.findViewById(R.id.event_sfdc_icon);

			mEventDetailsContainer = (LinearLayout) base.findViewById(R.id.event_details_container);
		}

		public void setIsGrayed(boolean isGrayed) {
			mIsGrayed = isGrayed;

			if (isGrayed) {
				mEventSFDCIcon.setBackground(mEventSFDCIconGradientDrawableGrayed);
			} else {
				mEventSFDCIcon.setBackground(mEventSFDCIconGradientDrawable);
			}
		}

		public boolean isGrayed() {
			return mIsGrayed;
		}

		/**
		 * Example: a four-day event with a location expands on days 1 and 4 but not on days 2 and
		 * 3; an event with neither a location nor attendees never expands.
		 */
		private boolean isExpandedView() {
			// Expanded only on the first or last day of the event
			boolean shouldShowExtendedView =
					mHasLocation || mNumOfAttendees > 0;
			if (shouldShowExtendedView && (mWhichDayInMultiDayEvent == 1 || mWhichDayInMultiDayEvent
					== mNumOfDaysInMultiDayEvent)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The location and attendee lines are always shown or hidden together.
		 */
		public void updateItemLayout() {

			int visibility = isExpandedView() ? View.VISIBLE : View.GONE;

			mEventAttendeesContainer.setVisibility(visibility);
			mEventLocation.setVisibility(visibility);
		}

		/**
		 * Day numbers come from Julian days: start 100, end 102 and this row 101 give day 2 of 3.
		 * bindView must run first, because the last day copies the already formatted end time into
		 * the start slot.
		 */
		public void updateItemLayoutForMultiDayEvent(final Context context) {

			mNumOfDaysInMultiDayEvent = mEndJulianDay - mStartJulianDay + 1;
			mWhichDayInMultiDayEvent = mJulianDay - mStartJulianDay + 1;

			// Multi-day event
			if (mNumOfDaysInMultiDayEvent > 1) {

				// All-day multi-day rows reuse the end-time view for the day counter set below.
				if (mIsAllDayEvent) {
					mEventEndTime.setVisibility(View.VISIBLE);
				} else {
					// Handle the starts and ends labels.
					if (mWhichDayInMultiDayEvent == 1) {
						mEventStartsEndsLabel.setVisibility(View.VISIBLE);
						mEventStartsEndsLabel.setText(R.string.agenda_event_starts);
					} else if (mWhichDayInMultiDayEvent == mNumOfDaysInMultiDayEvent) {
						// On the last day, the end time moves into the start slot under an ends
						// label, which frees the end view for the counter.
						mEventStartTime.setText(mEventEndTime.getText());
						mEventStartsEndsLabel.setVisibility(View.VISIBLE);
						mEventStartsEndsLabel.setText(R.string.agenda_event_ends);
					} else {
						// Middle days of a timed event show the all-day label instead of times.
						mEventStartTime.setText(R.string.agenda_all_day_event_label);
						mEventStartsEndsLabel.setVisibility(View.GONE);
					}
				}

				mEventEndTime.setText(context.getString(R.string
								.agenda_event_multi_day_event_day_format,
						mWhichDayInMultiDayEvent, mNumOfDaysInMultiDayEvent));
			} else {
				// Restores the visibilities that a multi-day binding of a recycled view may have
				// changed.
				mEventStartTime.setVisibility(View.VISIBLE);
				mEventStartsEndsLabel.setVisibility(View.GONE);
				mEventEndTime.setVisibility(mIsAllDayEvent ? View.GONE : View.VISIBLE);
			}

			updateItemLayout();
		}

		/**
		 * Debug text combining ids, the displayed text and the multi-day and attendee state.
		 */
		@Override
		public String toString() {
			return String.format(Locale.getDefault(), "Event [%d]: instanceId=%d, title='%s', " +
							"time=%s -> %s (day %d/%d), allDay=%b, hasLocation=%b, " +
							"attendees(%s)='%s'",
					mEventId, mInstanceId, mEventTitle.getText(), mEventStartTime.getText(),
					mEventEndTime.getText(), mWhichDayInMultiDayEvent, mNumOfDaysInMultiDayEvent,
					mIsAllDayEvent, mHasLocation, mNumOfAttendees, mEventAttendeeNames.getText());
		}
	}
}
