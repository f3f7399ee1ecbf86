/*
 * Base for cache connections that wrap one client of type T, built once in the constructor from a
 * cache endpoint whose bucket is kept alongside it.
 */
package com.obdavex.client.upload;

import com.obdavex.client.model.cache.CacheEndpoint;

import java.io.IOException;

public abstract class BaseCacheConnection<T> implements CacheConnection {

    protected final T client;

    protected final CacheEndpoint cacheEndpoint;
    protected final String bucket;


    /**
     * createClient runs inside this constructor, before subclass fields are initialized, so
     * implementations should rely only on the endpoint argument; any exception it throws is
     * rethrown wrapped in a RuntimeException.
     */
    protected BaseCacheConnection(CacheEndpoint cacheEndpoint) {
        this.cacheEndpoint = cacheEndpoint;
        this.bucket = cacheEndpoint.getBucket();
        try {
            client = this.createClient(cacheEndpoint);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected abstract T createClient(CacheEndpoint cacheEndpoint) throws Exception;

    @Override
    public void close() throws IOException {

    }

    public T getClient() {
        return client;
    }
}
