/*
 * Envelope that pairs time, user, id, actions and a type string with both a generic and a Chrome
 * notification body.
 */
package com.calvovik.dto.client.ChromeExtension;

import java.util.List;

public class ChromeExtensionPushNotificationWrapDTO
{
    private long                             time;
    private String                           userId;
    private String                           id;

    private List<ActionDTO>                  actions;

    private String type;

    /**
     * Values for the type field. The field is a plain String, so nothing limits it to these
     * values.
     */
    public static class RiqType
    {
        public final static String EMAIL_TRACKING = "email_tracking";
    }

    private AbstractPushNotification         riqNotification;
    private ChromeExtensionPushNotificationDTO chromeNotification;
}
