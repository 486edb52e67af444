/*
 * Holds an email for logging: the sender, the to, cc and bcc address sets, the subject and the
 * body, with a flag for the body's format.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * An email to log to the CRM; timestamp is epoch milliseconds and utcOffsetMillis the sender's
 * zone offset at that time.
 */
@Getter
@Setter
public class CrmEmailMessageDTO extends CrmDataDTO {
    /**
     * Adding utcOffsetMillis to timestamp gives the sender's local wall-clock time; an offset of
     * 3600000 is one hour ahead of UTC.
     */
    private long timestamp;
    private int utcOffsetMillis;
    private String from;
    private Set<String> to;
    private Set<String> cc;
    private Set<String> bcc;
    private String subject;
    private String body;
    private boolean html;
}
