/*
 * A manually entered phone call with remote persons, text, note, time, duration in seconds and a
 * direction string; only the note and person ids have setters.
 */
package com.calvovik.dto.client;

import java.util.List;

public class ManualPhoneCallDTO extends AbstractDTO
{
  private List<String> remotePersonIds;
  private List<String> remotekids;
  private String text;
  private CommentModelDTO note;
  private Long time;
  private int duration_sec;
  private String direction;

  public void setNote(CommentModelDTO note)
  {
    this.note = note;
  }

  public void setRemotePersonIds(List<String> remotePersonIds)
  {
    this.remotePersonIds = remotePersonIds;
  }
}
