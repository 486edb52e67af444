/*
 * Sharing counts and the admin flag for subclasses; activeUserCount counts a part of userCount.
 */
package com.calvovik.dto.client;

import lombok.Getter;
import lombok.Setter;

/**
 * Base of entities that are shared among users: how many users it has, how many of them are
 * active, and whether the current user administers it.
 */
@Getter
@Setter
public abstract class AbstractSharableDTO extends AbstractDTO {
    private int userCount;
    private int activeUserCount;
    private boolean admin;
}
