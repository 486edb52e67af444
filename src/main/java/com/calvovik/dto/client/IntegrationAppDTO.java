/*
 * A named integration app that sorts by name through compareTo, which uses case-sensitive String
 * ordering on both getName results.
 */
package com.calvovik.dto.client;

import java.io.Serializable;

public class IntegrationAppDTO extends AbstractDTO implements Comparable<IntegrationAppDTO>, Serializable
{
  private String name;

  @Override
  public int compareTo(IntegrationAppDTO o) {
    return this.getName().compareTo(o.getName());
  }

  public String getName()
  {
    return name;
  }
}
