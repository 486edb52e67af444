/*
 * A Resource whose payload can be taken out once: getValueAndConsume returns the data on its first
 * call and null on every later call, and isConsumed reports whether that has happened. The
 * factories build the same statuses as Resource's: 1 for success, 0 for loading, a caller-chosen
 * status for errors, or a status derived from an IQHttpException's type.
 */
package com.calvovik.android.data.model;

import com.calvovik.android.data.network.retrofit.Error;
import com.calvovik.android.data.network.retrofit.IQHttpException;

import java.util.concurrent.atomic.AtomicBoolean;

public class ConsumableResource<T> extends Resource<T> {

    /**
     * Flipped with compareAndSet, so even when threads race, only one caller of getValueAndConsume
     * receives the data.
     */
    private final AtomicBoolean consumed = new AtomicBoolean(false);

    private ConsumableResource(@ResourceStatus int status, T data, Error error) {
        super(status, data, error);
    }

    public static <T> ConsumableResource<T> success(T data) {
        return new ConsumableResource<>(1, data, null);
    }

    public static <T> ConsumableResource<T> error(@ResourceStatus int status, T data,
                                                  Error error) {
        return new ConsumableResource<>(status, data, error);
    }

    public static <T> ConsumableResource<T> loading(T data) {
        return new ConsumableResource<>(0, data, null);
    }

    public T getValueAndConsume() {
        if (consumed.compareAndSet(false, true)) {
            return getData();
        }
        return null;
    }

    public boolean isConsumed() {
        return consumed.get();
    }

    /**
     * Maps the exception type to a status with the same table as Resource. For example, -300 gives
     * 4, and any type outside the five listed gives 7. Data is null and only the exception's error
     * is kept.
     */
    public static <T> ConsumableResource<T> error(IQHttpException exception) {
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
        return new ConsumableResource<>(status, null, exception.getError());
    }

}
