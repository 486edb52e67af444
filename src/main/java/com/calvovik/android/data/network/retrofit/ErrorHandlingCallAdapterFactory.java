/*
 * Retrofit asks this factory about each service method's return type. Only IQCall<X> is handled;
 * other types get null so Retrofit tries its other adapter factories. The returned adapter reports
 * X as the response type, so converters decode X. It wraps each Retrofit Call in IQCallAdapter
 * together with the method's annotations, which lets error-body parsing see an ErrorType
 * annotation.
 */
package com.calvovik.android.data.network.retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

class ErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != IQCall.class) {
            return null;
        }

        // A raw IQCall return type fails when the service is created, not when it is called.
        if (!(returnType instanceof ParameterizedType)) {
            throw new IllegalStateException("IQCall must have generic type (e.g., IQCall<ResponseBody>)");
        }
        // Taking the upper bound makes IQCall<? extends Foo> decode as Foo.
        Type responseType = getParameterUpperBound(0, (ParameterizedType) returnType);

        return new ErrorHandlingCallAdapter<Object>(responseType, retrofit, annotations);
    }

    private static final class ErrorHandlingCallAdapter<R> implements CallAdapter<R, IQCall<R>> {
        private final Type mResponseType;
        private final Retrofit mRetrofit;
        private final Annotation[] mAnnotations;

        ErrorHandlingCallAdapter(Type responseType, Retrofit retrofit, Annotation[] annotations) {
            mResponseType = responseType;
            mRetrofit = retrofit;
            mAnnotations = annotations;
        }

        @Override
        public Type responseType() {
            return mResponseType;
        }

        @Override
        public IQCall<R> adapt(Call<R> call) {
            return new IQCallAdapter<R>(call, mRetrofit, mAnnotations);
        }
    }
}
