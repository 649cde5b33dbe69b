/*
 * Maps a connection factory to pool metadata; the composite provider reads a null result as
 * unsupported and tries the next provider.
 */
package com.drarenor.app.metadata.redis;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public interface RedisPoolMetadataProvider {

    RedisPoolMetadata getDataSourcePoolMetadata(RedisConnectionFactory connectionFactory);
}
