/*
 * Wraps typed content with a status and a message; only the content has a getter.
 */
package com.calvovik.dto.client;

public class ResultDTO<T> {

    public static enum Status {

        OK,

        FAILURE,

        USED_TOKEN,

        ACCOUNT_DOES_NOT_EXISTS

    }

    private Status status;

    private String message;

    private T content;

    public T getContent() {
        return content;
    }
}
