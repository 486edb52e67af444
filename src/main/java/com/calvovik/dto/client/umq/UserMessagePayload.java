package com.calvovik.dto.client.umq;

/**
 * Everything inside a payload must be explicitly interpreted every time it is touched,
 * which adds unnecessary complexity.  New implementations should not use {@link UserMessageDTO}
 * and instead opt for communicating real model objects.
 */
@Deprecated
public interface UserMessagePayload {
}
