/*
 * A suggested organization name and whether that suggestion is a personal org.
 */
package com.calvovik.dto.client;

public class OrgSuggestionDTO extends AbstractDTO
{
  private String suggestedOrgName;
  private Boolean suggestedOrgIsPersonal;

  private static final long serialVersionUID = -5970749188186274938L;
}
