/*
 * Public-field record of one insight. It holds its key, organization and user, linked event,
 * external and artifact keys, created and modified times, type, status, who completed it and its
 * actions.
 */
package com.calvovik.android.data.model;

import java.util.List;

public class Insight {

    public String key;
    public String organizationId;
    public String userId;
    public List<String> eventKeys;
    public long createdTime;
    public long modifiedTime;
    public InsightType type;
    public String status;
    public String completedBy;
    public List<String> externalIds;
    public List<String> artifactKeys;
    public List<InsightAction> actions;

}
