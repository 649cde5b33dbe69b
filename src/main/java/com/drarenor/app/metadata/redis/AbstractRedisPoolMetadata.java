/*
 * Base for the Redis pool metadata classes: holds one client type's connection factory, fixed at
 * construction, which subclasses read through the final getter.
 */
package com.drarenor.app.metadata.redis;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public abstract class AbstractRedisPoolMetadata<T extends RedisConnectionFactory> implements RedisPoolMetadata {


    private final T redisConnectionFactory;

    public AbstractRedisPoolMetadata(T redisConnectionFactory) {
        this.redisConnectionFactory = redisConnectionFactory;
    }

    protected final T getRedisConnectionFactory() {
        return redisConnectionFactory;
    }

}
