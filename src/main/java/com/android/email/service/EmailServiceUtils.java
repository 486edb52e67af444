/*
 * Small stateless helpers for the mail services. getServiceInfo maps a receive protocol name to
 * what the app offers for it, and enableCalendarSync turns on calendar sync for a system account.
 * The two HTTP helpers turn a failed HttpURLConnection into text, with getHttpErrorDetailMessage
 * building on getErrorResponseBody.
 */
package com.android.email.service;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.CalendarContract;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

/**
 * Helpers shared by the mail services: what each mail protocol offers, calendar sync of an
 * account, and the text of a failed HTTP response.
 */
public class EmailServiceUtils {

    /** What the app offers for the accounts of one receive protocol. */
    public static class EmailServiceInfo {
        /**
         * The protocol name exactly as it was passed to getServiceInfo.
         */
        public String protocol;
        /** Whether the user may choose how many days of mail are synced. */
        public boolean offerLookback;
    }

    /**
     * The service info of a receive protocol; null for a protocol the app has no service for.
     * The REST stores sync a fixed window, only Exchange lets the user pick the lookback.
     */
    public static EmailServiceInfo getServiceInfo(Context context, String protocol) {
        if (protocol == null) {
            return null;
        }
        EmailServiceInfo info = new EmailServiceInfo();
        info.protocol = protocol;
        // Matching is exact and case-sensitive, so "EAS" falls to the default and yields null.
        switch (protocol) {
            case "eas":
                info.offerLookback = true;
                break;
            case "gmail_api":
            case "office_api":
                info.offerLookback = false;
                break;
            default:
                return null;
        }
        return info;
    }

    /** Turns on automatic calendar sync for a system account. */
    public static void enableCalendarSync(Context context, android.accounts.Account account) {
        // Both calls are made: the first marks the account syncable for the calendar authority,
        // and the second lets the system schedule its syncs automatically.
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
    }

    /** The body of a failed response (its error stream), or "" when there is none. */
    public static String getErrorResponseBody(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        if (errorStream == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Decodes with the platform default charset. Every line is joined with a newline, and the
        // final trim drops the trailing one.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            // keep what was read
        }
        return sb.toString().trim();
    }

    /** "HTTP code message: body" of a failed response, for an exception message. */
    public static String getHttpErrorDetailMessage(HttpURLConnection connection) {
        StringBuilder sb = new StringBuilder("HTTP ");
        try {
            // getResponseCode can itself throw, for example when no response arrived. The
            // exception's message then takes the place of the code.
            sb.append(connection.getResponseCode()).append(' ')
                    .append(connection.getResponseMessage());
        } catch (IOException e) {
            sb.append("error ").append(e.getMessage());
        }
        // The result reads like "HTTP 403 Forbidden <url>: <body>", with the colon and body only
        // when the error stream had text.
        sb.append(" ").append(connection.getURL());
        String body = getErrorResponseBody(connection);
        if (!body.isEmpty()) {
            sb.append(": ").append(body);
        }
        return sb.toString();
    }
}
