package com.calvovik.dto.client;

import java.util.List;

/**
 * Wraps a list of articles, each one a CraftTopicDTO.
 */
public class CraftTopicsDTO
{
    private List<CraftTopicDTO> articles;
}
