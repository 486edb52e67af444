package com.calvovik.dto.client;

import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

import java.util.ArrayList;
import java.util.List;

/**
 * A message payload announcing a content sharing settings change of a given kind for one
 * organization. It names the affected member ids, and that list starts empty rather than null.
 */
public class ContentSharingSettingsChangeDTO extends AbstractDTO implements UserMessagePayload, UmqValue
{

    private ContentSharingSettingsChangeType type;

    private String orgId;

    private List<String> memberIds = new ArrayList<String>();

    public enum ContentSharingSettingsChangeType
    {
        NEW,
        CONTENT_SHARING
    }
}
