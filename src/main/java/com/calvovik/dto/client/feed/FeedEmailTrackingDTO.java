package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.AbstractDTO;
import com.calvovik.dto.client.EmailTrackingDTO.IpAddressLocationDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessageLinkDTO;
import com.calvovik.dto.client.EmailTrackingDTO.MessagePixelDTO;

import java.util.Map;
import java.util.Set;

public class FeedEmailTrackingDTO extends AbstractDTO {
    // If only 1 other recipient, then don't show group icon. Just show
    // that single recipient.
    private String singleRecipientName;

    private String groupId;
    private MessagePixelDTO pixel;
    /**
     * Keyed by message digest, not by the raw URL.
     */
    private Map<String /*message digest*/, MessageLinkDTO> url2Links;

    private IpAddressLocationDTO ipAddressLocation;
    // people involved with this feed card
    private Set<String> personIds;

    public MessagePixelDTO getPixel() {
        return pixel;
    }

    public Set<String> getPersonIds() {
        return personIds;
    }

    public String getSingleRecipientName() {
        return singleRecipientName;
    }
}
