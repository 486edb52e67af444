/*
 * Stand-in for UserAccount of the Salesforce Mobile SDK (not served; the maker's SDK is not used):
 * the signed-in org user, here read from the app's Salesforce data source row.
 */
package com.salesforce.androidsdk.accounts;

public class UserAccount {

    private final String username;
    private final String userId;
    private final String orgId;
    private final String instanceUrl;
    private final String authToken;

    public UserAccount(String username, String userId, String orgId, String instanceUrl, String authToken) {
        this.username = username;
        this.userId = userId;
        this.orgId = orgId;
        this.instanceUrl = instanceUrl;
        this.authToken = authToken;
    }

    public String getUsername() {
        return username;
    }

    public String getUserId() {
        return userId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getInstanceServer() {
        return instanceUrl;
    }

    public String getAuthToken() {
        return authToken;
    }

    /** One key per user and org, for per-user stores. */
    public String getUserLevelFilenameSuffix() {
        return "_" + orgId + "_" + userId;
    }
}
