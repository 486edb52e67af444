/*
 * Describes a recurrence pattern: its type, a start and end with a has-end flag and count, the
 * interval, day and month selectors, a weekday list, exception occurrences and excluded dates
 * stored as longs.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ExchangeRecurrenceDTO {

    private String recurrenceType;
    private long recurrenceStartDate;
    private long recurrenceEndDate;
    private boolean hasEnd;
    private int recurrenceCount;
    private int interval;
    private int dayOfWeek;
    private int dayOfMonth;
    private int month;
    private int dayOfTheWeekIndex;
    private int firstDayOfWeek;
    private List<Integer> daysOfWeek;
    private List<ExchangeExceptionDTO> exceptionDates;
    private List<Long> exclusionDates;

}
