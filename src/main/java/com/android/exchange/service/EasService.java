/*
 * Chains the Exchange calls behind the calendar screens. searchCalendar first looks up the
 * calendar folder's id and change key, then searches that folder for items in the time range.
 * searchAvailability runs a single EAS lookup. Neither method keeps state: each call builds new
 * operations, and any failure comes back as null.
 */
package com.android.exchange.service;

import android.content.Context;

import com.android.exchange.eas.EasAvailability;
import com.android.exchange.ews.EwsCalendarSearch;
import com.android.exchange.ews.EwsFolderSearch;
import com.android.exchange.ews.DTO.CalendarSearchResponse;
import com.android.exchange.ews.DTO.FolderSearchResponse;
import com.android.exchange.provider.AvailabilityResult;
import com.android.mail.utils.LogUtils;

import java.util.List;

/**
 * The Exchange calls the calendar code makes for an account, run on the caller's thread (never
 * the UI thread: each is a network round trip).
 */
public class EasService {
    /** The distinguished EWS name of the account's default calendar folder. */
    private static final String CALENDAR_FOLDER = "calendar";

    /**
     * The account's calendar items between the two times (EWS FindItem on its calendar folder),
     * or null when the folder or the search fails.
     */
    public static CalendarSearchResponse searchCalendar(final Context context,
            final long accountId, final long startTime, final long endTime) {
        final EwsFolderSearch folderSearch = new EwsFolderSearch(context, accountId,
                CALENDAR_FOLDER);
        // Every negative result code becomes null, so a caller cannot tell a network problem from
        // a refused login.
        if (folderSearch.performOperation() < ExchangeOperation.RESULT_MIN_OK_RESULT) {
            return null;
        }
        final FolderSearchResponse folder = folderSearch.getResult();
        // A successful folder lookup can still come back without a folder id, and the calendar
        // search cannot run without one.
        if (folder == null || folder.getFolderId() == null) {
            LogUtils.w(ExchangeOperation.LOG_TAG, "No calendar folder for account %d", accountId);
            return null;
        }
        final EwsCalendarSearch search = new EwsCalendarSearch(context, accountId, startTime,
                endTime, folder.getFolderId(), folder.getChangeKey());
        if (search.performOperation() < ExchangeOperation.RESULT_MIN_OK_RESULT) {
            return null;
        }
        return search.getResult();
    }

    /**
     * The free/busy of each address between the two times (EAS ResolveRecipients), or null when
     * the lookup fails.
     */
    public static AvailabilityResult searchAvailability(final Context context,
            final long accountId, final List<String> emails, final long startTime,
            final long endTime) {
        final EasAvailability operation = new EasAvailability(context, accountId, emails,
                startTime, endTime);
        // As in searchCalendar, every negative result, an authentication failure included, becomes
        // null.
        if (operation.performOperation() < ExchangeOperation.RESULT_MIN_OK_RESULT) {
            return null;
        }
        return operation.getResult();
    }
}
