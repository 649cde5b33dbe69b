/*
 * Times each intercepted RedisTemplate call and records the duration in a Micrometer timer named
 * "dwredis.execute", tagged "name" with the bean name of the template's connection factory. Unlike
 * the JDBC variant, the factory-to-name map is filled in initTag after injection, from an optional
 * map of all RedisConnectionFactory beans. Each key is the object getRealBean returns for a
 * factory. invoke unwraps the template's connection factory the same way before looking it up.
 * registerMeter pre-registers the timer, and getBeanMapTagMap hands the shared map to the
 * superclass.
 */
package com.drarenor.app.metrics;

import com.drarenor.app.autoconfigure.metrics.DWAbstractModuleBeanMetricsProcessor;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.DirectFieldAccessor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StopWatch;

public class RedisTemplateMetricsInterceptor
    extends DWAbstractModuleBeanMetricsProcessor<RedisConnectionFactory>
		implements MethodInterceptor {

	private final String METRICS_NAME = "dwredis.execute";
	@Lazy
	@Autowired
	MeterRegistry registry;
	/**
	 * Optional; initTag's isEmpty check covers a null or empty map.
	 */
	@Lazy
	@Autowired(required = false)
	Map<String, RedisConnectionFactory> beanMap;
	/**
	 * Static and shared by every instance; keys are unwrapped connection factories compared by
	 * equals and hashCode.
	 */
	private static Map<Object, String> beanMapTag = new HashMap<>();

	/**
	 * Until this runs, the shared map may hold no entries, and invoke then records nothing.
	 */
	@PostConstruct
	public void initTag() {
		if (!CollectionUtils.isEmpty(beanMap)) {
			beanMap.forEach((beanName, bean) -> {
				Object realBean = getRealBean(bean);
				// The first bean name seen for a given unwrapped factory wins; later aliases are
				// ignored.
				if (!beanMapTag.containsKey(realBean)) {
					beanMapTag.put(realBean, beanName);
				}
			});
		}
	}

	@Override
	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		Object result = null;
		try {
			result = methodInvocation.proceed();
		} catch (Throwable e) {
			throw e;
		} finally {
			// Stopping in finally means failed Redis calls are timed too.
			stopWatch.stop();
			// read the invocation's target object from its internal field
			Object target = new DirectFieldAccessor(methodInvocation)
					.getPropertyValue("target");
			RedisConnectionFactory targetConnectionFactory = ((RedisTemplate) target)
					.getConnectionFactory();
			// Unwrapping here mirrors initTag, so the lookup key matches what was stored.
			RedisConnectionFactory realConnectionFactory = (RedisConnectionFactory) getRealBean(
					targetConnectionFactory);
			String tagValue = beanMapTag.get(realConnectionFactory);
			// A factory that was not in beanMap yields null here, so its calls are not recorded.
			if (StringUtils.isNotBlank(tagValue)) {
				// Repeated register calls with the same name and tag reuse one timer; the duration
				// is in whole milliseconds.
				Timer.builder(METRICS_NAME).tag("name", tagValue)
						.register(registry).record(stopWatch.getTotalTimeMillis(),
								TimeUnit.MILLISECONDS);
			}
		}
		return result;
	}

	@Override
	public void registerMeter(String moduleName, String beanName,
			RedisConnectionFactory bean) {
		// The tag is taken from the map built in initTag, not from beanName.
		String tagValue = beanMapTag.get(getRealBean(bean));
		Timer.builder(METRICS_NAME).tag("name", tagValue).register(registry);
	}

	@Override
	public Map<Object, String> getBeanMapTagMap() {
		return beanMapTag;
	}

}
