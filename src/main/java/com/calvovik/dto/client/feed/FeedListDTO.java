package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.IntegrationAppInstanceDTO;
import com.calvovik.dto.client.PersonDTO;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * FeedListDTO consists of the Feed itself (feedCards) and data required to hydrate that feed
 * (involvedPeople, involvedIntegrations).
 */
public class FeedListDTO {
    private long                         leastRecentTime;
    private long                         mostRecentTime;
    private boolean                      invalidate;
    /**
     * feedCards defaults to an immutable empty list and must be replaced, not added to; the maps
     * start as mutable HashMaps.
     */
    private List<FeedCardDTO>            feedCards         = Collections.emptyList();
    private Map<String, PersonDTO>       involvedPeople    = new HashMap<String,PersonDTO>();
    private Map<String, IntegrationAppInstanceDTO> involvedIntegrations = new HashMap<String,IntegrationAppInstanceDTO>();
    // We could pull userIds from the involvedPeople, as well, but that doesn't seem like good design.
    private Map<String, String>          collabUserIdsToNames = new HashMap<String,String>();

    public FeedListDTO() {
    }

}
