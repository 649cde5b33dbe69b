/*
 * Counts EAI callback timeouts within a sliding window. Each recorded callback id sits in a
 * Caffeine cache that drops it mils milliseconds after its last write, and the gauge reports how
 * many ids remain.
 */
package com.drarenor.app.metrics;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import java.util.concurrent.TimeUnit;

/**
 * 记录超时的EAI回调，gauge为最近mils毫秒内超时的回调数，大于0即告警
 */
public class EaiCallBackTimeOutMetrics {

	private static final String METRICS_NAME = "dweai.callback.timeout";

	private Cache<String, Long> timeOutCache;

	public EaiCallBackTimeOutMetrics(MeterRegistry registry, int initial, int max, long mils) {
		this.timeOutCache = Caffeine.newBuilder().initialCapacity(initial).maximumSize(max)
				.expireAfterWrite(mils, TimeUnit.MILLISECONDS).build();
		Gauge.builder(METRICS_NAME, timeOutCache, cache -> {
			// Caffeine removes expired entries lazily, so cleanUp runs first; otherwise
			// estimatedSize could still count callbacks that are past their window.
			cache.cleanUp();
			return cache.estimatedSize();
		}).register(registry);
	}

	public void recordTimeOut(String callbackId) {
		// Recording an id that is already present overwrites it and restarts its window, so that
		// id still counts once.
		timeOutCache.put(callbackId, System.currentTimeMillis());
	}
}
