/*
 * Background loader that fetches availability HTML for a calendar event from the dynamic calendar
 * API service. It escapes the event title, converts the duration to minutes, and runs the call
 * synchronously on the loader thread. A null request yields an empty string, while an HTTP failure
 * is logged and yields null. Each start forces a fresh load.
 */
package com.calvovik.android.data.loader;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.calvovik.android.data.network.dto.EventRequestDTO;
import com.calvovik.android.data.network.retrofit.IQHttpException;
import com.calvovik.android.data.network.retrofit.NetworkApi;
import com.calvovik.android.data.network.retrofit.serviceInterface.DynamicCalApiService;

import com.calvovik.android.data.network.retrofit.IQCall;

public class CalendarEventHtmlLoader extends AsyncTaskLoader<String> {
    private EventRequestDTO mEventRequestDTO;

    public CalendarEventHtmlLoader(Context context, EventRequestDTO eventRequestDTO) {
        super(context);
        mEventRequestDTO = eventRequestDTO;
    }

    @Override
    public String loadInBackground() {

        // An empty string means there was no request; null is kept for a failed call.
        if (mEventRequestDTO == null) {
            return "";
        }

        // Backslashes are escaped first so the backslashes added by the later replacements are not
        // doubled; for example, It's becomes It\'s.
        String escapedTitle = mEventRequestDTO.getEventTitle()
                .replace("\\", "\\\\")
                .replace("/", "\\/")
                .replace("'", "\\'")
                .replace("\"", "\\\"");
        String html = "";
        try {
            // The duration is given in milliseconds and sent in minutes: 1,800,000 ms divided by
            // MINUTE_IN_MILLIS gives 30.
            IQCall<String> requestCall = NetworkApi.getInstance()
                    .getSalesforceApiService(DynamicCalApiService.class)
                    .getAvailabilityHtml(
                            escapedTitle,
                            mEventRequestDTO.getStartTimes(),
                            mEventRequestDTO.getDuration() / DateUtils.MINUTE_IN_MILLIS,
                            mEventRequestDTO.getLocation(),
                            mEventRequestDTO.getTimeZoneName(),
                            mEventRequestDTO.getOffsetInMin(),
                            mEventRequestDTO.getHost());
            html = requestCall.execute().body();
        } catch (IQHttpException e) {
            Log.e("CalendarEventHtmlLoader", "Failed to fetch Availability in HTML", e);
            return null;
        }

        return html;
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so each start triggers a new network call.
        forceLoad();  // Kick off async load
    }
}
