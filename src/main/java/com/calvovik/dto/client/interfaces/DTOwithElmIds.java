package com.calvovik.dto.client.interfaces;

/**
 * Marker interface for DTOs that refer to entity list members by their ids.
 */
public interface DTOwithElmIds {
}
