package com.calvovik.android.data.network.retrofit;

import com.google.gson.reflect.TypeToken;
import com.calvovik.android.data.model.graphql.GraphQLData;
import com.calvovik.android.data.network.retrofit.wrapper.ApiEnvelope;
import com.calvovik.android.data.network.retrofit.wrapper.GraphQL;
import com.calvovik.dto.client.ApiEnvelopeWithError;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

class IQConverterFactory extends Converter.Factory {

    /**
     * Return a {@link Converter} for converting an HTTP response body to {@code type}, or null if
     * {@code type} cannot be handled by this factory. This is used to create converters for
     * response types such as {@code SimpleResponse} from a {@code Call<SimpleResponse>}
     * declaration.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                            Retrofit retrofit) {
        // The first GraphQL or ApiEnvelope annotation found decides the wrapper; if both are
        // present, whichever comes first in the array wins.
        for (Annotation annotation : annotations) {
            if (annotation instanceof GraphQL) {
                // For a type Foo this asks the next factory (Gson) for GraphQLData<Foo>, then
                // unwraps it.
                Type graphQLType = TypeToken.getParameterized(GraphQLData.class, type).getType();
                Converter<ResponseBody, GraphQLData<Object>> delegate =
                        retrofit.nextResponseBodyConverter(this, graphQLType, annotations);
                return new GraphQLConverter<>(delegate);
            } else if (annotation instanceof ApiEnvelope) {
                // The same for ApiEnvelopeWithError<Foo>.
                Type wrapperType = TypeToken.getParameterized(ApiEnvelopeWithError.class, type).getType();
                Converter<ResponseBody, ApiEnvelopeWithError<Object>> delegate =
                        retrofit.nextResponseBodyConverter(this, wrapperType, annotations);
                return new EnvelopeConverter<>(delegate);
            }
        }
        // With no wrapper annotation the type is passed straight to the next converter.
        return retrofit.nextResponseBodyConverter(this, type, annotations);
    }
}
