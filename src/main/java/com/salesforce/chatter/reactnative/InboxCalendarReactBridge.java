/*
 * Exposes two calendar operations to React Native JavaScript, each answering through a JS
 * callback. The first refreshes the device calendars, but only when both read and write calendar
 * permissions are granted. The second fetches events in a time window on the disk I/O executor by
 * passing the range, limit and callback on to a repository.
 */
package com.salesforce.chatter.reactnative;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.Manifest;

import androidx.core.content.ContextCompat;

import com.android.calendar.CalendarController;
import com.android.calendar.repository.ReactCalendarInfoRepository;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.calvovik.android.data.AppExecutors;

public class InboxCalendarReactBridge extends ReactContextBaseJavaModule {

    private static final String TAG = InboxCalendarReactBridge.class.getSimpleName();
    private static final String NO_CALENDAR_PERMISSION = "NO_CALENDAR_PERMISSION";

    public InboxCalendarReactBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // The module is registered under the simple class name, so JavaScript looks it up as
        // "InboxCalendarReactBridge".
        return TAG;
    }

    @ReactMethod
    public void syncCalendar(Callback callback) {
        // If either permission is missing, the refresh is skipped and the callback gets the
        // NO_CALENDAR_PERMISSION code instead of the empty string.
        if (isReadCalendarPermissionGranted() && isWriteCalendarPermissionGranted()) {
            CalendarController.getInstance(getReactApplicationContext()).refreshCalendars();
            //Pass empty string to callback if no error
            callback.invoke("");
        } else {
            callback.invoke(NO_CALENDAR_PERMISSION);
        }
    }

    @ReactMethod
    public void getUpcomingEvents(int startTime, int endTime, int limit, Callback callback) {
        //Convert to millisecond
        final long startMillis = startTime * 1000L;
        // JS passes epoch seconds as int. Multiplying by the long literal widens before the
        // multiply, so 1700000000 becomes 1700000000000 ms with no int overflow.
        final long endMillis = endTime * 1000L;
        // The repository call runs on the disk I/O executor rather than the bridge thread, and the
        // JS callback is handed to the repository together with the millisecond range and the
        // limit.
        AppExecutors.getInstance().executeOnDiskIO(new Runnable() {
            @Override
            public void run() {
                ReactCalendarInfoRepository.fetchReactEventInfoInTimeRange(getReactApplicationContext(), startMillis, endMillis, limit, callback);
            }
        });
    }

    private boolean isReadCalendarPermissionGranted() {
        return ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.READ_CALENDAR) == PERMISSION_GRANTED;
    }

    private boolean isWriteCalendarPermissionGranted() {
        return ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.WRITE_CALENDAR) == PERMISSION_GRANTED;
    }
}
