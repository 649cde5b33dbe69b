/*
 * Publishes CPU time as Micrometer gauges named "dwThread.time": one for the whole process, tagged
 * with thread id "-1", and one per live thread, tagged with its id, name and state. Per-thread
 * gauges are managed inside the process gauge's value function. Each time the registry reads that
 * gauge, gauges of ended threads are removed and gauges are added for live threads that lack one.
 * So thread gauges appear only after the first read, and their name and state tags keep the values
 * seen at registration.
 */
package com.drarenor.app.thread;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.Meter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.search.MeterNotFoundException;
import io.micrometer.core.instrument.search.RequiredSearch;

import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.OptionalLong;

public class DWThreadInfo {

	MeterRegistry registry;
	DWThreadMBean dwthreadMBean;
	private static final String THREAD_TIME_METER = "dwThread.time";
	private static final String THREAD_ID = "thread.id";
	private static final String THREAD_NAME = "thread.name";
	private static final String THREAD_STATE = "thread.state";

	public DWThreadInfo(MeterRegistry registry) {
		this.registry = registry;
		dwthreadMBean = new DWThreadMBean();
		// each poll of the JVM gauge also registers gauges for new threads and drops dead ones
		Gauge.builder(THREAD_TIME_METER, dwthreadMBean, threadMBean -> {
					// Snapshot of live thread ids at this read; threads started later are picked
					// up on the next read.
					long[] allThreadIds = dwthreadMBean.getThreadMXBean().getAllThreadIds();
					removeDieThread(allThreadIds);
					for (long threadId : allThreadIds) {
						// Looks up by id tag alone; gauge() throws MeterNotFoundException when
						// absent, which is how a missing gauge is detected.
						RequiredSearch threadSearchResult = registry.get(THREAD_TIME_METER).tag(THREAD_ID, String.valueOf(threadId));
						try {
							threadSearchResult.gauge();
						} catch (MeterNotFoundException e) {
							// Null if the thread died after getAllThreadIds; then it gets no gauge.
							ThreadInfo threadInfo = dwthreadMBean.getThreadMXBean().getThreadInfo(threadId);
							if (threadInfo == null) {
								continue;
							}
							// Reports the thread's CPU time in nanoseconds; ThreadMXBean returns
							// -1 once the thread has ended or if CPU time measurement is disabled.
							Gauge.builder(THREAD_TIME_METER, dwthreadMBean, dwthreadMBean -> dwthreadMBean.getThreadMXBean().getThreadCpuTime(threadId))
									.tag(THREAD_ID, String.valueOf(threadId))
									.tag(THREAD_NAME, threadInfo.getThreadName())
									.tag(THREAD_STATE, threadInfo.getThreadState().name())
									.register(this.registry);
						}
					}
					// The process gauge's own value is process CPU time in nanoseconds, or -1
					// where the platform does not support it.
					return threadMBean.getPlatformMXBean().getProcessCpuTime();
				}
		)
				.tag(THREAD_ID, "-1")
				.tag(THREAD_NAME, "jvm_thread")
				.tag(THREAD_STATE, Thread.State.RUNNABLE.name())
				.register(this.registry);
	}

	/**
	 * @param allThreadIds
	 * @description 删除废弃的Metric的指标
	 */
	private void removeDieThread(long[] allThreadIds) {
		this.registry.forEachMeter(meter -> {
			Meter.Id meterId = meter.getId();
			if (meterId.getName().equals(THREAD_TIME_METER)) {
				String registedThreadId = meterId.getTag(THREAD_ID);
				// The process gauge is never removed.
				if (!"-1".equals(registedThreadId)) {
					// Compares ids as strings, e.g. tag "42" matches live id 42.
					OptionalLong anyMatch = Arrays.stream(allThreadIds)
							.filter(currentId -> registedThreadId.equals(String.valueOf(currentId)))
							.findAny();
					if (!anyMatch.isPresent()) {
						this.registry.remove(meter);
					}
				}
			}
		});
	}
}
