/*
 * Wraps a Retrofit Call and sorts every outcome into one category. enqueue delivers each outcome
 * to exactly one IQCallback method, chosen by HTTP status or by the failure's exception type, on
 * Retrofit's callback executor. execute applies the same split synchronously, returning a 2xx
 * Response or throwing IQHttpException with a category code. Error bodies are decoded by
 * parseResponseErrorBody using the Retrofit instance's converters and the method's ErrorType
 * annotation.
 */
package com.calvovik.android.data.network.retrofit;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.calvovik.android.data.CrashLogger;
import com.calvovik.android.data.network.retrofit.wrapper.ErrorType;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.Executor;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

class IQCallAdapter<T> implements IQCall<T> {
    private final Call<T> mCall;
    private final Retrofit mRetrofit;
    private final Annotation[] mAnnotations;

    IQCallAdapter(Call<T> call, Retrofit retrofit,
                  Annotation[] annotations) {
        mCall = call;
        mRetrofit = retrofit;
        mAnnotations = annotations;
    }

    @Override public void cancel() {
        mCall.cancel();
    }

    @Override
    public void enqueue(final IQCallback<T> callback) {
        mCall.enqueue(new Callback<T>() {
            @Override
            public void onResponse(final Call<T> call, final Response<T> response) {
                // If callbackExecutor() is null, the outcome is dropped and the IQCallback is
                // never called.
                Executor callbackExecutor = mRetrofit.callbackExecutor();
                if (callbackExecutor != null) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            int code = response.code();
                            // 401 is tested before the general 4xx range, so it goes to
                            // unauthenticated rather than clientError. A code such as 304 falls to
                            // unexpectedError, and no body is parsed for it.
                            if (code >= 200 && code < 300) {
                                // 2xx (success)
                                callback.success(call.request(), response);
                            } else if (code == 401) {
                                // 401 (unauthenticated)
                                Error error = parseResponseErrorBody(response.errorBody());
                                callback.unauthenticated(call.request(), error);
                            } else if (code >= 400 && code < 500) {
                                // 4xx (client error, aside from 401)
                                Error error = parseResponseErrorBody(response.errorBody());
                                callback.clientError(call.request(), error);
                            } else if (code >= 500 && code < 600) {
                                // 5xx (server error)
                                Error error = parseResponseErrorBody(response.errorBody());
                                callback.serverError(call.request(), error);
                            } else {
                                // Other
                                RuntimeException runtimeException = new RuntimeException("Unexpected error ");
                                callback.unexpectedError(call.request(), runtimeException);
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(final Call<T> call, final Throwable t) {
                Executor callbackExecutor = mRetrofit.callbackExecutor();
                if (callbackExecutor != null) {
                    callbackExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // OfflineException and IQHttpException are both IOExceptions, so they
                            // must be tested before the generic IOException branch. The
                            // IQHttpException case comes from EnvelopeConverter or
                            // GraphQLConverter failing during body conversion.
                            if (t instanceof OfflineException) {
                                callback.noNetworkError(call.request(), (OfflineException) t);
                            } else if (t instanceof IQHttpException) {
                                callback.serverError(call.request(), ((IQHttpException) t).getError());
                            } else if (t instanceof IOException) {
                                // IOExceptions represents network errors with no http status code
                                // indicating network anomalies like SSLPeerUnverifiedException
                                // or t = ConnectException, ProtocolException
                                callback.networkError(call.request(), (IOException) t);
                            } else {
                                // Only failures that are not IOExceptions are reported to
                                // CrashLogger.
                                CrashLogger.reportException(t);
                                callback.unexpectedError(call.request(), t);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public IQCall<T> clone() {
        // Clones the underlying call so the copy can run again, keeping the same Retrofit instance
        // and annotations.
        return new IQCallAdapter<T>(mCall.clone(), mRetrofit, mAnnotations);
    }

    @Override
    public Response<T> execute() throws IQHttpException {
        // Catches server and client errors and throws IQ friendly errors
        Response<T> response;
        int code;
        // The catch order matters for the same reason as in onFailure. A caught IQHttpException is
        // rewrapped with ERROR_SERVER_CODE, keeping only its Error.
        try {
            response = mCall.execute();
            code = response.code();
        } catch (OfflineException e) {
            throw new IQHttpException(IQHttpException.ERROR_NO_NETWORK_CODE, "No Internet Connection", e);
        } catch (IQHttpException e) {
            throw new IQHttpException(IQHttpException.ERROR_SERVER_CODE, e.getError());
        } catch (IOException e) {
            throw new IQHttpException(IQHttpException.ERROR_NETWORK_CODE, "Network error", e);
        } catch (Exception e) {
            CrashLogger.reportException(e);
            throw new IQHttpException(IQHttpException.ERROR_OTHER_CODE, "Unexpected error", e);
        }
        // Same split as enqueue, but codes outside 2xx, 4xx and 5xx throw ERROR_OTHER_CODE with
        // the parsed body instead of a RuntimeException.
        if (code >= 200 && code < 300) {
            // 2xx (success)
            return response;
        } else if (code == 401) {
            // 401 (unauthenticated)
            Error error = null;
            error = parseResponseErrorBody(response.errorBody());
            throw new IQHttpException(IQHttpException.ERROR_UNAUTHENTICATED_CODE, error);
        } else if (code >= 400 && code < 500) {
            // 4xx (client error, aside from 401)
            Error error = null;
            error = parseResponseErrorBody(response.errorBody());
            throw new IQHttpException(IQHttpException.ERROR_CLIENT_CODE, error);
        } else if (code >= 500 && code < 600) {
            // 5xx (server error)
            Error error = null;
            error = parseResponseErrorBody(response.errorBody());
            throw new IQHttpException(IQHttpException.ERROR_SERVER_CODE, error);
        } else {
            // Other
            Error error = null;
            error = parseResponseErrorBody(response.errorBody());
            throw new IQHttpException(IQHttpException.ERROR_OTHER_CODE, error);
        }
    }

    /**
     * Returns null when there is no body, when the ErrorType value is neither Error nor List, or
     * when parsing fails. Parse failures are logged and never thrown, so callers always get an
     * Error or null.
     */
    private Error parseResponseErrorBody(ResponseBody errorBody) {
        Error error = null;
        if (null == errorBody) {
            return error;
        }

        Class<?> errorBodyType = Error.class;
        // A method annotated ErrorType(List.class) selects the list form; without the annotation,
        // a single Error object is expected.
        for (Annotation annotation : mAnnotations) {
            if (annotation instanceof ErrorType) {
                errorBodyType = ((ErrorType) annotation).value();
            }
        }

        try {
            if (errorBodyType == Error.class) {
                // Single Error is returned Error
                Converter<ResponseBody, Error> converter =
                        mRetrofit.responseBodyConverter(Error.class, new Annotation[0]);
                error = converter.convert(errorBody);
            } else if (errorBodyType == List.class) {
                // List of Errors is returned Error
                Type errorListType = TypeToken.getParameterized(List.class, Error.class).getType();
                Converter<ResponseBody, List<Error>> converter =
                        mRetrofit.responseBodyConverter(errorListType, new Annotation[0]);
                List<Error> errorList = converter.convert(errorBody);
                // An empty list leaves error null; otherwise only the first entry is kept.
                if (errorList.size() >= 1) {
                    error = errorList.get(0);
                }
            }
        } catch (IOException | JsonSyntaxException e) {
            Log.e("IQCallAdapter", "Error parsing retrofit response error body", e);
        } catch (Exception e) {
            Log.e("IQCallAdapter", "Error parsing retrofit response error body", e);
            CrashLogger.reportException(e);
        }
        return error;
    }
}
