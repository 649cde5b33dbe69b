/*
 * Reports pool figures for a Jedis connection factory. Max and min come from the factory's pool
 * configuration, while the live count comes from its internal pool read by reflection.
 */
package com.drarenor.app.metadata.redis;

import java.util.Objects;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;

public class JedisConnectionFactoryPoolMetadata extends AbstractRedisPoolMetadata<JedisConnectionFactory>{

    public JedisConnectionFactoryPoolMetadata(JedisConnectionFactory redisConnectionFactory) {
        super(redisConnectionFactory);
    }

    @Override
    public Integer getcurrent() {
        GenericObjectPool internalPool = getInternalPool();
        if(Objects.nonNull(internalPool)){
            return internalPool.listAllObjects().size();
        }
        // A null pool field yields a count of 0.
        return 0;
    }

    @Override
    public Integer getMax() {
        return getRedisConnectionFactory().getPoolConfig().getMaxTotal();
    }

    @Override
    public Integer getMin() {
        return getRedisConnectionFactory().getPoolConfig().getMinIdle();
    }

    public GenericObjectPool getInternalPool(){
        JedisConnectionFactory jedisConnectionFactory = getRedisConnectionFactory();
        // Reads the factory's private pool field; a missing field makes getPropertyValue throw,
        // and a value of another type fails the cast.
        return (GenericObjectPool)new DirectFieldAccessor(jedisConnectionFactory).getPropertyValue("pool");
    }
}
