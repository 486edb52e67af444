/*
 * A generic interface over result type T that declares no methods.
 */
package com.calvovik.dto.client;

public interface AsyncCallback<T> {
}
