/*
 * Times MongoDB commands as the driver reports them. The success and failure callbacks each pass
 * the event, a status word and the elapsed nanoseconds to record, which adds one sample to a
 * dwmongo.execute timer tagged with database, command and status.
 */
package com.drarenor.app.metrics;

import com.mongodb.event.CommandEvent;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandSucceededEvent;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import java.util.concurrent.TimeUnit;

/**
 * 记录每个Mongo命令的执行时间，tag为数据库名、命令名与执行结果
 */
public class DWMongoListenerMetrics implements CommandListener {

	private final String METRICS_NAME = "dwmongo.execute";

	private MeterRegistry registry;

	public DWMongoListenerMetrics(MeterRegistry registry) {
		this.registry = registry;
	}

	@Override
	public void commandSucceeded(CommandSucceededEvent event) {
		record(event, "success", event.getElapsedTime(TimeUnit.NANOSECONDS));
	}

	@Override
	public void commandFailed(CommandFailedEvent event) {
		record(event, "failed", event.getElapsedTime(TimeUnit.NANOSECONDS));
	}

	/**
	 * Micrometer returns the timer already registered under the same name and tags, so repeated
	 * commands accumulate in one timer per database, command and status.
	 */
	private void record(CommandEvent event, String status, long elapsedNanos) {
		Timer.builder(METRICS_NAME).tag("name", event.getDatabaseName())
				.tag("command", event.getCommandName()).tag("status", status)
				.register(registry).record(elapsedNanos, TimeUnit.NANOSECONDS);
	}
}
