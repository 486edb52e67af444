package com.calvovik.dto.client.meeting;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

/**
 * Announces a newly made meeting, carried as a user message.
 */
public class NewMeetingDTO extends AbstractDTO implements UserMessagePayload, UmqValue {
}
