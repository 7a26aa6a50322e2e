package com.renrono.mihua.apache.pool;

import org.apache.http.pool.PoolEntry;

/**
 * Pool entry callback. {@link #process} method gets invoked when
 * connection pool encounters an already allocated {@link PoolEntry}.
 * <p>
 * This class may be used in order to perform full, non-breaking iteration
 * over the entries allocated by the pool.
 */
public interface PoolEntryCallback<T, C> {

    void process(PoolEntry<T, C> entry);

}
