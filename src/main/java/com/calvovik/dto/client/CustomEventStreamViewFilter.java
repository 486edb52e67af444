package com.calvovik.dto.client;

/**
 * Holds one app instance id for filtering a custom event stream view.
 */
public class CustomEventStreamViewFilter
{
    String appInstanceId;
}
