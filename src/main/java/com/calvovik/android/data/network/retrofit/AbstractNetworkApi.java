/*
 * Builds and caches two Retrofit clients that share one base OkHttpClient. One client targets
 * NetworkUtil.getApiUrl() with certificate pins, a client header and Basic auth. The other targets
 * a settable core host with a Bearer token. init() must run before either getter, because both
 * getters derive their clients from mOkHttpClient and mCallAdapterFactory. The reset methods only
 * null the caches, so the next getter call rebuilds the client from the current host, token and
 * base client. The base client refuses each request when the network is down and passes the rest
 * through NetworkRequestLogger.
 */
package com.calvovik.android.data.network.retrofit;

import android.text.TextUtils;

import com.calvovik.android.data.network.NetworkRequestLogger;
import com.calvovik.android.data.network.NetworkUtil;

import java.io.IOException;

import okhttp3.CertificatePinner;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class AbstractNetworkApi {
    private Retrofit mSalesforceRetrofitClient;
    private OkHttpClient mOkHttpClient;
    private Retrofit mSalesforceCoreRetrofitClient;
    private CallAdapter.Factory mCallAdapterFactory;
    /**
     * Set by NetworkApi.setSalesforceCoreHostUrl. It is read only when the core client is built,
     * so a new value needs resetSalesforceCoreRetrofitClient() before it takes effect.
     */
    String mSalesforceCoreHostUrl;
    /**
     * Read by the core interceptor each time a request is sent, not when the client is built.
     */
    String mSalesforceCoreAccessToken;

    /**
     * Built lazily on the first call and reused until init() or reset() clears the cache; init()
     * must have run first, or mOkHttpClient is null here.
     */
    Retrofit getSalesforceRetrofitClient() {
        if (mSalesforceRetrofitClient == null) {
            // newBuilder() keeps the base client's offline check and logger interceptors, and the
            // interceptors added below run after them.
            final OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
            // Configure certificate pinning
            builder.certificatePinner(new CertificatePinner.Builder()
                    .add("*.salesforceiq.com", "sha256/Eo0uJADkwiSVNpl8kG3s7WjFZ1EI7gygU+2Nfm4m/YQ=")
                    .add("*.salesforceiq.com", "sha256/RQeZkB42znUfsDIIFWIRiYEcKl7nHwNFwWCrnMMJbVc=")
                    .build());

            // Adds "RIQ-Client: android" to every request. It adds Basic Authorization with user
            // "apitoken" only when NetworkUtil returns a non-empty token, so an empty or null
            // token sends the request unauthenticated.
            builder.addInterceptor(new Interceptor() {
                @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                    Request.Builder builder = chain.request().newBuilder();
                    String authToken = NetworkUtil.authTokenRequested();
                    builder.addHeader("RIQ-Client", "android");
                    if (!TextUtils.isEmpty(authToken)) {
                        builder.addHeader("Authorization", Credentials.basic("apitoken", authToken));
                    }
                    return chain.proceed(builder.build());
                }
            });

            // IQConverterFactory is registered before Gson, so methods annotated GraphQL or
            // ApiEnvelope get the unwrapping converters while other types fall through to Gson.
            // The "/" is appended because Retrofit requires a base URL ending in a slash.
            mSalesforceRetrofitClient = new Retrofit.Builder()
                    .baseUrl(NetworkUtil.getApiUrl() + "/")
                    .addCallAdapterFactory(mCallAdapterFactory)
                    .addConverterFactory(new IQConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create(NetworkUtil.sGson))
                    .client(builder.build())
                    .build();
        }
        return mSalesforceRetrofitClient;
    }

    /**
     * Built without certificate pins and without IQConverterFactory, so bodies are decoded by Gson
     * only. mSalesforceCoreHostUrl must be set first, because Retrofit's baseUrl rejects a null
     * value.
     */
    Retrofit getSalesforceCoreRetrofitClient() {
        if (mSalesforceCoreRetrofitClient == null) {
            final OkHttpClient.Builder builder = mOkHttpClient.newBuilder()
                    .addInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Interceptor.Chain chain) throws IOException {
                            Request request = chain.request();
                            // With no token the request goes out unchanged, without an
                            // Authorization header.
                            if (!TextUtils.isEmpty(mSalesforceCoreAccessToken)) {
                                request = request.newBuilder()
                                        .addHeader("Authorization", "Bearer " + mSalesforceCoreAccessToken)
                                        .build();
                            }
                            return chain.proceed(request);
                        }
                    });

            mSalesforceCoreRetrofitClient = new Retrofit.Builder()
                    .baseUrl(mSalesforceCoreHostUrl)
                    .addCallAdapterFactory(mCallAdapterFactory)
                    .addConverterFactory(GsonConverterFactory.create(NetworkUtil.sGson))
                    .client(builder.build())
                    .build();
        }
        return mSalesforceCoreRetrofitClient;
    }

    /**
     * Replaces the base client and the call adapter factory, and drops both cached Retrofit
     * clients so they are rebuilt on top of the new base.
     */
    public void init() {
        mCallAdapterFactory = getNewCallAdapterFactory();
        mOkHttpClient = getNewOkHttpClient();
        mSalesforceRetrofitClient = null;
        mSalesforceCoreRetrofitClient = null;
    }

    /**
     * Keeps the base OkHttpClient and call adapter factory; only the two Retrofit clients are
     * rebuilt on next use.
     */
    public void reset() {
        mSalesforceRetrofitClient = null;
        resetSalesforceCoreRetrofitClient();
    }

    /**
     * Needed after the core host URL or token changes, since the cached client holds the old base
     * URL.
     */
    public void resetSalesforceCoreRetrofitClient() {
        mSalesforceCoreRetrofitClient = null;
    }

    /**
     * Base client for both Retrofit clients. The offline check is added first, so a request made
     * without network fails before it reaches the logger.
     */
    private OkHttpClient getNewOkHttpClient() {
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override public Response intercept(Interceptor.Chain chain) throws IOException {
                        // Checked for each request at send time. The resulting OfflineException is
                        // an IOException, and IQCallAdapter maps it to noNetworkError or
                        // ERROR_NO_NETWORK_CODE.
                        if (NetworkUtil.isNetworkAvailable()) {
                            return chain.proceed(chain.request());
                        } else {
                            throw new OfflineException("no internet");
                        }
                    }
                });

        builder.addInterceptor(new NetworkRequestLogger());
        return builder.build();
    }

    private CallAdapter.Factory getNewCallAdapterFactory() {
        return new ErrorHandlingCallAdapterFactory();
    }

}
