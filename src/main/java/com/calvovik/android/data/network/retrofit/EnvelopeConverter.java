/*
 * Unwraps ApiEnvelopeWithError responses for methods annotated ApiEnvelope, with a Gson converter
 * for the envelope type as delegate. It returns the result when the success flag is true.
 * Otherwise it throws IQHttpException with ERROR_SERVER_CODE, which Retrofit reports as a call
 * failure and IQCallAdapter routes to serverError.
 */
package com.calvovik.android.data.network.retrofit;

import com.calvovik.dto.client.ApiEnvelopeWithError;
import com.calvovik.dto.client.ApiErrorDTO;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class EnvelopeConverter<T> implements Converter<ResponseBody, T> {
    private final Converter<ResponseBody, ApiEnvelopeWithError<T>> delegate;

    EnvelopeConverter(Converter<ResponseBody, ApiEnvelopeWithError<T>> delegate) {
        this.delegate = delegate;
    }

    @Override public T convert(ResponseBody value) throws IOException {
        ApiEnvelopeWithError<T> envelope = delegate.convert(value);
        if (envelope != null)  {
            // A null success flag counts as failure, not success.
            if (envelope.getSuccess() != null && envelope.getSuccess()) {
                // Success
                return envelope.getResult();
            } else if (envelope.getApiErrorDTO() == null) {
                // Error
                Error error = new Error();
                // Used when the envelope carries no ApiErrorDTO, so the envelope's own status
                // code, e.g. 404 giving "404", and message describe the failure.
                error.statusCode = String.valueOf(envelope.getStatusCode());
                error.message = envelope.getMessage();
                throw new IQHttpException(IQHttpException.ERROR_SERVER_CODE, error);
            } else {
                // An embedded ApiErrorDTO takes precedence over the envelope's status fields.
                ApiErrorDTO apiError = envelope.getApiErrorDTO();
                Error error = new Error();
                error.statusCode = apiError.getErrorCode();
                error.message = apiError.getErrorMesssage();
                throw new IQHttpException(IQHttpException.ERROR_SERVER_CODE, error);
            }
        }
        // Reached only when the delegate produced no envelope.
        return null;
    }
}
