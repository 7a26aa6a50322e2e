package com.renrono.mihua.apache.pool;

/**
 * Connection counts of a pool, in total or for one route (see ConnPoolControl).
 */
public class PoolStats {

}
