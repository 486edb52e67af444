/*
 * Tracking context where every id kind is a list, so one event can reference several accounts,
 * people, lists, organizations or event keys at once.
 */
package com.calvovik.dto.client.tracking.common;

import java.util.List;
import java.util.Map;

public class TrackingContext {

    public TrackingContext() {

    }

    public List<String> addressBookId;
    public List<String> accountId;
    public List<String> personId;
    public List<String> listId;
    public List<String> elmId;
    public List<String> organizationId;
    public List<String> eventKey;

    public Map<String, String> trackingContextDetails;

}
