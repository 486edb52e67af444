/*
 * A pending invitation to a list, team or organization, sent to an email with an optional message.
 */
package com.calvovik.dto.client;

public class InviteStubDTO
{

  public enum AssetType {LIST, TEAM, ORGANIZATION}

  private String id;
  private String assetId;
  private AssetType assetType;
  private String email;
  private String imageUrl;
  private String name;
  private String message;
  private String userId;
}
