/*
 * Groups the email tracking DTOs as static nested classes. A MessageTrackDTO wraps one
 * MessagePixelDTO, which carries the sent message's ids, headers, recipient sets, view times and
 * Salesforce tracking info. MessagePixelKeyDTO pairs a pixel id with its encrypted form.
 */
package com.calvovik.dto.client;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * The DTOs of email tracking: the key of a tracking pixel, the pixel registered for a sent message
 * (with the times it was viewed), and the request that saves it.
 */
public class EmailTrackingDTO {

    /**
     * Id of a tracking pixel, and the encrypted form that goes into the pixel's image URL.
     */
    @Getter
    @Setter
    public static class MessagePixelKeyDTO {
        private String id;
        private String encryptedId;
    }

    /**
     * A sent message's tracking pixel; viewTimes holds the times it was viewed, newest first.
     */
    @Getter
    @Setter
    public static class MessagePixelDTO {
        private String id;
        private String messageId;
        private String threadId;
        private String client;
        private long timeSent;
        private String from;
        private String subject;
        /**
         * The recipient fields are sets, so each address is held only once per field.
         */
        private Set<String> tos;
        private Set<String> ccs;
        private Set<String> bccs;
        /**
         * Holds one boxed Long per view. With the newest first, index 0 is the latest view, and
         * the size of the list is the number of views.
         */
        private List<Long> viewTimes;
        private SfdcTrackingInfoDTO sfdcTrackingInfo;
    }

    /**
     * Saves a pixel, with the email data source it was sent through.
     */
    @Getter
    @Setter
    public static class MessageTrackDTO {
        /**
         * The pixel is saved together with the id of the data source it was sent through.
         */
        private MessagePixelDTO pixel;
        private String emailDatasourceId;
    }

    /**
     * Salesforce side of the tracking of a message.
     */
    public static class SfdcTrackingInfoDTO {
    }

    /**
     * A link of a tracked message.
     */
    public static class MessageLinkDTO {
    }

    /**
     * Where a tracked message was viewed, from the viewer's IP address.
     */
    public static class IpAddressLocationDTO {
    }
}
