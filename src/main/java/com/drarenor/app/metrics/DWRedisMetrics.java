/*
 * Applies the JDBC pool-gauge scheme to RedisConnectionFactory beans. A composite of the given
 * Redis metadata providers supplies metadata per factory. Each factory that has metadata gets
 * current, max and min gauges under "dwredis.connections.", tagged with its bean name.
 */
package com.drarenor.app.metrics;

import com.drarenor.app.metadata.redis.CompositeRedisPoolMetadataProvider;
import com.drarenor.app.metadata.redis.RedisPoolMetadata;
import com.drarenor.app.metadata.redis.RedisPoolMetadataProvider;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.List;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.util.CollectionUtils;

/**
 * 为每个能取得连接池信息的RedisConnectionFactory注册连接池的gauge，tag name为factory的bean名称
 */
public class DWRedisMetrics {

	private static final String METRICS_NAME = "dwredis.connections.";

	public DWRedisMetrics(Map<String, RedisConnectionFactory> connectionFactoryMap,
			List<RedisPoolMetadataProvider> metadataProviders, MeterRegistry registry) {
		// A null or empty map means nothing is registered.
		if (CollectionUtils.isEmpty(connectionFactoryMap)) {
			return;
		}
		CompositeRedisPoolMetadataProvider provider = new CompositeRedisPoolMetadataProvider(metadataProviders);
		connectionFactoryMap.forEach((beanName, connectionFactory) -> {
			RedisPoolMetadata metadata = provider.getDataSourcePoolMetadata(connectionFactory);
			// No provider understood this factory, so it gets no gauges.
			if (metadata != null) {
				register(registry, "current", beanName, metadata, RedisPoolMetadata::getcurrent);
				register(registry, "max", beanName, metadata, RedisPoolMetadata::getMax);
				register(registry, "min", beanName, metadata, RedisPoolMetadata::getMin);
			}
		});
	}

	private void register(MeterRegistry registry, String name, String beanName,
			RedisPoolMetadata metadata, ToDoubleFunction<RedisPoolMetadata> value) {
		// The strong reference keeps the metadata alive. Otherwise the registry's weak reference
		// would be its only one, and the gauge could fall to NaN after garbage collection.
		Gauge.builder(METRICS_NAME + name, metadata, value).tag("name", beanName).strongReference(true)
				.register(registry);
	}
}
