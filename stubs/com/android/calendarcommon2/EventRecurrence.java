// Stand-in for AOSP calendarcommon2 (EventRecurrence): one RFC 5545 RRULE, parsed into fields.
package com.android.calendarcommon2;

import android.text.TextUtils;
import android.text.format.Time;

public class EventRecurrence {
    public static final int SECONDLY = 1;
    public static final int MINUTELY = 2;
    public static final int HOURLY = 3;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final String[] DAY_NAMES = {"SU", "MO", "TU", "WE", "TH", "FR", "SA"};

    public Time startDate;
    public int freq;
    public String until;
    public int count;
    public int interval;
    public int wkst = MO;
    /** Day constants (SU..SA) and, at the same index, the ordinal (0 = every such day, -1 = last). */
    public int[] byday;
    public int[] bydayNum;
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;

    /** Thrown for a rule that cannot be read. */
    public static class InvalidFormatException extends RuntimeException {
        InvalidFormatException(String s) {
            super(s);
        }
    }

    public void setStartDate(Time date) {
        startDate = date;
    }

    public void parse(String recur) {
        freq = 0;
        until = null;
        count = 0;
        interval = 0;
        wkst = MO;
        byday = bydayNum = bymonthday = bymonth = null;
        bydayCount = bymonthdayCount = bymonthCount = 0;
        if (recur == null) {
            throw new InvalidFormatException("null rule");
        }
        if (recur.toUpperCase().startsWith("RRULE:")) {
            recur = recur.substring(6);
        }
        for (String part : TextUtils.split(recur, ";")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            if (eq <= 0) {
                throw new InvalidFormatException("Missing '=' in " + part);
            }
            String name = part.substring(0, eq).toUpperCase();
            String value = part.substring(eq + 1);
            try {
                switch (name) {
                    case "FREQ": freq = parseFreq(value); break;
                    case "UNTIL": until = value; break;
                    case "COUNT": count = Integer.parseInt(value); break;
                    case "INTERVAL": interval = Integer.parseInt(value); break;
                    case "WKST": wkst = dayConstant(value); break;
                    case "BYDAY": parseByDay(value); break;
                    case "BYMONTHDAY":
                        bymonthday = parseInts(value);
                        bymonthdayCount = bymonthday.length;
                        break;
                    case "BYMONTH":
                        bymonth = parseInts(value);
                        bymonthCount = bymonth.length;
                        break;
                    default:
                        // other parts (BYSETPOS, BYHOUR, X-...) are not used by the app
                        break;
                }
            } catch (NumberFormatException e) {
                throw new InvalidFormatException("Bad number in " + part);
            }
        }
        if (freq == 0) {
            throw new InvalidFormatException("Must specify a FREQ value");
        }
    }

    private static int parseFreq(String value) {
        switch (value.toUpperCase()) {
            case "SECONDLY": return SECONDLY;
            case "MINUTELY": return MINUTELY;
            case "HOURLY": return HOURLY;
            case "DAILY": return DAILY;
            case "WEEKLY": return WEEKLY;
            case "MONTHLY": return MONTHLY;
            case "YEARLY": return YEARLY;
            default: throw new InvalidFormatException("Bad FREQ " + value);
        }
    }

    private static int[] parseInts(String value) {
        String[] parts = value.split(",");
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim().replace("+", ""));
        }
        return result;
    }

    private void parseByDay(String value) {
        String[] parts = value.split(",");
        byday = new int[parts.length];
        bydayNum = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim().toUpperCase();
            if (p.length() < 2) {
                throw new InvalidFormatException("Bad BYDAY " + value);
            }
            String num = p.substring(0, p.length() - 2).replace("+", "");
            bydayNum[i] = num.isEmpty() ? 0 : Integer.parseInt(num);
            byday[i] = dayConstant(p.substring(p.length() - 2));
        }
        bydayCount = parts.length;
    }

    private static int dayConstant(String day) {
        for (int i = 0; i < DAY_NAMES.length; i++) {
            if (DAY_NAMES[i].equalsIgnoreCase(day)) {
                return SU << i;
            }
        }
        throw new InvalidFormatException("Bad day " + day);
    }

    /** Index 0 (Sunday) to 6 (Saturday) of a day constant. */
    public static int day2TimeDay(int day) {
        return Integer.numberOfTrailingZeros(day) - 16;
    }

    /** True for a weekly rule on exactly Monday to Friday, each without an ordinal. */
    public boolean repeatsOnEveryWeekDay() {
        if (freq != WEEKLY || bydayCount != 5) {
            return false;
        }
        int mask = 0;
        for (int i = 0; i < bydayCount; i++) {
            if (bydayNum[i] != 0) {
                return false;
            }
            mask |= byday[i];
        }
        return mask == (MO | TU | WE | TH | FR);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=");
        String[] freqs = {"", "SECONDLY", "MINUTELY", "HOURLY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY"};
        s.append(freqs[freq]);
        if (until != null) s.append(";UNTIL=").append(until);
        if (count != 0) s.append(";COUNT=").append(count);
        if (interval != 0) s.append(";INTERVAL=").append(interval);
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                if (i > 0) s.append(',');
                if (bydayNum[i] != 0) s.append(bydayNum[i]);
                s.append(DAY_NAMES[day2TimeDay(byday[i])]);
            }
        }
        return s.toString();
    }
}
