/*
 * A manually entered meeting with its remote persons, text, an attached note and a time; only the
 * note and person ids have setters.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ManualMeetingDTO extends AbstractDTO
{
  private List<String> remotePersonIds;
  private List<String> remotekids;
  private String text;
  private CommentModelDTO note;
  private Long time;

  public void setNote(CommentModelDTO note)
  {
    this.note = note;
  }

  public void setRemotePersonIds(List<String> remotePersonIds)
  {
    this.remotePersonIds = remotePersonIds;
  }
}
