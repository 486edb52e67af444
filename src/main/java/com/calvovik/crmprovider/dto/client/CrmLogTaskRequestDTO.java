/*
 * Gathers the inputs for logging a task: lead, contact and opportunity id sets, object ids per
 * type id, people ids per email, an email or phone call, an external event id and attachment
 * options. The three id sets start as immutable empty sets, while the maps start as mutable
 * HashMaps that can be filled in place.
 */
package com.calvovik.crmprovider.dto.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CrmLogTaskRequestDTO {
    private Set<String> leadIds = Collections.<String> emptySet();
    private Set<String> contactIds = Collections.<String> emptySet();
    private Set<String> opportunityIds = Collections.<String> emptySet();
    private Map<String, Set<String>> objectIdsByTypeId = new HashMap<String, Set<String>>();
    private Map<String, String> peopleIdsByEmail = new HashMap<String, String>();
    private Map<String, Map<String, String>> otherAddressObjectIdsByTypeId = new HashMap<String, Map<String, String>>();
    private CrmEmailMessageDTO email;
    private CrmPhoneCallDTO phoneCall;
    private String externalEventIdType;
    private String externalEventUniqueId;
    private boolean logAsEmailMessage;

    /**
     * Whether the attachments of the email message should be logged.
     */
    private boolean shouldLogAttachments;
    /**
     * Set of attachment names to log.
     */
    private Set<String> attachmentFilenames;

    private String emailDataSourceId;


    public void setEmail(CrmEmailMessageDTO email) {
        this.email = email;
    }

    public void setPhoneCall(CrmPhoneCallDTO phoneCall) {
        this.phoneCall = phoneCall;
    }

    /**
     * Stores the caller's set itself under typeId, replacing rather than merging any set already
     * there for that type.
     */
    public void addObjectIds(String typeId, Set<String> objectIds) {
        this.objectIdsByTypeId.put(typeId, objectIds);
    }
}
