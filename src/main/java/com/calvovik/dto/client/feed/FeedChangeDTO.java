/*
 * A single-constant payload whose JsonFormat shape makes Jackson write it as a JSON object rather
 * than its name.
 */
package com.calvovik.dto.client.feed;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.calvovik.dto.client.umq.UmqValue;
import com.calvovik.dto.client.umq.UserMessagePayload;

@JsonFormat(shape = JsonFormat.Shape.OBJECT)
public enum FeedChangeDTO implements UserMessagePayload, UmqValue {
    INSTANCE;
}
