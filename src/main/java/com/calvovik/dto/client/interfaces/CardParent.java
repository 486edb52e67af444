package com.calvovik.dto.client.interfaces;

import java.io.Serializable;

/**
 * What a feed card hangs under (a list entry, an event, or a plain parent of a given type).
 */
public interface CardParent extends Serializable {
}
