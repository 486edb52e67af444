/*
 * Immutables source for UmqPayload; Jackson writes it as UmqPayload and reads it through
 * UmqDeserializer, which picks the value class from the type.
 */
package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = UmqPayload.class, using = UmqDeserializer.class)
@JsonSerialize(as = UmqPayload.class)
abstract class AbstractUmqPayload {
}
