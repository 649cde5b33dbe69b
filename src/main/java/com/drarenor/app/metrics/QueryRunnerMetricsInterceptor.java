/*
 * Times each intercepted QueryRunner call and records the duration in a Micrometer timer named
 * "dwjdbc.execute", tagged "name" with the bean name of the DataSource the runner uses. The
 * constructor fills a static map. Each key is the object getRealBean returns for a DataSource, and
 * each value is that DataSource's bean name. invoke and registerMeter unwrap DataSources through
 * the same getRealBean step, so their lookups hit those keys. getBeanMapTagMap hands the same map
 * to the superclass.
 */
package com.drarenor.app.metrics;

import com.drarenor.app.autoconfigure.metrics.DWAbstractModuleBeanMetricsProcessor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

public class QueryRunnerMetricsInterceptor
		extends DWAbstractModuleBeanMetricsProcessor<DataSource>
		implements MethodInterceptor {

	@Autowired
	@Lazy
	MeterRegistry registry;
	/**
	 * Static, so every instance shares it and each constructor call adds to it; as a HashMap it
	 * matches keys by equals and hashCode of the unwrapped DataSource.
	 */
	private static Map<Object, String> beanMapTag = new HashMap<>();
	private final String METRICS_NAME = "dwjdbc.execute";

	public QueryRunnerMetricsInterceptor(Map<String, DataSource> dataSourceMap) {
		if (!CollectionUtils.isEmpty(dataSourceMap)) {
			dataSourceMap.forEach((beanName, bean) -> {
				DataSource realBean = (DataSource) getRealBean(bean);
				// When two bean names unwrap to the same DataSource, only the first one visited
				// keeps the tag.
				if (!beanMapTag.containsKey(realBean)) {
					beanMapTag.put(realBean, beanName);
				}
			});
		}
	}

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		// The timer is recorded in finally, so a query that throws is still timed before the
		// exception propagates.
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		Object result = null;
		try {
			result = methodInvocation.proceed();
		} catch (Throwable e) {
			throw e;
		} finally {
			stopWatch.stop();
			// read the invocation's target object from its internal field
			Object target = new DirectFieldAccessor(methodInvocation)
					.getPropertyValue("target");
			if (target instanceof QueryRunner) {
				DataSource internalDataSource = getInternalDataSource(
						(QueryRunner) target);
				// Null when the QueryRunner's DataSource was not in the constructor map; then no
				// timer is recorded.
				String tagValue = beanMapTag.get(internalDataSource);
				// Blank or missing names are skipped as well as null ones.
				if (StringUtils.isNotBlank(tagValue)) {
					// register returns the existing timer when the name and tags already match, so
					// repeated calls add to one timer; getTotalTimeMillis drops the
					// sub-millisecond part, so a 0.4 ms query is recorded as 0 ms.
					Timer.builder(METRICS_NAME).tag("name", tagValue)
							.register(registry).record(stopWatch.getTotalTimeMillis(),
									TimeUnit.MILLISECONDS);
				}
			}

		}
		return result;
	}

	DataSource getInternalDataSource(QueryRunner queryRunner) {
		// Unwraps exactly as the constructor did, so the result can match a key in beanMapTag.
		return (DataSource) getRealBean(queryRunner.getDataSource());
	}

	@Override
	public void registerMeter(String moduleName, String beanName,
			DataSource bean) {
		// The tag comes from the constructor's map rather than the beanName argument; registering
		// without recording makes the timer visible with zero counts before any query runs.
		String tagValue = beanMapTag.get(getRealBean(bean));
		Timer.builder(METRICS_NAME).tag("name", tagValue).register(registry);
	}

	@Override
	public Map<Object, String> getBeanMapTagMap() {
		return beanMapTag;
	}
}
