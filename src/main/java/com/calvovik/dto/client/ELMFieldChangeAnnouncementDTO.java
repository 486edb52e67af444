package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.List;

/**
 * A message payload announcing field changes on some members of one list. memberIds starts empty,
 * and toString quotes the list id but prints the member ids as a list.
 */
public class ELMFieldChangeAnnouncementDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{
    private String entityListId;
    private List<String> memberIds = new ArrayList<String>();

    @Override
    public String toString()
    {
        return "ELMFieldChangeAnnouncementDTO{" + "entityListId='" + entityListId + '\'' + ", memberIds=" + memberIds + '}';
    }
}
