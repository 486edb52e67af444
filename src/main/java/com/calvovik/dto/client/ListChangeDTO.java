/*
 * Reports that a list was created, edited or deleted, giving its id and title; it serves as a
 * user-message payload and a UmqValue.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class ListChangeDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{
  public static enum ListChangeType { NEW, EDIT, DELETE }

  private String listId;
  private String listTitle;
  private ListChangeType type;

}
