/*
 * Describes one configured instance of an integration app for an org and user, with its secret,
 * timestamps and state. It can be sent as a user-message payload and sorts by its inherited id.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UserMessagePayload;

import java.io.Serializable;

public class IntegrationAppInstanceDTO extends AbstractDTO implements Comparable<IntegrationAppInstanceDTO>, Serializable, UserMessagePayload
{
  private String appId;

  private String orgId;

  private String userId;

  private String name;

  private String description;

  private String secret;

  private String tokenSubstring;

  /**
   * Set to the current epoch milliseconds when the object is constructed, not when it is saved.
   */
  private long created = System.currentTimeMillis();

  private long lastModified;

  private long lastUsed;

  private AppState state;

  @Override
  public int compareTo(IntegrationAppInstanceDTO o) {
    return this.getId().compareTo(o.getId());
  }

  public static enum AppState {ACTIVE, RATE_LIMITED, ERROR, DISABLED}

}
