/*
 * Unwraps GraphQLData responses for methods annotated GraphQL. Non-null data is returned.
 * Otherwise the first GraphQL error becomes an IQHttpException with ERROR_SERVER_CODE, which
 * IQCallAdapter reports as a server error. With neither data nor errors, the result is null.
 */
package com.calvovik.android.data.network.retrofit;

import com.calvovik.android.data.model.graphql.GraphQLData;
import com.calvovik.android.data.model.graphql.GraphQLError;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class GraphQLConverter<T> implements Converter<ResponseBody, T> {

    /**
     * A {@link Converter} for {@code T} from {@link ResponseBody} through {@link GraphQLData}
     */
    private final Converter<ResponseBody, GraphQLData<T>> delegate;

    GraphQLConverter(Converter<ResponseBody, GraphQLData<T>> delegate) {
        this.delegate = delegate;
    }

    @Override public T convert(ResponseBody value) throws IOException {
        GraphQLData<T> GraphQLData = delegate.convert(value);

        // check for data
        if (GraphQLData != null) {
            // Success
            if (GraphQLData.data != null) {
                // Data wins even if errors are also present, so partial results with errors are
                // returned as success.
                return GraphQLData.data;
            }

            // Error
            if (GraphQLData.errors != null) {
                // For now only return the first error
                GraphQLError error = GraphQLData.errors.get(0);

                Error retrofitError = new Error();
                // The GraphQL errorType string is stored as the status code; errorCode stays null.
                retrofitError.statusCode = error.errorType;
                retrofitError.message = error.message;

                throw new IQHttpException(IQHttpException.ERROR_SERVER_CODE, retrofitError);
            }
        }
        // Also returned when the delegate yields null.
        return null;
    }
}
