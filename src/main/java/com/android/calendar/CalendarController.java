/*
 * Routes calendar UI events through one controller per Context. Callers build an EventInfo, either
 * directly or through the sendEvent helpers. The controller records the selected time and the day
 * count, then offers the event to each registered handler whose type mask matches. When no handler
 * takes it, create, view, edit and settings events start the matching screen, and EVENTS_CHANGED
 * notifies every handler. Handlers are keyed by integer, so registering a key again replaces the
 * earlier handler, and onDestroy drops them all.
 */
package com.android.calendar;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.text.format.Time;
import android.util.Log;

import com.android.calendar.event.EditEventActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One controller per context: views send it events (create, view, go to a time, title updates) and
 * it either starts the matching screen or hands the event to the registered handlers.
 */
public class CalendarController {
    private static final String TAG = "CalendarController";

    /**
     * Event types are distinct bits, so a handler's supported mask can cover several types with
     * OR, and sendEvent tests each handler with AND.
     */
    public static final long CREATE_EVENT = 1L;
    public static final long VIEW_EVENT = 1L << 1;
    public static final long EDIT_EVENT = 1L << 3;
    public static final long GO_TO = 1L << 5;
    public static final long LAUNCH_SETTINGS = 1L << 6;
    public static final long EVENTS_CHANGED = 1L << 7;
    public static final long UPDATE_TITLE = 1L << 10;
    /** The number of days the day view shows changed (EventInfo.numDays). */
    public static final long UPDATE_NUM_DAYS = 1L << 13;

    public static final String EXTRA_EVENT_BEGIN_TIME = "beginTime";
    public static final String EXTRA_EVENT_END_TIME = "endTime";
    public static final String EXTRA_EVENT_ALL_DAY = "allDay";

    /**
     * Keyed weakly by Context; getInstance and removeInstance both lock on this map itself.
     */
    private static final WeakHashMap<Context, CalendarController> sInstances = new WeakHashMap<>();

    private final Context mContext;
    /**
     * Insertion-ordered, so handlers receive events in the order their keys were first registered.
     */
    private final LinkedHashMap<Integer, EventHandler> mEventHandlers = new LinkedHashMap<>();
    /**
     * The last selected or start time sent, read back through getTime; it starts at the moment the
     * controller was created.
     */
    private final Time mTime = new Time();
    private int mNumDays = 1;

    public interface EventHandler {
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);

        void eventsChanged();
    }

    public static class EventInfo {
        /**
         * extraLong packs the attendee response in bits 0 to 7 and the all-day flag in bit 8.
         */
        private static final long ATTENDEE_STATUS_MASK = 0xFF;
        private static final long ALL_DAY_MASK = 0x100;

        public long eventType;
        public int viewType;
        public long id;
        public Time selectedTime;
        public Time startTime;
        public Time endTime;
        public int x;
        public int y;
        public String query;
        public ComponentName componentName;
        public long extraLong;
        public int numDays;

        public boolean isAllDay() {
            return (extraLong & ALL_DAY_MASK) != 0;
        }

        public int getResponse() {
            return (int) (extraLong & ATTENDEE_STATUS_MASK);
        }

        /** Packs the attendee response (low byte) and the all-day flag of a VIEW_EVENT. */
        public static long buildViewExtraLong(int response, boolean allDay) {
            long extra = allDay ? ALL_DAY_MASK : 0;
            extra |= response & ATTENDEE_STATUS_MASK;
            return extra;
        }
    }

    private CalendarController(Context context) {
        mContext = context;
        mTime.setToNow();
    }

    /**
     * Returns the same controller for equal Contexts and creates it on first use; the lock makes
     * the lookup and the insert a single step across threads.
     */
    public static CalendarController getInstance(Context context) {
        synchronized (sInstances) {
            CalendarController controller = sInstances.get(context);
            if (controller == null) {
                controller = new CalendarController(context);
                sInstances.put(context, controller);
            }
            return controller;
        }
    }

    public static void removeInstance(Context context) {
        synchronized (sInstances) {
            sInstances.remove(context);
        }
    }

    public void registerEventHandler(int key, EventHandler eventHandler) {
        synchronized (mEventHandlers) {
            mEventHandlers.put(key, eventHandler);
        }
    }

    public void deregisterEventHandler(Integer key) {
        synchronized (mEventHandlers) {
            mEventHandlers.remove(key);
        }
    }

    public void onDestroy() {
        synchronized (mEventHandlers) {
            mEventHandlers.clear();
        }
    }

    public long getTime() {
        return mTime.toMillis(false);
    }

    public int getNumDays() {
        return mNumDays;
    }

    /**
     * A selectedMillis of -1 means there is no separate selection, so the selected time becomes
     * the same Time object as the start, and sendEvent then makes the start the controller's
     * current time.
     */
    public void sendEventRelatedEventWithExtra(Object sender, long eventType, long eventId,
            long startMillis, long endMillis, int x, int y, long extraLong, long selectedMillis) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.id = eventId;
        info.startTime = new Time();
        info.startTime.set(startMillis);
        if (selectedMillis != -1) {
            info.selectedTime = new Time();
            info.selectedTime.set(selectedMillis);
        } else {
            info.selectedTime = info.startTime;
        }
        info.endTime = new Time();
        info.endTime.set(endMillis);
        info.x = x;
        info.y = y;
        info.extraLong = extraLong;
        sendEvent(sender, info);
    }

    /**
     * The Time objects are stored as given, not copied. Any of them may be null; with a null
     * selected time, sendEvent falls back to the start unless the type is UPDATE_TITLE.
     */
    public void sendEvent(Object sender, long eventType, Time start, Time end, Time selected,
            long eventId, int viewType, long extraLong, String query, ComponentName componentName) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.startTime = start;
        info.selectedTime = selected;
        info.endTime = end;
        info.id = eventId;
        info.viewType = viewType;
        info.query = query;
        info.componentName = componentName;
        info.extraLong = extraLong;
        sendEvent(sender, info);
    }

    /**
     * Remembers the time and day count, passes the event to every handler that supports its type
     * (except the sender), and starts the create / view / edit / settings screens.
     */
    public void sendEvent(Object sender, final EventInfo event) {
        // Day-count updates only store numDays and are never passed to any handler.
        if (event.eventType == UPDATE_NUM_DAYS) {
            mNumDays = event.numDays;
            return;
        }
        // A selected time of exactly 0 millis counts as unset, and title updates never move the
        // current time to their start.
        if (event.selectedTime != null && event.selectedTime.toMillis(false) != 0) {
            mTime.set(event.selectedTime);
        } else if (event.startTime != null && event.eventType != UPDATE_TITLE) {
            mTime.set(event.startTime);
        }

        boolean handled = false;
        synchronized (mEventHandlers) {
            // Iterates over a copy, so a handler may register or deregister handlers during its
            // call without breaking the loop; the sender is skipped so it does not receive its own
            // event.
            for (Map.Entry<Integer, EventHandler> entry : new LinkedHashMap<>(mEventHandlers).entrySet()) {
                EventHandler handler = entry.getValue();
                if (handler != null && handler != sender
                        && (handler.getSupportedEventTypes() & event.eventType) != 0) {
                    handler.handleEvent(event);
                    handled = true;
                }
            }
        }
        // Any matching handler suppresses all the default actions below, including the activity
        // launches.
        if (handled) {
            return;
        }
        if (event.eventType == CREATE_EVENT) {
            // Passes -1 as the event id for a new event; this branch and the view and edit
            // branches need non-null start and end times.
            launchEditEvent(-1, event.startTime.toMillis(false), event.endTime.toMillis(false));
        } else if (event.eventType == VIEW_EVENT) {
            launchViewEvent(event.id, event.startTime.toMillis(false), event.endTime.toMillis(false),
                    event.isAllDay());
        } else if (event.eventType == EDIT_EVENT) {
            launchEditEvent(event.id, event.startTime.toMillis(false), event.endTime.toMillis(false));
        } else if (event.eventType == LAUNCH_SETTINGS) {
            launchSettings(mContext);
        } else if (event.eventType == EVENTS_CHANGED) {
            // Reached only when no handler's mask claimed EVENTS_CHANGED; then every handler is
            // notified, the sender included.
            synchronized (mEventHandlers) {
                for (EventHandler handler : mEventHandlers.values()) {
                    handler.eventsChanged();
                }
            }
        }
    }

    private void launchEditEvent(long eventId, long startMillis, long endMillis) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mContext, EditEventActivity.class);
        intent.putExtra("event_id", eventId);
        intent.putExtra("start_millis", startMillis);
        intent.putExtra("end_millis", endMillis);
        startActivity(intent);
    }

    private void launchViewEvent(long eventId, long startMillis, long endMillis, boolean allDay) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The event's content URI carries the id, and the times and the all-day flag go as extras
        // under the public EXTRA_ keys.
        intent.setData(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId));
        intent.setClass(mContext, EventInfoActivity.class);
        intent.putExtra(EXTRA_EVENT_BEGIN_TIME, startMillis);
        intent.putExtra(EXTRA_EVENT_END_TIME, endMillis);
        intent.putExtra(EXTRA_EVENT_ALL_DAY, allDay);
        startActivity(intent);
    }

    private void startActivity(Intent intent) {
        // A Context that is not an Activity, such as the application, can only start an activity
        // in a new task.
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mContext.startActivity(intent);
    }

    /** Asks the sync adapters of every account that syncs calendars for a manual sync. */
    public void refreshCalendars() {
        // Checks every account on the device; only accounts whose calendar authority is marked
        // syncable (greater than 0) get an expedited manual sync request.
        Account[] accounts = AccountManager.get(mContext).getAccounts();
        Log.d(TAG, "Refreshing " + accounts.length + " accounts");
        for (Account account : accounts) {
            if (ContentResolver.getIsSyncable(account, CalendarContract.AUTHORITY) > 0) {
                Bundle extras = new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                ContentResolver.requestSync(account, CalendarContract.AUTHORITY, extras);
            }
        }
    }

    /** Opens the system's sync settings for the calendar provider. */
    public static void launchSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
        intent.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{CalendarContract.AUTHORITY});
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
