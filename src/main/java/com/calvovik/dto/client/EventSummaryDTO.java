package com.calvovik.dto.client;

import java.io.Serializable;

/**
 * The summary data
 * of an event aggregation
 * over a span of time.
 */
public class EventSummaryDTO implements Serializable {

    /**
     * Which kind of event this summary counts, its score, and how many events it covers.
     */
    private MemberDigestDTO.EventType type;

    private float score;

    private int numOfEvents;

    @Override
    public String toString() {
        return "EventSummaryDTO{" +
                "type=" + type +
                ", score=" + score +
                ", numOfEvents=" + numOfEvents +
                '}';
    }
}
