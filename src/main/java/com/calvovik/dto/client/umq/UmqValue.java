package com.calvovik.dto.client.umq;

/**
 * The actual value of a UMQ message (DTO model objects)
 */
public interface UmqValue {}
