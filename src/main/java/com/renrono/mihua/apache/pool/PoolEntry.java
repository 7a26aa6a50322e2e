package com.renrono.mihua.apache.pool;

/**
 * A pooled connection of type C for a route of type T (see PoolEntryCallback).
 */
public abstract class PoolEntry<T, C> {

}
