// Stand-in for AOSP calendarcommon2 (Duration): an RFC 5545 DURATION value such as "P1D" or "-PT15M".
package com.android.calendarcommon2;

public class Duration {
    public int sign = 1;
    public int weeks;
    public int days;
    public int hours;
    public int minutes;
    public int seconds;

    public void parse(String str) throws DateException {
        sign = 1;
        weeks = days = hours = minutes = seconds = 0;
        if (str == null || str.isEmpty()) {
            return;
        }
        int i = 0;
        char c = str.charAt(0);
        if (c == '-') {
            sign = -1;
            i++;
        } else if (c == '+') {
            i++;
        }
        if (i >= str.length() || str.charAt(i) != 'P') {
            throw new DateException("Duration.parse(str='" + str + "') expected 'P' at index=" + i);
        }
        i++;
        if (i < str.length() && str.charAt(i) == 'T') {
            i++;
        }
        int n = 0;
        boolean digits = false;
        for (; i < str.length(); i++) {
            c = str.charAt(i);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
                continue;
            }
            switch (c) {
                case 'W': weeks = n; break;
                case 'D': days = n; break;
                case 'H': hours = n; break;
                case 'M': minutes = n; break;
                case 'S': seconds = n; break;
                case 'T': continue;
                default:
                    throw new DateException("Duration.parse(str='" + str + "') unexpected char '" + c + "' at index=" + i);
            }
            if (!digits) {
                throw new DateException("Duration.parse(str='" + str + "') missing number at index=" + i);
            }
            n = 0;
            digits = false;
        }
        if (digits) {
            throw new DateException("Duration.parse(str='" + str + "') number without a unit");
        }
    }

    public long getMillis() {
        long factor = 1000L * sign;
        return factor * ((7L * 24 * 60 * 60 * weeks) + (24L * 60 * 60 * days) + (60L * 60 * hours)
                + (60L * minutes) + seconds);
    }
}
