package com.calvovik.dto.client.feed;

/**
 * Kind of a {@link BasicCardParent}.
 */
public enum Type {
}
