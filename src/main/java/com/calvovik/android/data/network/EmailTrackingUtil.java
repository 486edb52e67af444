/*
 * Builds the hidden one-pixel image tag that tracks sent mail.
 */
package com.calvovik.android.data.network;

/**
 * The tracking pixel put into sent mail: an image loaded from the backend's tracking address
 * followed by the message's encrypted pixel id.
 */
public class EmailTrackingUtil {

    public static String getEmailTrackingUri() {
        return NetworkUtil.getApiUrl("/emailtracking/pixel/");
    }

    public static String getEmailTrackingMessagePixelImgTag(String encryptedId) {
        // The id is appended as given, without URI encoding, so id abc makes the src end in
        // "/emailtracking/pixel/abc".
        return "<img width=\"1\" height=\"1\" alt=\"\" style=\"display:none\" src=\""
                + getEmailTrackingUri() + encryptedId + "\">";
    }
}
