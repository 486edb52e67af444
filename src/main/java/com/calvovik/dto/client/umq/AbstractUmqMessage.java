/*
 * Immutables source for UmqMessage; Jackson reads and writes this type through the generated
 * UmqMessage class.
 */
package com.calvovik.dto.client.umq;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.immutables.value.Value;

@Value.Immutable
@JsonDeserialize(as = UmqMessage.class)
@JsonSerialize(as = UmqMessage.class)
abstract class AbstractUmqMessage {
}
