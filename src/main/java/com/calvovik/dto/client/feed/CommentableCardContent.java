package com.calvovik.dto.client.feed;

import com.calvovik.dto.client.EventStubDTO;

import java.util.List;

/**
 * Card content that carries comments and a comment count.
 */
public abstract class CommentableCardContent extends CardContent {
    /**
     * Package-private with no initializer, so comments is null until assigned and subclasses read
     * it directly.
     */
    List<EventStubDTO> comments;
    long commentCount;
}
