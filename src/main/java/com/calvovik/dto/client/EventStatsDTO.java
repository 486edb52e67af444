/*
 * Carries event counts: a total, a timestamp and per-day counts sorted by day key.
 */
package com.calvovik.dto.client;

import java.util.SortedMap;
import java.util.TreeMap;

public class EventStatsDTO extends AbstractDTO {

    private long now;
    private SortedMap<Integer, Integer> eventsByDay = new TreeMap<Integer, Integer>();
    private int totalEvents;

}
