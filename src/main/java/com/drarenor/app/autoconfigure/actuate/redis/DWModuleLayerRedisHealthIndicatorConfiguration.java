/*
 * Defines the Redis processor. It is active when RedisConnectionFactory is on the classpath and
 * the redis health indicator is enabled, unless a bean named dwModuleRedisBeanIndicatorProcessor
 * already exists.
 */
package com.drarenor.app.autoconfigure.actuate.redis;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;

import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.data.redis.RedisHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

@Configuration
@ConditionalOnClass({RedisConnectionFactory.class})
@ConditionalOnEnabledHealthIndicator("redis")
public class DWModuleLayerRedisHealthIndicatorConfiguration {

    @Bean
    @ConditionalOnMissingBean(name = "dwModuleRedisBeanIndicatorProcessor")
    public DWAbstractModuleBeanHealthIndicatorProcessor<RedisHealthIndicator, RedisConnectionFactory> dwModuleRedisBeanIndicatorProcessor() {
        // The type arguments are RedisHealthIndicator and RedisConnectionFactory, and no indicator
        // factory is passed to the superclass. getIndicatorName returns redis, which matches the
        // enabling condition's key.
        return new DWAbstractModuleBeanHealthIndicatorProcessor<RedisHealthIndicator, RedisConnectionFactory>() {
            @Override
            protected String getIndicatorName() {
                return "redis";
            }
        };
    }
}
