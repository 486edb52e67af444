/*
 * Holds a list of feed items and an invalidate flag; items stays null until it is assigned.
 */
package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.AbstractDTO;

import java.util.List;

public class FeedDTO extends AbstractDTO {
    private List<FeedItemDTO> items;
    private boolean invalidate;

    public FeedDTO() {
    }

    public List<FeedItemDTO> getItems() {
        return items;
    }
}
