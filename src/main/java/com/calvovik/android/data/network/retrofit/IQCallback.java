package com.calvovik.android.data.network.retrofit;

import java.io.IOException;

import okhttp3.Request;

import retrofit2.Response;

/**
 * Exactly one method is called per enqueued call, on the Retrofit callback executor.
 */
public interface IQCallback<T> {
    /**
     * Called for [200, 300) responses.
     */
    void success(Request request, Response<T> response);

    /**
     * Called when status code is client is not authenticated [401]
     * @param request the original request that generated this response
     * @param error contains the response information from the service
     */
    void unauthenticated(Request request, Error error);

    /**
     * Called for 4xx responses, except 401
     * @param request the original request that generated this response
     * @param error contains the response information from the service
     */
    void clientError(Request request, Error error);

    /**
     * Called for 5xx responses
     * @param request the original request that generated this response
     * @param error contains the response information from the service
     */
    void serverError(Request request, Error error);

    /**
     * Called for this call if the device does not have any network connection
     * @param request the original request that generated this response
     * @param offlineException exception thrown when no network is available
     */
    void noNetworkError(Request request, OfflineException offlineException);

    /**
     * Called when there was an unexpected network error.  An example would be we're connected to a
     * wifi network without internet data.
     * @param request the original request that generated this response
     * @param ioException exception thrown by RetroFit
     */
    void networkError(Request request, IOException ioException);

    /**
     * Called for unexpected code outside the 200-599 code range.
     * @param request the original request that generated this response
     * @param throwable exception thrown by RetroFit
     */
    void unexpectedError(Request request, Throwable throwable);
}
