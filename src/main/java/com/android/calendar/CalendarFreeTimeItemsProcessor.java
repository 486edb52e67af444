/*
 * Filters a list of candidate free-time slots, sorts the ones it keeps into per-day buckets and
 * picks a short list of best times near an original event start. The constructor does all the work
 * once. It reads workday hours and work-week days from preferences and derives the weekend days.
 * It then runs categorizeFreeTimeItems, then extractBestTimes, which walks the filtered list the
 * first one builds. Each slot picked as a best time is removed from its day bucket. The counters
 * are fixed during bucketing and cover only bucketed slots.
 */
package com.android.calendar;

import android.content.Context;
import android.text.format.Time;

import androidx.collection.LongSparseArray;

import com.android.emailcommon.dto.CalendarFreeTimeItemDTO;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Responsible for categorizing Free Time items for storage into a more easily
 * accessible data-type.
 */
class CalendarFreeTimeItemsProcessor {

  /**
   * Reference point for picking: slots before it are held back and compared by distance against
   * later slots in extractBestTimes.
   */
  private final long mOriginalEventStartTimeInMillis;
  /**
   * Picked slots in the order they were chosen, not by time; picking stops once five or more are
   * held.
   */
  final List<CalendarFreeTimeItemDTO> mBestTimes = new ArrayList<CalendarFreeTimeItemDTO>();

  private int mFreeTimeItemWithoutUnavailableAttendeesCount;
  private int mTotalFreeTimeItemDisplayedCount = 0;
  /**
   * Set when the instance is created, before the constructor body runs, so every slot starting
   * earlier than construction is skipped.
   */
  private long mNow = System.currentTimeMillis();
  private final Time mWorkdayStartTime;
  private final Time mWorkdayEndTime;
  /**
   * Calendar.DAY_OF_WEEK values (1 to 7) that fall after the work week's last day and before its
   * first.
   */
  private Set<Integer> mWeekendSet;
  private boolean mOriginalStartTimeIsWeekend;

  /**
   * Keyed by a slot's start time with hour, minute and second zeroed in the default time zone;
   * each list holds at most ten slots in input order.
   */
  final LongSparseArray<List<CalendarFreeTimeItemDTO>> mFreeTimeItemsByDateSparseArray = new LongSparseArray
      <List<CalendarFreeTimeItemDTO>>();
  /**
   * Every slot that passed shouldSkipFreeTimeItem, including ones refused by a full day bucket;
   * extractBestTimes reads it in this order.
   */
  private final List<CalendarFreeTimeItemDTO> mFilteredFreeTimeItems;

  CalendarFreeTimeItemsProcessor(final Context context, final long originalEventStartTimeMillis,
      final List<CalendarFreeTimeItemDTO> freeTimeItems, Calendar originalEventStartCal,
      final long fullAllDayStartTimeInMillis) {
    mOriginalEventStartTimeInMillis = originalEventStartTimeMillis;
    final RIQDefaultSharedPreferences prefs = RIQDefaultSharedPreferences.getInstance(context);
    mWorkdayStartTime = prefs.getWorkdayStartTime();
    mWorkdayEndTime = prefs.getWorkdayEndTime();
    final int workWeekStart = prefs.getWorkWeekStartDay();
    final int workWeekEnd = prefs.getWorkWeekEndDay();

    // Setup Weekend Days
    mWeekendSet = new HashSet<Integer>();
    // Turns true once the work week's last day is reached, so only the days after it are added.
    // With start 2 and end 6, days 2 to 6 are passed, then 7 and 1 are added, which Calendar reads
    // as Saturday and Sunday.
    boolean workWeekDay = false;
    for (int dayCount = 0; dayCount < 7; dayCount++) {
      int day = workWeekStart + dayCount;
      // Wraps past 7 back to 1 to stay in the 1-based Calendar.DAY_OF_WEEK range.
      if (day > 7) {
        day = day - 7;
      }

      if (workWeekDay) {
        mWeekendSet.add(day);
      }
      if (!workWeekDay) {
        if (day == workWeekEnd) {
          workWeekDay = true;
        }
      }
    }
    // A positive all-day start replaces the passed calendar, so the weekend test uses that
    // instant's day in the default time zone.
    if (fullAllDayStartTimeInMillis > 0) {
      // use a local calendar instance for the all day event start time
      originalEventStartCal = Calendar.getInstance();
      originalEventStartCal.setTimeInMillis(fullAllDayStartTimeInMillis);
    }
    mOriginalStartTimeIsWeekend = mWeekendSet.contains(originalEventStartCal.get(Calendar
        .DAY_OF_WEEK));

    // With no input, no best times are picked and both counters stay at zero.
    if (freeTimeItems == null || freeTimeItems.isEmpty()) {
      mFilteredFreeTimeItems = Collections.emptyList();
    }
    else {
      mFilteredFreeTimeItems = new ArrayList<CalendarFreeTimeItemDTO>();
      categorizeFreeTimeItems(freeTimeItems);
      extractBestTimes();
    }
  }

  private void categorizeFreeTimeItems(final List<CalendarFreeTimeItemDTO> freeTimeItems) {
    for (final CalendarFreeTimeItemDTO freeTimeItem : freeTimeItems) {
      if (shouldSkipFreeTimeItem(freeTimeItem)) {
        continue;
      }
      mFilteredFreeTimeItems.add(freeTimeItem);

      final Calendar normalizedFreeTimeItemDate = getNormalizedDateCalendar(freeTimeItem
          .startTimeMillis);
      final long timeInMillis = normalizedFreeTimeItemDate.getTimeInMillis();
      List<CalendarFreeTimeItemDTO> freeTimeItemList = mFreeTimeItemsByDateSparseArray.get
          (timeInMillis);

      // Once a day holds ten slots, later slots of that day stay in the filtered list but are not
      // bucketed or counted.
      if (freeTimeItemList == null) {
        freeTimeItemList = new ArrayList<CalendarFreeTimeItemDTO>();
      }
      else if (freeTimeItemList.size() >= 10) {
        continue;
      }

      freeTimeItemList.add(freeTimeItem);
      mFreeTimeItemsByDateSparseArray.put(timeInMillis, freeTimeItemList);

      if (freeTimeItem.unavailableAttendees.isEmpty()) {
        mFreeTimeItemWithoutUnavailableAttendeesCount += 1;
      }

      mTotalFreeTimeItemDisplayedCount += 1;
    }
  }

  /**
   * Builds the day key for both bucketing and removal, so the same start time always maps to the
   * same bucket.
   */
  private static Calendar getNormalizedDateCalendar(final long startTime) {
    final Calendar normalizedDate = Calendar.getInstance();
    normalizedDate.setTimeInMillis(startTime);
    normalizedDate.set(Calendar.HOUR_OF_DAY, 0);
    normalizedDate.set(Calendar.MINUTE, 0);
    normalizedDate.set(Calendar.SECOND, 0);

    return normalizedDate;
  }

  /**
   * Stops at the first slot with more than one unavailable attendee. Slots before the original
   * start wait in a deque. Each later slot first releases waiting slots that have fewer
   * unavailable attendees or lie closer to the original start, then is picked itself. Example:
   * original 10:00, waiting 9:30, current 11:00, none unavailable: 30 minutes beats 60, so 9:30 is
   * picked, then 11:00.
   */
  private void extractBestTimes() {
    int smallestUnavailableAttendeeCountSeen = 0;
    final Deque<CalendarFreeTimeItemDTO> deque = new ArrayDeque<CalendarFreeTimeItemDTO>();

    for (final CalendarFreeTimeItemDTO freeTimeItem : mFilteredFreeTimeItems) {
      final int unavailableAttendeeCount = freeTimeItem.unavailableAttendees.size();
      if (unavailableAttendeeCount > 1) {
        break;
      }

      final long startTimeInMillis = freeTimeItem.startTimeMillis;
      if (startTimeInMillis < mOriginalEventStartTimeInMillis) {
        deque.add(freeTimeItem);
        continue;
      }

      // See if this item has more unavailable attendees than previously seen
      if (unavailableAttendeeCount > smallestUnavailableAttendeeCountSeen) {
        // Move earlier items with fewer unavailable attendees to the best times first
        while (!deque.isEmpty()) {
          // Releases waiting slots latest first, stopping at one with at least as many unavailable
          // attendees as the current slot.
          if (deque.peekLast().unavailableAttendees.size() >= unavailableAttendeeCount) {
            break;
          }

          moveFreeTimeItemFromMapToBestTimes(deque.pollLast());
          if (mBestTimes.size() >= 5) {
            break;
          }
        }
        // This value only rises, so a later slot with the same or a lower count does not run this
        // release again.
        smallestUnavailableAttendeeCountSeen = unavailableAttendeeCount;
      }

      while (!deque.isEmpty()) {
        final long lastFreeTimeItemBeforeOriginalStartTimeInMillis = deque.peekLast()
            .startTimeMillis;
        // Ties favour the later slot, since only a strictly smaller distance releases the earlier
        // one.
        final long originalEventStartTimeDiffFromLastDateTime = mOriginalEventStartTimeInMillis -
            lastFreeTimeItemBeforeOriginalStartTimeInMillis;
        final long originalEventStartTimeDiffFromCurrentDateTime = startTimeInMillis -
            mOriginalEventStartTimeInMillis;
        // Pop off earlier times that are closer to the original schedule time
        if (originalEventStartTimeDiffFromLastDateTime <
            originalEventStartTimeDiffFromCurrentDateTime) {
          moveFreeTimeItemFromMapToBestTimes(deque.pollLast());
          if (mBestTimes.size() >= 5) {
            break;
          }
        }
        else {
          break;
        }
      }

      moveFreeTimeItemFromMapToBestTimes(freeTimeItem);

      if (mBestTimes.size() >= 5) {
        break;
      }
    }

    // Leftover waiting slots are used only when fewer than five were picked.
    if (mBestTimes.size() >= 5 || deque.isEmpty()) {
      return;
    }

    // Add new best times to list from the leftover earlier items,
    // grouped by unavailable attendee count
    smallestUnavailableAttendeeCountSeen = deque.peekFirst().unavailableAttendees.size();
    // Holds waiting slots of one unavailable-attendee count in input order; when a higher count
    // appears the group is emptied last-added first.
    final Deque<CalendarFreeTimeItemDTO> optionalAttendeesDeque = new
        ArrayDeque<CalendarFreeTimeItemDTO>();
    while (!deque.isEmpty()) {
      final int unavailableAttendeeCount = deque.peekFirst().unavailableAttendees.size();

      // A larger count starts a new group; flush the previous group to the best times
      if (unavailableAttendeeCount > smallestUnavailableAttendeeCountSeen) {
        while (!optionalAttendeesDeque.isEmpty()) {
          moveFreeTimeItemFromMapToBestTimes(optionalAttendeesDeque.pollLast());
          if (mBestTimes.size() >= 5) {
            break;
          }
        }
        smallestUnavailableAttendeeCountSeen = unavailableAttendeeCount;
      }
      optionalAttendeesDeque.add(deque.pollFirst());

      // Stop once an item with more than one unavailable attendee is reached
      if (unavailableAttendeeCount > 1) {
        break;
      }
    }

    // Add the remaining items with at most one unavailable attendee, latest first
    while (!optionalAttendeesDeque.isEmpty() && mBestTimes.size() < 5) {
      if (optionalAttendeesDeque.peekLast().unavailableAttendees.size() > 1) {
        break;
      }
      moveFreeTimeItemFromMapToBestTimes(optionalAttendeesDeque.pollLast());
    }
  }

  /**
   * Skips a slot that starts before construction time, starts more than 60 minutes before that
   * day's workday start, ends more than 60 minutes after that day's workday end, or is on a
   * skipped weekend day. With a 9:00 to 17:00 workday, a slot must start at 8:00 or later and end
   * by 18:00.
   */
  private boolean shouldSkipFreeTimeItem(final CalendarFreeTimeItemDTO freeTimeItemDTO) {
    final long freeTimeDateItemInMillis = freeTimeItemDTO.startTimeMillis;

    final long freeTimeDateItemEndDateMillis = freeTimeItemDTO.endTimeMillis;
    final Calendar workdayStartCalendar = Calendar.getInstance();
    workdayStartCalendar.setTimeInMillis(freeTimeDateItemInMillis);
    workdayStartCalendar.set(Calendar.HOUR_OF_DAY, mWorkdayStartTime.hour);
    workdayStartCalendar.set(Calendar.MINUTE, mWorkdayStartTime.minute);
    workdayStartCalendar.add(Calendar.MINUTE, -60);

    final Calendar workdayEndCalendar = Calendar.getInstance();
    workdayEndCalendar.setTimeInMillis(freeTimeDateItemInMillis);
    workdayEndCalendar.set(Calendar.HOUR_OF_DAY, mWorkdayEndTime.hour);
    workdayEndCalendar.set(Calendar.MINUTE, mWorkdayEndTime.minute);
    workdayEndCalendar.add(Calendar.MINUTE, 60);

    return (freeTimeDateItemInMillis < mNow
        || freeTimeDateItemInMillis < workdayStartCalendar.getTimeInMillis()
        || freeTimeDateItemEndDateMillis > workdayEndCalendar.getTimeInMillis()) ||
        shouldSkipWeekendItem(freeTimeDateItemInMillis);
  }

  private boolean shouldSkipWeekendItem(final long freeTimeDateItemInMillis) {
    // Weekend slots are kept when the original event itself is on a weekend.
    if (mOriginalStartTimeIsWeekend) {
      return false;
    }
    final Calendar freeTimeDateItemCalendar = Calendar.getInstance();
    freeTimeDateItemCalendar.setTimeInMillis(freeTimeDateItemInMillis);
    int dayOfWeek = freeTimeDateItemCalendar.get(Calendar.DAY_OF_WEEK);
    if (mWeekendSet.contains(dayOfWeek)) {
      return true;
    }
    return false;
  }

  /**
   * Appends the slot to the best times and drops it from its day bucket, removing the bucket once
   * empty. A slot that was never bucketed because its day was full is only appended.
   */
  private void moveFreeTimeItemFromMapToBestTimes(final CalendarFreeTimeItemDTO freeTimeItemDTO) {
    mBestTimes.add(freeTimeItemDTO);

    final Calendar normalizedFreeTimeItemDate = getNormalizedDateCalendar(freeTimeItemDTO
        .startTimeMillis);
    final long timeInMillis = normalizedFreeTimeItemDate.getTimeInMillis();
    final List<CalendarFreeTimeItemDTO> freeTimeItemsByDateVector = mFreeTimeItemsByDateSparseArray
        .get(timeInMillis);

    if (freeTimeItemsByDateVector != null && !freeTimeItemsByDateVector.isEmpty()) {
      freeTimeItemsByDateVector.remove(freeTimeItemDTO);
      if (freeTimeItemsByDateVector.isEmpty()) {
        mFreeTimeItemsByDateSparseArray.remove(timeInMillis);
      }
    }
  }

  /**
   * Counted during bucketing, so picking best times afterwards does not lower it.
   */
  int getFreeTimeItemWithoutUnavailableAttendeesCount() {
    return mFreeTimeItemWithoutUnavailableAttendeesCount;
  }

  /**
   * Total bucketed slots, at most ten per day, also unaffected by picking.
   */
  int getTotalFreeTimeItemDisplayedCount() {
    return mTotalFreeTimeItemDisplayedCount;
  }
}
