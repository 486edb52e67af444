/*
 * Result of inviting users to an organization, with each invitee's link, name and email in a
 * succeeded or a failed list.
 */
package com.calvovik.dto.client;

import java.util.List;

public class InviteUsersDTO
{

  public static class UserInfo
  {
    private String inviteLink;
    private String firstName;
    private String lastName;
    private String email;
  }

  private OrganizationDTO organization;
  private List<UserInfo> usersInviteSucceeded;
  private List<UserInfo> usersInviteFailed;
}
