/*
 * Collects small helpers for uris, text, counts, folders, devices and view measurement.
 */
package com.android.mail.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.emailcommon.mail.Address;
import com.android.emailcommon.utility.TextUtilities;
import com.android.mail.perf.Timer;
import com.android.mail.providers.Folder;
import com.android.mail.providers.UIProvider;

import java.util.Locale;
import java.util.Map;

public class Utils {
    /** The largest count shown as a number; bigger ones show as "999+". */
    private static final int MAX_UNREAD_COUNT = 999;

    /** Times the steps of opening a conversation. */
    public static final Timer sConvLoadTimer = new Timer();

    public static boolean isEmpty(Uri uri) {
        // Null and Uri.EMPTY both count as empty.
        return uri == null || Uri.EMPTY.equals(uri);
    }

    /** The plain text of an HTML body. */
    public static String convertHtmlToPlainText(String html) {
        // Null or empty input gives "" without calling the HTML stripper.
        return TextUtils.isEmpty(html) ? "" : TextUtilities.stripTagsFromHtmlText(html, false).trim();
    }

    /** The string HTML-escaped for a quoted header; with removeEmptyDoubleQuotes "" is dropped. */
    public static String cleanUpString(String string, boolean removeEmptyDoubleQuotes) {
        if (string == null) {
            return "";
        }
        // With the flag set, every pair of adjacent double quotes is removed before escaping, so
        // ""Bob becomes Bob. Single quotes remain and are then escaped by htmlEncode.
        String s = removeEmptyDoubleQuotes ? string.replace("\"\"", "") : string;
        return TextUtils.htmlEncode(s);
    }

    public static String formatPlural(Context context, int resId, int count) {
        // Count picks the plural form and also fills its format argument, so 1 and 3 can pick
        // different strings.
        return String.format(context.getResources().getQuantityString(resId, count), count);
    }

    /** The parsed address of the string, from the cache when it was parsed before. */
    public static Address getAddress(Map<String, Address> cache, String emailStr) {
        Address addr;
        // Callers share one map, so the lookup and the insert are done under its lock.
        synchronized (cache) {
            addr = cache.get(emailStr);
            if (addr == null) {
                addr = Address.getEmailAddress(emailStr);
                // Failed parses are not cached, so the same bad string is parsed again on each
                // call.
                if (addr != null) {
                    cache.put(emailStr, addr);
                }
            }
        }
        return addr;
    }

    /** The folder row of the uri, or null. allowHidden is kept for the callers; every row counts. */
    public static Folder getFolder(Context context, Uri folderUri, boolean allowHidden) {
        if (isEmpty(folderUri)) {
            return null;
        }
        try (Cursor c = context.getContentResolver().query(folderUri, UIProvider.FOLDERS_PROJECTION,
                null, null, null)) {
            // Only the first row is used. Try-with-resources closes the cursor.
            return c != null && c.moveToFirst() ? new Folder(c) : null;
        }
    }

    /** The count the folder list shows: unseen for the inbox, unread elsewhere; none for drafts. */
    public static int getFolderUnreadDisplayCount(Folder folder) {
        // Null, draft, sent, trash and outbox folders show no count.
        if (folder == null || folder.isDraft() || folder.isType(UIProvider.FolderType.SENT)
                || folder.isTrash() || folder.isType(UIProvider.FolderType.OUTBOX)) {
            return 0;
        }
        // The inbox shows its unseen count, while other folders show unread.
        return folder.isInbox() ? folder.unseenCount : folder.unreadCount;
    }

    public static String getUnreadCountString(Context context, int unreadCount) {
        return countString(unreadCount);
    }

    public static String getUnseenCountString(Context context, int unseenCount) {
        return countString(unseenCount);
    }

    private static String countString(int count) {
        // Counts over 999 show as "999+", for example 1500. 999 shows as "999". Zero and negative
        // counts show as "".
        if (count > MAX_UNREAD_COUNT) {
            return String.format(Locale.getDefault(), "%d+", MAX_UNREAD_COUNT);
        }
        return count <= 0 ? "" : String.format(Locale.getDefault(), "%d", count);
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager is treated as not low-RAM.
        return am != null && am.isLowRamDevice();
    }

    public static boolean useTabletUI(Resources res) {
        // Uses the tablet layout when the smallest screen side is at least 600 dp.
        return res.getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The height of the view laid out at the parent's width. */
    public static int measureViewHeight(View view, ViewGroup parent) {
        // The parent's current width is used, so a parent not yet laid out gives width 0.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        // UNSPECIFIED lets the view take whatever height its content needs at that width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredHeight();
    }

    /** The uri with its scheme in lower case (mailto:, content:) as intent filters expect. */
    public static Uri normalizeUri(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri;
        }
        String lower = scheme.toLowerCase(Locale.ROOT);
        // "MAILTO:a@b" becomes "mailto:a@b". A scheme that is already lowercase returns the same
        // Uri object.
        return lower.equals(scheme) ? uri : uri.buildUpon().scheme(lower).build();
    }
}
