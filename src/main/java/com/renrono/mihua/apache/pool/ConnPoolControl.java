package com.renrono.mihua.apache.pool;

import org.apache.http.pool.PoolStats;

/**
 * Management interface for exposing statistics for connection pools and their
 * individual routes.
 */
public interface ConnPoolControl<T> {

    int getMaxTotal();

    void setMaxTotal(int max);

    int getDefaultMaxPerRoute();

    void setDefaultMaxPerRoute(int max);

    int getMaxPerRoute(T route);

    void setMaxPerRoute(T route, int max);

    PoolStats getTotalStats();

    PoolStats getStats(T route);

}
