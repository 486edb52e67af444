/*
 * Measures elapsed time between millisecond timestamps and renders it as short or spelled-out text
 * such as "2h" or "1 year 3 months". The *Diff methods divide the absolute gap by fixed unit
 * lengths, and the *Remainder methods remove whole larger units first. getPrettyDifference tries
 * years, then months, days, hours and minutes, and returns at the first unit that applies.
 */
package com.calvovik.dto.client.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeUtil
{
  public static final long MILLISECONDS_PER_MINUTE = 60000L;
  public static final long MILLISECONDS_PER_HOUR = 3600000L;
  public static final long MILLISECONDS_PER_DAY = 86400000L;
  public static final long MILLISECONDS_PER_WEEK = 604800000L;
  /**
   * A month is fixed at 30.4375 days and a year at 365.25 days, so twelve months make exactly one
   * year.
   */
  public static final long MILLISECONDS_PER_MONTH = 2629800000L;
  public static final long MILLISECONDS_PER_YEAR = 31557600000L;
  public static final String UTC_TZ = "UTC";
  private static SimpleDateFormat timeFormatStr = new SimpleDateFormat("hh:mm aa");
  
  public static long yearsDiff(long start, long end)
  {
    return Math.abs(start - end) / 31557600000L;
  }
  
  public static long yearsDiffMonthsRemainder(long start, long end)
  {
    long rounded = yearsDiff(start, end) > 0L ? yearsDiff(start, end) * 31557600000L : 0L;
    // Example: a 400-day gap is 34,560,000,000 ms; removing one year leaves 3,002,400,000 ms,
    // which is 1 month.
    return (Math.abs(start - end) - rounded) / 2629800000L;
  }
  
  public static long monthsDiff(long start, long end)
  {
    return Math.abs(start - end) / 2629800000L;
  }
  
  public static long monthsDiffDaysRemainder(long start, long end)
  {
    long rounded = monthsDiff(start, end) > 0L ? monthsDiff(start, end) * 2629800000L : 0L;
    return (Math.abs(start - end) - rounded) / 86400000L;
  }
  
  public static long daysDiff(long start, long end)
  {
    // Both ends are cut to local midnight, so this counts calendar boundaries crossed: 23:00 to
    // 01:00 the next day gives 1.
    Date startDate = truncateToDays(new Date(start));
    Date endDate = truncateToDays(new Date(end));
    
    return Math.abs(startDate.getTime() - endDate.getTime()) / 86400000L;
  }
  
  public static Date truncateToDays(Date d)
  {
    // These deprecated setters use the JVM's default time zone and change the caller's Date before
    // the copy below is made.
    d.setHours(0);
    d.setMinutes(0);
    d.setSeconds(0);
    
    long truncatedTime = d.getTime() / 1000L * 1000L;
    d = new Date(truncatedTime);
    return d;
  }
  
  public static long hoursDiff(long start, long end)
  {
    return Math.abs(start - end) / 3600000L;
  }
  
  public static long hoursDiffMinutesRemainder(long start, long end)
  {
    long rounded = hoursDiff(start, end) > 0L ? hoursDiff(start, end) * 3600000L : 0L;
    return (Math.abs(start - end) - rounded) / 60000L;
  }
  
  public static long minutesDiff(long start, long end)
  {
    return Math.abs(start - end) / 60000L;
  }
  
  public static String getPrettyAgo(long millis)
  {
    long now = System.currentTimeMillis();
    // A future timestamp is reported as under a minute rather than as a negative span.
    if (millis > now) {
      return "<1m";
    }
    return getPrettyDifference(millis, now);
  }
  
  public static String getTimeWord(String word, long timeQuantity, boolean fullWords)
  {
    if (fullWords)
    {
      if (timeQuantity == 1L) {
        // Full words drop the final letter for a quantity of 1, so "years" becomes " year"; short
        // forms keep only the first letter, except "mo", which keeps months apart from the "m" of
        // minutes.
        return " " + word.substring(0, word.length() - 1);
      }
      return " " + word;
    }
    if (word.equals("months")) {
      return "mo";
    }
    return "" + word.charAt(0);
  }
  
  public static String getPrettyDifference(long start, long end)
  {
    return getPrettyDifference(start, end, false, false, false);
  }
  
  public static String getPrettyDifference(long start, long end, boolean pretty, boolean fullWords, boolean alwaysShowDays)
  {
    long years = yearsDiff(start, end);
    if (yearsDiff(start, end) > 0L)
    {
      long months = yearsDiffMonthsRemainder(start, end);
      // With pretty set, only the largest unit is kept, so 1 year 1 month prints as "1y".
      if ((months <= 0L) || (pretty)) {
        return years + getTimeWord("years", years, fullWords);
      }
      return years + getTimeWord("years", years, fullWords) + " " + months + getTimeWord("months", months, fullWords);
    }
    long months = monthsDiff(start, end);
    if (months > 0L)
    {
      long days = monthsDiffDaysRemainder(start, end);
      if ((days <= 0L) || (pretty)) {
        return months + getTimeWord("months", months, fullWords);
      }
      return months + getTimeWord("months", months, fullWords) + " " + days + getTimeWord("days", days, fullWords);
    }
    long days = daysDiff(start, end);
    long hours = hoursDiff(start, end);
    // Days win only when the gap exceeds 12 hours or alwaysShowDays is set: 23:00 to 01:00 the
    // next day is 2 hours and 1 day, and prints "2h" unless alwaysShowDays is set.
    if (((hours > 12L) || (alwaysShowDays)) && (days > 0L)) {
      return days + getTimeWord("days", days, fullWords);
    }
    if (hours >= 2L) {
      return hours + getTimeWord("hours", hours, fullWords);
    }
    // Reached only with hours at 0 or 1: 90 minutes gives "1h 30m", 45 minutes gives "45m", and 1
    // minute or less falls through to "<1m".
    long minutes = minutesDiff(start, end);
    if (minutes > 1L)
    {
      long hourMinutes = hoursDiffMinutesRemainder(start, end);
      if (hours > 0L)
      {
        if ((hourMinutes <= 0L) || (pretty)) {
          return hours + getTimeWord("hours", hours, fullWords);
        }
        return hours + getTimeWord("hours", hours, fullWords) + " " + hourMinutes + getTimeWord("minutes", hourMinutes, fullWords);
      }
      return hourMinutes + getTimeWord("minutes", hourMinutes, fullWords);
    }
    return "<1m";
  }
  
  public static long addDays(long start, long daysToAdd)
  {
    // Days are fixed 24-hour spans, with no calendar or daylight-saving adjustment.
    long millisecondsToAdd = daysToAdd * 24L * 3600000L;
    return start + millisecondsToAdd;
  }
  
  public static long addMinutes(long start, long minutesToAdd)
  {
    long millisecondsToAdd = minutesToAdd * 60L * 1000L;
    return start + millisecondsToAdd;
  }
  
  static
  {
    // The "hh:mm aa" formatter is set to UTC once, when the class loads.
    timeFormatStr.setTimeZone(TimeZone.getTimeZone("UTC"));
  }
}
