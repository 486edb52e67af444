/**
 * Immutables style for this package: generated classes drop the Abstract prefix, e.g.
 * AbstractUmqMessage yields UmqMessage, with public builders and set* initializers.
 */
@Value.Style(allParameters = true, builderVisibility = Value.Style.BuilderVisibility.PUBLIC, defaultAsDefault = true, get = {"get*",
        "is*"}, init = "set*", typeImmutable = "*", visibility = Value.Style.ImplementationVisibility.PUBLIC)
package com.calvovik.dto.client.umq;

import org.immutables.value.Value;
