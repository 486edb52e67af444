/*
 * Carries a user id and a boolean password-lockout flag, typed as AbstractDTO, UmqValue and
 * UserMessagePayload.
 */
package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class PasswordLockoutDTO
  extends AbstractDTO
  implements UmqValue, UserMessagePayload
{
  private String userId;
  private boolean passwordLockout;
}
