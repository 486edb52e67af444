/*
 * Marks a span, from a start to an end position, that refers to the given id.
 */
package com.calvovik.dto.client;

public class AtReferenceRangeDTO {
    public int positionStart, positionEnd;
    public String atReferenceId;
}
