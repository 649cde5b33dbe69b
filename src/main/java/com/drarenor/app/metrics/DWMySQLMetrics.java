/*
 * Exposes JDBC connection pool state as gauges. The constructor wraps all given metadata providers
 * in one composite and asks it for metadata per DataSource bean. Each DataSource it answers for
 * gets active, max, min and pooling gauges tagged with its bean name, and each gauge calls its
 * metadata getter on every sample.
 */
package com.drarenor.app.metrics;

import com.drarenor.app.metadata.datasource.DWAbstractDataSourcePoolMetadata;
import com.drarenor.app.metadata.datasource.DWCompositeRedisPoolMetadataProvider;
import com.drarenor.app.metadata.datasource.DWDataSourcePoolMetadataProvider;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import javax.sql.DataSource;

import org.springframework.util.CollectionUtils;

/**
 * 为每个能取得连接池信息的DataSource注册连接池的gauge，tag name为DataSource的bean名称
 */
public class DWMySQLMetrics {

	private static final String METRICS_NAME = "dwjdbc.connections.";

	public DWMySQLMetrics(Map<String, DataSource> dataSourceMap,
			Collection<DWDataSourcePoolMetadataProvider> metadataProviders, MeterRegistry registry) {
		// A null or empty map registers nothing, and the composite provider is never built.
		if (CollectionUtils.isEmpty(dataSourceMap)) {
			return;
		}
		DWCompositeRedisPoolMetadataProvider provider = new DWCompositeRedisPoolMetadataProvider(metadataProviders);
		dataSourceMap.forEach((beanName, dataSource) -> {
			DWAbstractDataSourcePoolMetadata metadata = provider.getDataSourcePoolMetadata(dataSource);
			// Null means no provider recognises this pool type, so that DataSource gets no gauges.
			if (metadata != null) {
				register(registry, "active", beanName, metadata, DWAbstractDataSourcePoolMetadata::getActive);
				register(registry, "max", beanName, metadata, DWAbstractDataSourcePoolMetadata::getMax);
				register(registry, "min", beanName, metadata, DWAbstractDataSourcePoolMetadata::getMin);
				register(registry, "pooling", beanName, metadata, DWAbstractDataSourcePoolMetadata::getPooling);
			}
		});
	}

	private void register(MeterRegistry registry, String name, String beanName,
			DWAbstractDataSourcePoolMetadata metadata, ToDoubleFunction<DWAbstractDataSourcePoolMetadata> value) {
		// Micrometer holds a gauge's object weakly by default, and only this gauge references the
		// metadata, so without the strong reference it could be collected and the gauge would read
		// NaN. The meter name is the prefix plus the suffix, e.g. "dwjdbc.connections.active".
		Gauge.builder(METRICS_NAME + name, metadata, value).tag("name", beanName).strongReference(true)
				.register(registry);
	}
}
