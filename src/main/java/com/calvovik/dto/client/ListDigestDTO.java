/*
 * Serializable digest for one list that maps string keys to MemberDigestDTO entries; toString
 * prints every entry.
 */
package com.calvovik.dto.client;

import java.io.Serializable;
import java.util.Map;

public class ListDigestDTO implements Serializable
{
  private String listId;
  private Map<String, MemberDigestDTO> digests;

  public String toString()
  {
    return "ListDigestDTO{listId=" + listId + ", digests=" + digests.toString() + "}";
  }
}
