/*
 * Result of a GCM send: a success flag, ids to remove, and originalCanonicalIdMap.
 */
package com.calvovik.dto.client;

import java.util.Map;
import java.util.Set;

public class GcmSendResultDTO {

    public GcmSendResultDTO() {
    }

    private boolean success;

    private Set<String> toRemoveIdList;

    private Map<String, String> originalCanonicalIdMap;

}
