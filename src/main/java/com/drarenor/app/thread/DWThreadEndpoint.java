/*
 * Exposes an Actuator read endpoint that returns the platform ThreadMXBean's ThreadInfo for a
 * thread id, with either the full stack or a stack limited to a given depth.
 */
package com.drarenor.app.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.boot.actuate.endpoint.annotation.Selector;

/**
 * 
 * 查看JVM线程信息
 */
@Endpoint(id = "dw-thredEndpoint")
public class DWThreadEndpoint {

	ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	/**
	 * @param threadId
	 * @return
	 * @description 返回整个堆栈信息
	 */
	@ReadOperation
	public ThreadInfo getAllStack(@Selector Long threadId) {
		// Integer.MAX_VALUE requests every frame; the result is null when no live thread has that
		// id.
		return threadMXBean.getThreadInfo(threadId,
				Integer.MAX_VALUE);
	}

	/**
	 * @param threadId
	 * @param maxStackDepth
	 * @return
	 * @description 指定返回多少行堆栈信息
	 */
	@ReadOperation
	public ThreadInfo get(@Selector Long threadId, @Selector int maxStackDepth) {
		// A depth of 0 returns no frames, and a negative depth makes getThreadInfo throw
		// IllegalArgumentException.
		return threadMXBean.getThreadInfo(threadId, maxStackDepth);
	}
}
