/*
 * Wraps a value of type T with an int status and an optional Error. Static factories set the
 * status: 1 for success, 0 for loading, a caller-given value for errors, or one derived from an
 * IQHttpException's type. getStatus computes that same derived status without building a Resource.
 * ConsumableResource extends this class through the protected constructor.
 */
package com.calvovik.android.data.model;

import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.network.retrofit.IQHttpException;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Resource<T> {

    private final T mData;
    /**
     * Unlike data and error, which have getters, the status is a public final field read directly.
     */
    public final int mStatus;
    private final Error mError;

    protected Resource(@ResourceStatus int status, T data, Error error) {
        mStatus = status;
        mData = data;
        mError = error;
    }

    public static <T> Resource<T> success(T data) {
        return new Resource<>(1, data, null);
    }

    public static <T> Resource<T> error(@ResourceStatus int status, T data, Error error) {
        return new Resource<>(status, data, error);
    }

    public static <T> Resource<T> loading(T data) {
        return new Resource<>(0, data, null);
    }

    public T getData() {
        return mData;
    }

    public Error getError() {
        return mError;
    }

    /**
     * Builds an error Resource with null data and the exception's error. For example, type -500
     * gives status 6, and any type not listed gives 7.
     */
    public static <T> Resource<T> error(IQHttpException exception) {
        int status;
        switch (exception.getExceptionType()) {
            case -100:
                status = 2;
                break;
            case -200:
                status = 3;
                break;
            case -300:
                status = 4;
                break;
            case -400:
                status = 5;
                break;
            case -500:
                status = 6;
                break;
            default:
                status = 7;
                break;
        }
        return new Resource<>(status, null, exception.getError());
    }

    /**
     * Returns only the status, for callers that need no Resource. Its cases must match
     * error(IQHttpException) here and the copy in ConsumableResource.
     */
    @ResourceStatus
    public static int getStatus(IQHttpException exception) {
        switch (exception.getExceptionType()) {
            case -100:
                return 2;
            case -200:
                return 3;
            case -300:
                return 4;
            case -400:
                return 5;
            case -500:
                return 6;
            default:
                return 7;
        }
    }

    /**
     * Source-retention marker on status parameters and returns; it lists no allowed values and is
     * not present at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ResourceStatus {
    }
}
