package com.calvovik.dto.client;

/**
 * Carries a topic's search text and heading, with no accessors.
 */
public class CraftTopicContentDTO
{
    private String searchText;
    private String heading;
}
