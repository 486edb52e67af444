/*
 * Base fields inherited by the appointment, contact and message DTOs: id, last-modified time and a
 * retry count.
 */
package com.calvovik.dto.client;

/**
 * Common item contents
 */
public class ExchangeItemDTO {

    private String id;
    private long lastModifiedTime;
    private int retryCount;

}
