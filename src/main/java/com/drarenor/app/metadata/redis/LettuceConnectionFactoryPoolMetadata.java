/*
 * Reports pool figures for a Lettuce connection factory by reading private fields: a provider
 * field on the factory holds a wrapper whose delegate field is the real provider, and that
 * provider may keep a pools map. getPool takes the first pool from the standard provider, falling
 * back to the reactive one. Each figure is read from that pool, or is 0 when none is found.
 */
package com.drarenor.app.metadata.redis;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionProvider;

public class LettuceConnectionFactoryPoolMetadata extends AbstractRedisPoolMetadata<LettuceConnectionFactory>{

    /**
     * Private field names on the factory, and getPool tries the standard provider before the
     * reactive one.
     */
    private final static String PROVIDER = "connectionProvider";
    private final static String REACTIVE_PROVIDER = "reactiveConnectionProvider";

    public LettuceConnectionFactoryPoolMetadata(LettuceConnectionFactory redisConnectionFactory) {
        super(redisConnectionFactory);
    }

    @Override
    public Integer getcurrent() {
        GenericObjectPool genericObjectPool = getPool();
        if(Objects.nonNull(genericObjectPool)){
            return genericObjectPool.listAllObjects().size();
        }
        return 0;
    }

    @Override
    public Integer getMax() {
        GenericObjectPool genericObjectPool = getPool();
        if(Objects.nonNull(genericObjectPool)){
          return genericObjectPool.getMaxTotal();
        }
        return 0;
    }

    @Override
    public Integer getMin() {
        GenericObjectPool genericObjectPool = getPool();
        if(Objects.nonNull(genericObjectPool)){
            return genericObjectPool.getMinIdle();
        }
        return 0;
    }

    LettuceConnectionProvider getProviderByName(String providerName){
        LettuceConnectionFactory redisConnectionFactory = getRedisConnectionFactory();
        Object connectionProvider = new DirectFieldAccessor(redisConnectionFactory).getPropertyValue(providerName);
        // Two reflective hops, first the named field on the factory and then its delegate field. A
        // missing field makes getPropertyValue throw rather than return null, and a delegate of
        // another type fails the cast.
        return (LettuceConnectionProvider)new DirectFieldAccessor(connectionProvider).getPropertyValue("delegate");
    }

    GenericObjectPool getPool(){
        //just get the first pool,but if we want get the most important pool ,we shall get the shareNativeConnection pool
        LettuceConnectionProvider lettuceConnectionProvider = getProviderByName(PROVIDER);
        Object pools = getPoolFromConnectionProvider(lettuceConnectionProvider);
        // Proceeds only when pools is a non-empty Map.
        if(Objects.nonNull(pools) && pools instanceof Map && ((Map)pools).size() > 0){
            //just get one connection factory must under only one redis
            Object poolSupport = ((Map)pools).values().toArray()[0];
            if(poolSupport instanceof GenericObjectPool){
                return (GenericObjectPool)poolSupport;
            }
        }

        // Reached when the standard provider gave no usable pool, and the reactive provider is
        // searched the same way.
        lettuceConnectionProvider = getProviderByName(REACTIVE_PROVIDER);
        pools = getPoolFromConnectionProvider(lettuceConnectionProvider);
        if(Objects.nonNull(pools) && pools instanceof Map && ((Map)pools).size() > 0){
            //just get one connection factory must under only one redis
            Object poolSupport = ((Map)pools).values().toArray()[0];
            if(poolSupport instanceof GenericObjectPool){
                return (GenericObjectPool)poolSupport;
            }
        }
        // Null means neither provider exposed a pool, and getcurrent, getMax and getMin then all
        // report 0.
        return null;
    }

    Object getPoolFromConnectionProvider(LettuceConnectionProvider lettuceConnectionProvider){
        Object pools =null;
        if(Objects.nonNull(lettuceConnectionProvider)){
            DirectFieldAccessor providerAccessor = new DirectFieldAccessor(lettuceConnectionProvider);
            // Checking readability first means a provider without a pools field yields null
            // instead of an exception, which sends getPool on to its fallback.
            if(providerAccessor.isReadableProperty("pools")){
                pools = providerAccessor.getPropertyValue("pools");
            }
        }
      return pools;
    }
}
