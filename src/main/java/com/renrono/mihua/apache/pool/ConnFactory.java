package com.renrono.mihua.apache.pool;

import java.io.IOException;

/**
 * A factory to create new connections for the pool.
 */
public interface ConnFactory<T, C> {

    C create(T route) throws IOException;

}
