package com.calvovik.dto.client.tracking;

import com.calvovik.dto.client.tracking.common.ClientInfo;
import com.calvovik.dto.client.tracking.common.EventName;
import com.calvovik.dto.client.tracking.common.SessionInfo;
import com.calvovik.dto.client.tracking.common.TrackingContext;
import com.calvovik.dto.client.tracking.common.URN;

import java.util.List;
import java.util.Map;

/**
 * Same as {@link TrackingMessage} with restructured grouping and more details. This is the model that should be used from now on.
 */
public class UserTracking {

    /**
     * The no-argument constructor is for serializers; no fields are set here.
     */
    public UserTracking() {

    }

    public SessionInfo session;
    public ClientInfo client;
    public TrackingContext context;

    /**
     * A list, so one event can point at several entities, unlike the single target in
     * TrackingMessage.
     */
    public List<URN> target;
    public EventName eventName;
    public Map<String, String> eventDetails;
    public long timestamp;

}
