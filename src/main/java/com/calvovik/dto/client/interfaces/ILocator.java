/*
 * Pairs a type with an id so that an object can be located without holding the object itself.
 */
package com.calvovik.dto.client.interfaces;

/**
 * Locates an object by its type together with its id.
 *
 * @param <T> the type of the located object
 * @param <I> the type of its id
 */
public interface ILocator<T, I> {

    I getId();

    T getType();
}
