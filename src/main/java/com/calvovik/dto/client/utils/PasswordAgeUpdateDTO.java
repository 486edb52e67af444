/*
 * Carries a user id and an integer password age, typed as AbstractDTO, UmqValue and
 * UserMessagePayload.
 */
package com.calvovik.dto.client.utils;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

public class PasswordAgeUpdateDTO
  extends AbstractDTO
  implements UmqValue, UserMessagePayload
{
  private String userId;
  private int passwordAge;
}
