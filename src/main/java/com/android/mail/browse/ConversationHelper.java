/*
 * Trims a leading mailing-list tag of a subject for the conversation list.
 */
package com.android.mail.browse;

import android.content.Context;
import android.text.TextUtils;

import com.calvovik.android.R;

/**
 * Text helpers of the conversation list.
 */
public final class ConversationHelper {
    /** The longest mailing-list tag kept whole; longer ones are cut with an ellipsis. */
    private static final int MAX_TAG_LENGTH = 7;

    private ConversationHelper() {
    }

    /**
     * Shortens the mailing-list tag of a subject, so "[android-developers] Hi" shows as
     * "[android…] Hi". Subjects without a leading tag are returned as they are.
     */
    public static String filterTag(Context context, String subject) {
        // Only subjects starting with '[' have a tag.
        if (TextUtils.isEmpty(subject) || subject.charAt(0) != '[') {
            return subject;
        }
        final int end = subject.indexOf(']');
        // No closing bracket means no tag.
        if (end <= 0) {
            return subject;
        }
        String tag = subject.substring(1, end);
        // E.g. "android-developers", 18 characters, becomes "android…".
        if (tag.length() > MAX_TAG_LENGTH) {
            tag = tag.substring(0, MAX_TAG_LENGTH) + "\u2026";
        }
        // The rest after ']' keeps its leading space and is passed into the filtered_tag string.
        return context.getString(R.string.filtered_tag, tag, subject.substring(end + 1));
    }
}
