package com.calvovik.dto.client;

/**
 * Carries a tag's name only, with no accessors.
 */
public class CraftTagDTO
{
    private String name;
}
