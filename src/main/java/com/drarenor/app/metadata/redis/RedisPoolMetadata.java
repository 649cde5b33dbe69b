/*
 * Pool figures a Redis client reports: the current connection count plus its max and min limits.
 */
package com.drarenor.app.metadata.redis;

public interface RedisPoolMetadata {

    Integer getcurrent();

    Integer getMax();

    Integer getMin();
}
