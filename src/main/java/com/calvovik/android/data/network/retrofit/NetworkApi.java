/*
 * Process-wide holder of the two Retrofit clients. getInstance creates it once under a lock and
 * runs init(). Callers get service proxies from either client, and setSalesforceCoreHostUrl must
 * run before the core client is first used.
 */
package com.calvovik.android.data.network.retrofit;

import android.text.TextUtils;

public class NetworkApi extends AbstractNetworkApi{

    private static NetworkApi sNetworkApi;

    private NetworkApi() {
        super();
        init();
    }

    /**
     * The null check is repeated inside the lock so two threads racing past the first check still
     * create only one instance.
     */
    public static NetworkApi getInstance() {
        if (sNetworkApi == null) {
            synchronized (NetworkApi.class) {
                if (sNetworkApi == null) {
                    sNetworkApi = new NetworkApi();
                }
            }
        }

        return sNetworkApi;
    }

    /**
     * Each call creates a new service proxy, but all proxies share the cached Retrofit client.
     */
    public <S> S getSalesforceApiService(Class<S> serviceClient) {
        return getSalesforceRetrofitClient().create(serviceClient);
    }

    public <S> S getSalesforceCoreApiService(Class<S> serviceClient) {
        return getSalesforceCoreRetrofitClient().create(serviceClient);
    }

    // ================================ Setup Salesforce Host URL ================================
    public void setSalesforceCoreHostUrl(String hostUrl, String token) {
        // TextUtils.equals treats null as equal only to null, so the first call always counts as a
        // change. Repeating the same URL and token keeps the cached core client.
        if (!TextUtils.equals(mSalesforceCoreHostUrl, NetworkApi.getBaseUrl(hostUrl)) ||
                !TextUtils.equals(mSalesforceCoreAccessToken, token)) {
            // There is no core host URL set or
            // there is new hostUrl replacing the previously set one or
            // there is new token replacing the previously one
            mSalesforceCoreHostUrl = NetworkApi.getBaseUrl(hostUrl);
            mSalesforceCoreAccessToken = token;
            resetSalesforceCoreRetrofitClient();
        }
    }

    private static String getBaseUrl(String hostUrl) {
        // hostUrl must be non-null; a URL ending in "v{version}/" becomes "v35.0/".
        hostUrl = hostUrl.replace("{version}", "35.0");
        return hostUrl;
    }
}
