package com.android.mail.browse;

import android.text.Html;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A utility class for conversation views.
 */
public class RIQConversationUtil {

    /**
     * The reluctant match captures the text between "cid:" and the next double quote.
     * Single-quoted or unquoted src values are not matched.
     */
    private static Pattern sImageCidSourcePattern = Pattern.compile(
            "<img[^>]+?src=\"cid:(.*?)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Returns Content-Ids of images with {@code cid:} style src. Each Content-Id is
     * unescaped once it's extracted.
     */
    public static List<String> findImageWithContentIdSrc(String html) {
        // Null or empty input returns an immutable empty list. Otherwise a new mutable list is
        // returned.
        if (TextUtils.isEmpty(html)) {
            return Collections.emptyList();
        }
        final List<String> ids = new ArrayList<>();
        Matcher matcher = sImageCidSourcePattern.matcher(html);
        while (matcher.find()) {
            String cid = matcher.group(1);
            if (!TextUtils.isEmpty(cid)) {
                // The id is taken from raw HTML, so entities such as &amp; are decoded to get the
                // actual Content-Id. Duplicates are kept in document order.
                ids.add(Html.fromHtml(cid).toString());
            }
        }
        return ids;
    }
}
