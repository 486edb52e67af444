package com.calvovik.dto.client.tracking;

import com.calvovik.dto.client.tracking.common.EventName;
import com.calvovik.dto.client.tracking.common.URN;

import java.util.Map;

/**
 * Abstraction of a session. Contains object definitions for various topics
 * relevant to website sessions.
 */
public class TrackingMessage {

    /**
     * The no-argument constructor lets serializers create the object and then fill in its public
     * fields.
     */
    public TrackingMessage() {

    }

    public String sessionId;
    public String browserToken;
    public String orgId;
    public String userId;

    public String listId;
    public String elmId;
    public String url;
    public String referrer;

    /**
     * Only a single target, whereas UserTracking carries a list of targets.
     */
    public URN target;

    public long timestamp;

	/*
     * Event declaration
	 */

    public EventName eventName;
    public Map<String, String> eventDetails;

}
