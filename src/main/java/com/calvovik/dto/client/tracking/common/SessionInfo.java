/*
 * Session details for tracking: session, browser and refresh tokens, current and last user id,
 * referrer, URL and a free-form string map.
 */
package com.calvovik.dto.client.tracking.common;

import java.util.Map;

public class SessionInfo {

    public SessionInfo() {

    }

    public String sessionId;
    public String browserToken;
    public String refreshToken;
    public String userId;
    public String lastUserId;
    public String referrer;
    public String url;

    public Map<String, String> sessionInfoDetails;

}
