/*
 * Holds a stream view for a list or a list member: its events, people keyed by kid, kid values by
 * id, stats, app instances, name lookups, and groups with paging state. The event list and most
 * maps start empty, so their getters return them without null checks. personIdToName is instead
 * created on first access as a LinkedHashMap, which keeps names in insertion order.
 */
package com.calvovik.dto.client;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.calvovik.dto.client.interfaces.DTOwithElmIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StreamViewDTO extends AbstractDTO implements DTOwithElmIds {
    private List<EventStubDTO> events = new ArrayList<EventStubDTO>();
    private String entityId;
    private String description;
    private Map<String, PersonDTO> personsByKid = new HashMap<String, PersonDTO>();

    private Map<String, String> kidValuesById = new HashMap<String, String>();

    private EventStatsDTO stats;
    private String entityListId;
    private String entityListMemberId;
    private Long lastTimeStreamVisited;
    private Map<String, IntegrationAppInstanceDTO> appInstancesById = new HashMap<String, IntegrationAppInstanceDTO>();

    private Map<String, String> userIdToName;
    private Map<String, String> personIdToName;

    private List<StreamGroupDTO> groups;
    private boolean                    moreGroups = false;
    private List<String>               memberIdsIndex;
    private int                        indexToLastShownMember;
    private List<EventStubDTO>         futureEvents;

    public List<EventStubDTO> getEvents() {
        return this.events;
    }

    public String getEntityListId() {
        return this.entityListId;
    }

    public Map<String, PersonDTO> getPersonsByKid() {
        return this.personsByKid;
    }

    public List<StreamGroupDTO> getGroups() {
        return this.groups;
    }

    /**
     * Reads personsByKid directly and returns null for an absent key; JsonIgnore makes Jackson
     * skip it.
     */
    @JsonIgnore
    public PersonDTO getPersonByKid(String key) {
        return this.personsByKid.get(key);
    }

    public Map<String, String> getKidValuesById() {
        return this.kidValuesById;
    }

    /**
     * Returns the same value as getEntityListId under a second name.
     */
    public String getListId() {
        return getEntityListId();
    }

    public Map<String, String> getPersonIdToName() {
        // Created lazily on first call, so this getter never returns null.
        if(this.personIdToName == null) {
            this.personIdToName = new LinkedHashMap<String, String>();
        }
        return this.personIdToName;
    }
}
