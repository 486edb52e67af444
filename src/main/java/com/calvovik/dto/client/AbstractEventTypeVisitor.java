/*
 * Abstract base implementing the event-type visitor interface for result type T, adding no members
 * of its own.
 */
package com.calvovik.dto.client;

public abstract class AbstractEventTypeVisitor<T> implements EventKeyDTO.EventTypeDTO.EventTypeVisitor<T> {

}
