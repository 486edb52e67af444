/*
 * Turns each failure callback of IQCallback into a logged Resource error with its own status and
 * hands it to error, leaving success and error to subclasses. Failures that carry an HTTP Error
 * pass it along as statuses 3, 4 and 5; network, unexpected and offline failures pass null as
 * statuses 6, 7 and 2.
 */
package com.calvovik.android.data.repository;

import android.util.Log;

import com.calvovik.android.data.model.Resource;
import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.network.retrofit.IQCallback;
import com.calvovik.android.data.network.retrofit.OfflineException;

import java.io.IOException;

import okhttp3.Request;

public abstract class SimpleIQCallback<T> implements IQCallback<T> {

    /**
     * Receives a Resource that carries a status and possibly an Error, but never data.
     */
    public abstract void error(Resource<T> error);

    @Override
    public void unauthenticated(Request request, Error error) {
        Log.e("SimpleRepoCallback", String.format("Authentication error for %s", request.url()));
        error(Resource.<T>error(3, null, error));
    }

    @Override
    public void clientError(Request request, Error error) {
        Log.e("SimpleRepoCallback", String.format("Client error for %s", request.url()));
        error(Resource.<T>error(4, null, error));
    }

    @Override
    public void serverError(Request request, Error error) {
        Log.e("SimpleRepoCallback", String.format("Server error for %s", request.url()));
        error(Resource.<T>error(5, null, error));
    }

    @Override
    public void networkError(Request request, IOException e) {
        // The IOException is only logged; it is not passed on in the Resource.
        Log.e("SimpleRepoCallback", String.format("Network error for %s", request.url()), e);
        error(Resource.<T>error(6, null, null));
    }

    @Override
    public void unexpectedError(Request request, Throwable t) {
        Log.e("SimpleRepoCallback", String.format("Unexpected error for %s", request.url()), t);
        error(Resource.<T>error(7, null, null));
    }

    @Override
    public void noNetworkError(Request request, OfflineException offlineException) {
        Log.e("SimpleRepoCallback", String.format("No network error for %s", request.url()), offlineException);
        error(Resource.<T>error(2, null, null));
    }
}
