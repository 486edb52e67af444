/*
 * A notification record with a creation date, message, type, reason and edit flag. It also holds a
 * nested string map and a flat refstrings map, both keyed by the short REF_ constants.
 * Notifications sort by creation date through compareTo.
 */
package com.calvovik.dto.client;

import java.util.Date;
import java.util.Map;

public class NotificationDTO extends AbstractDTO implements Comparable<NotificationDTO>
{
  public enum NotificationType
  {
    COMM, // Comment notification
    NOTE  // Notes
  }

  /**
   * Each reason carries a verb that the package-private getVerb returns; StatusChange and
   * DataSourceNeedsAttention carry an empty verb.
   */
  public enum NotificationReason
  {
    NewShare("shared"),
    NewAdd("added"),
    StatusChange(""),
    Comment("commented"),
    DataSourceNeedsAttention(""),
    ActivityOnEvent("commented on event"),
    Liked("liked your event"),
    Changed("changed"),
    Deleted("deleted"),
    Unknown("unknown");
    String verb;

    NotificationReason(String verb)
    {
      this.verb = verb;
    }

    String getVerb()
    {
      return this.verb;
    }
  }

  /**
   * Key for the message reference; the REF_ keys below share its short form.
   */
  public static final String REF_MESSAGE = "m";

  // strings that are very small and can be referenced in the stringMap
  public static final String REF_PERSONAL = "pm";
  public static final String REF_BROADCAST = "b";
  public static final String REF_PARENT = "p";
  public static final String REF_PARENT_NAME = "pn";
  public static final String REF_RELATED = "r";
  public static final String REF_SOURCE = "s";
  public static final String REF_EVENT_KEY = "ek";
  public static final String REF_REPLY_EVENT_KEY = "rek";
  public static final String REF_EL_MEMBER_NAME = "mn";

  private Date     created;
  private String   message;
  private Map<String, Map<String,String>> stringMap;
  private Map<String, String> refstrings;
  private NotificationType type;
  private NotificationReason reason;
  private boolean isEdit;

  public Date getCreated()
  {
    return created;
  }

  public Map<String, Map<String, String>> getStringMap()
  {
    return stringMap;
  }

  public NotificationReason getReason()
  {
    return reason;
  }

  public Map<String, String> getRefstrings()
  {
    return refstrings;
  }

  @Override
  public int compareTo(NotificationDTO o) {
    // Negating o.created.compareTo(this.created) gives the same sign as
    // this.created.compareTo(o.created), so earlier dates sort first. If either date is null the
    // result is 0, and that notification ties with the other.
    if (o.created != null && this.created != null)
    {
      return o.created.compareTo(this.created) * -1;
    }
    return 0;
  }
}
