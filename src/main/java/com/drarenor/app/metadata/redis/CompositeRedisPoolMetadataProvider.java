/*
 * Chains Redis metadata providers, asking each in list order and returning the first non-null
 * result, or null when none handles the connection factory.
 */
package com.drarenor.app.metadata.redis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.data.redis.connection.RedisConnectionFactory;

public class CompositeRedisPoolMetadataProvider implements RedisPoolMetadataProvider {

    private List<RedisPoolMetadataProvider> providerList;

    public CompositeRedisPoolMetadataProvider(List<? extends RedisPoolMetadataProvider> providers) {
        // The list is copied, so later changes to the caller's list don't alter the chain; null
        // input gives an empty chain that always returns null.
        this.providerList = Objects.nonNull(providers) ? new ArrayList<>(providers) : Collections.emptyList();
    }

    @Override
    public RedisPoolMetadata getDataSourcePoolMetadata(RedisConnectionFactory connectionFactory) {
        for (RedisPoolMetadataProvider provider:this.providerList) {
            RedisPoolMetadata redisPoolMetadata = provider.getDataSourcePoolMetadata(connectionFactory);
            if(Objects.nonNull(redisPoolMetadata)){
                return redisPoolMetadata;
            }
        }
        return null;
    }
}
