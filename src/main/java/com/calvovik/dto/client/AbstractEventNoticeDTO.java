/*
 * Shared base that stores only the event time; subclasses add the details of their notice.
 */
package com.calvovik.dto.client;

/**
 * Base of the notices the device sends about an event it saw (a call, ...), with the event's time.
 */
public abstract class AbstractEventNoticeDTO extends AbstractDTO {
    private long time;

    public void setTime(long time) {
        this.time = time;
    }
}
