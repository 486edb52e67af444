/*
 * Groups the shapes insight action metadata can take: a due date, a send date, a contact list or a
 * list of dates. Each date is stored as separate year, month and day ints.
 */
package com.calvovik.android.data.model;

import java.util.List;

public class InsightActionMetadata {

    public static class TaskDateInfo {
        public DateTime dueDate;
    }

    public static class ReplyLaterInfo {
        public DateTime sendDate;
    }

    public static class ContactInfo {
        public List<String> contacts;
    }

    public static class InsightDateTimes {
        public List<DateTime> dates;
    }

    public static class DateTime {
        public int year;
        public int month;
        public int day;
    }
}
