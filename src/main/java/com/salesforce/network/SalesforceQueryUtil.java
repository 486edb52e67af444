/*
 * Builds SOQL query strings by filling fixed templates with String.format. Event lookup converts
 * the start time into UTC year, month, day and hour, and quotes the subject before inserting it.
 */
package com.salesforce.network;

import java.util.Calendar;
import java.util.TimeZone;

public class SalesforceQueryUtil {

    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    public static String getRelatedRecordByEventQuery(String subject, long start) {
        subject = subject != null ? subject : "";
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(start);
        // Setting the zone after the time makes the following get calls report UTC fields.
        // Example: start 0 gives 1970, 1, 1, hour 0.
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));

        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so January becomes 1, as CALENDAR_MONTH expects.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Escape backslashes before quotes so the subject stays inside its literal
        return String.format(RECORD_BY_EVENT_QUERY, subject.trim().replace("\\", "\\\\").replace("'", "\\'"),
                year, month, day, hour);
    }

    /**
     * Inserts the id between the quotes of the WHERE clause as given.
     */
    public static String getTaskByIdQuery(String taskId) {
        return String.format(TASK_BY_ID_QUERY, taskId);
    }


    public static String getCaseSubjectByIdQuery(String caseId) {
        return String.format(CASE_SUBJECT_BY_ID, caseId);
    }

    /**
     * Matches on the exact subject and on the UTC hour only, so any of the user's events starting
     * within that hour can match. LIMIT 1 returns at most one row.
     */
    private static final String RECORD_BY_EVENT_QUERY = "SELECT Id, WhatId, What.Type, What.Name " +
            "FROM Event USING SCOPE MINE WHERE Subject = '%s' AND CALENDAR_YEAR(StartDateTime)=%d " +
            "AND CALENDAR_MONTH(StartDateTime)=%d AND DAY_IN_MONTH(StartDateTime)=%d AND HOUR_IN_DAY(StartDateTime)=%d " +
            "LIMIT 1";

    private static final String TASK_BY_ID_QUERY = "SELECT Id, ActivityDate, Subject, " +
            "(SELECT Id, RelationId, Relation.Name, Type from TaskWhoRelations), Description, " +
            "Priority, Status, TaskSubtype, OwnerId, TaskWhoIds, WhatId, What.Name, What.Type, " +
            "Who.Name, Who.Type FROM Task WHERE Id = '%s'";

    private static final String CASE_SUBJECT_BY_ID = "SELECT Id, Subject from Case where Id = '%s'";
}
