/*
 * Asks the server for the free/busy availability of a list of attendees between two instants by
 * sending a ResolveRecipients request. The constructor stores the attendees and time range; the
 * overrides supply the command name, build the request body, and handle the response. A 200
 * response is parsed into an AvailabilityResult kept in a field, which getResult returns
 * afterwards.
 */
package com.android.exchange.eas;

import android.content.Context;

import com.android.emailcommon.http.HttpEntity;
import com.android.exchange.CommandStatusException;
import com.android.exchange.EasResponse;
import com.android.exchange.adapter.AvailabilityParser;
import com.android.exchange.adapter.Serializer;
import com.android.exchange.provider.AvailabilityResult;
import com.android.exchange.service.ExchangeOperation;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Performs the network operation to get the availability of the provided attendees within the
 * provided start and end time.
 */
public class EasAvailability extends EasOperation {
    /**
     * Formats epoch milliseconds as ISO-8601 with milliseconds, so 0 becomes
     * "1970-01-01T00:00:00.000Z".
     */
    public static final SimpleDateFormat DATE_FORMAT =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        // The pattern ends in a literal Z, so the formatter must run in UTC for that suffix to be
        // true.
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private List<String> mAttendees;
    private long mStartMillis;
    private long mEndMillis;

    private AvailabilityResult mResult;

    public EasAvailability(final Context context, final long accountId, List<String> attendees,
            final long startTimeMillis, final long endTimeMillis) {
        super(context, accountId);
        mAttendees = attendees;
        mStartMillis = startTimeMillis;
        mEndMillis = endTimeMillis;
    }

    @Override
    protected String getCommand() {
        return "ResolveRecipients";
    }

    @Override
    protected HttpEntity getRequestEntity()
            throws IOException, ExchangeOperation.MessageInvalidException {
        final Serializer s = new Serializer();
        // ResolveRecipients
        s.start(645);
        // Each attendee becomes its own To element; an empty list sends none.
        for (final String attendee : mAttendees) {
            // To
            s.data(656, attendee);
        }
        // Options
        s.start(655);
        // Availability
        s.start(662);
        // StartTime / EndTime
        s.data(663, DATE_FORMAT.format(mStartMillis));
        s.data(664, DATE_FORMAT.format(mEndMillis));
        // The three end calls close Availability, Options and ResolveRecipients, in the reverse
        // order they were started.
        s.end().end().end().done();
        return makeEntity(s);
    }

    @Override
    protected int handleResponse(EasResponse response) throws IOException, CommandStatusException {
        final int status = response.getStatus();
        // Only a 200 response is parsed; if parsing fails it still returns 1 but leaves mResult
        // unset, so getResult gives null.
        if (status == 200) {
            // The try-with-resources closes the stream even if parsing throws.
            try (final InputStream is = response.getInputStream()) {
                final AvailabilityParser parser = new AvailabilityParser(is);
                if (parser.parse()) {
                    mResult = parser.getResult();
                } else {
                    LogUtils.e(LogUtils.TAG, "Error getting availability");
                }
            }
            return 1;
        }
        LogUtils.d(LogUtils.TAG, "Availability lookup returned %d", status);
        // Any other status returns -99 without setting a result.
        return -99;
    }

    /**
     * Returns the availability result retrieved from the server.
     * Can only be called after this operation has been completed.
     */
    public AvailabilityResult getResult() {
        return mResult;
    }
}
