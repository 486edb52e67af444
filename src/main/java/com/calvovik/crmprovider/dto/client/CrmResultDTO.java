/*
 * Wraps a payload of any type T with HTTP code and error details.
 */
package com.calvovik.crmprovider.dto.client;

public class CrmResultDTO<T> {
    private int httpResponseCode;
    private String errorCode;
    private String errorMessage;
    private T object;
}
