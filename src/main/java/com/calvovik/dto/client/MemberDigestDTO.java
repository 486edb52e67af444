/*
 * Serializable digest for one member that holds a list of event summaries; the nested enum names
 * the kinds of event a digest can cover.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.List;

public class MemberDigestDTO  implements Serializable
{
  private String memberId;
  private List<EventSummaryDTO> summaries;

  public enum EventType
  {
    MEETING, COMMENT, EMAIL, EMAIL_VIEW, FIELD_CHANGE, STATUS_IMPORTANT
  }

  public String toString()
  {
    return "MemberDigestDTO{" +
           "memberId=" + memberId + ", summaries=" + summaries +
           "}";
  }
}
