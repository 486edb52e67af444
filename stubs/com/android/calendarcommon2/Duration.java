// Stand-in for AOSP calendarcommon2 (Duration): an RFC 5545 DURATION value such as "P1D" or "-PT15M", read by
// ical4j.
package com.android.calendarcommon2;

import net.fortuna.ical4j.model.TemporalAmountAdapter;

public class Duration {
    private java.time.Duration mAmount = java.time.Duration.ZERO;

    public void parse(String str) throws DateException {
        try {
            // As AOSP's parser, hours, minutes and seconds are also read without the "T" ("P3600S").
            String value = str.matches("[+-]?P\\d+[HMS].*") ? str.replaceFirst("P", "PT") : str;
            mAmount = TemporalAmountAdapter.parse(value).toDuration();
        } catch (RuntimeException e) {
            throw new DateException("Duration.parse(str='" + str + "'): " + e.getMessage());
        }
    }

    public long getMillis() {
        return mAmount.toMillis();
    }
}
