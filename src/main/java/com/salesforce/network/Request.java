package com.salesforce.network;

import java.util.Map;

public interface Request {
    String getRequestPath();
    boolean shouldCacheResponse();
    boolean forceRefresh();
    Map<String,String> getRequestHeaders(CacheProvider provider);
    /**
     * If a cached response is found, should a network request still be made after returning
     * the cached response?
     */
    boolean shouldFetchFromNetwork(CacheProvider provider);

    /**
     * Should a "stale" cached value be returned before making a network request?
     */
    boolean shouldReturnCacheValueImmediately();

    /**
     * Used both as the cache file name and as the shared-preferences key for the timestamp, so it
     * must be a valid file name and unique per request.
     */
    String getFileCacheKeyForRequest();
}
