package com.calvovik.dto.client.meeting;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * A message about a meeting, carried as a user message.
 */
public class MeetingMessageDTO extends AbstractDTO implements UserMessagePayload, UmqValue {
}
