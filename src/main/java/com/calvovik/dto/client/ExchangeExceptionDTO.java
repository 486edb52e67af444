/*
 * Holds three times for one recurrence exception: start, end and original start.
 */
package com.calvovik.dto.client;

public class ExchangeExceptionDTO {

    private long start;
    private long end;
    private long originalStart;
}
