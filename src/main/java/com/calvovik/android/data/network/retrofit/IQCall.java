package com.calvovik.android.data.network.retrofit;

import retrofit2.Response;

/**
 * @see retrofit2.Call
 */

public interface IQCall<T> {

    /**
     * Executes the API call and parses the response from retrofit back into an IQ error callback.
     * @return the valid response if the network request was a successful response
     * @throws IQHttpException throws usable IQ errors instead of retrofit errors.
     */
    Response<T> execute() throws IQHttpException;

    /**
     * Allows for traditional retrofit calls to parse and return user friendly error responses.
     * @param callback details the different types of network errors that can occur.
     */
    void enqueue(IQCallback<T> callback);

    /**
     * Cancel this call. An attempt will be made to cancel in-flight calls, and if the call has not
     * yet been executed it never will be.
     */
    void cancel();

}
