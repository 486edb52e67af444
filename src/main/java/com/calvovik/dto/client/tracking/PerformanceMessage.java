package com.calvovik.dto.client.tracking;

import com.calvovik.dto.client.tracking.common.ClientInfo;

import java.util.Map;

/**
 * Perf is represented as a timestamp + !k:v pairs. Perf gauges represent a
 * reading at a particular point in time. Perf counters represent a delta in the
 * absolute value of some count over a <time period>. Perf times represent the
 * delta between two absolute times.
 */
public class PerformanceMessage {
    /**
     * Public fields with no defaults; the maps may be null when a client leaves them out.
     */
    public ClientInfo clientInfo;
    public Map<String, Integer> counts;
    public Map<String, Integer> gauges;
    public String integrationId;
    public Map<String, String> messageData;
    public Map<String, Integer> times;
    /**
     * Reading time for every gauge, counter and time carried in this message.
     */
    public long timestamp;
    public String trackingId;
    public String userId;

}
