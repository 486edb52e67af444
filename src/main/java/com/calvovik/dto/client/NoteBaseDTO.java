/*
 * Note text with creation and modification times and the ids and profiles of its creator and
 * modifier; compareTo orders it against PersonNoteDTO values by inherited id.
 */
package com.calvovik.dto.client;

import java.io.Serializable;

public class NoteBaseDTO extends AbstractDTO implements Comparable<PersonNoteDTO>, Serializable
{
  private String text;
  private long created;
  private long lastModified;

  private String creatorUserId;
  private ProfileDTO creatorUser;

  private String modifierUserId;
  private ProfileDTO modifierUser;

  @Override
  public int compareTo(PersonNoteDTO o) {
    return this.getId().compareTo(o.getId());
  }
}
