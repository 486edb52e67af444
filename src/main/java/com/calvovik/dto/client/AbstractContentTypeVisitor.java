/*
 * Abstract base implementing the card content-type visitor interface for result type T, adding no
 * members of its own.
 */
package com.calvovik.dto.client;

import com.calvovik.dto.client.feed.CardContent;

public abstract class AbstractContentTypeVisitor<T> implements CardContent.ContentType.ContentTypeVisitor<T> {

}
