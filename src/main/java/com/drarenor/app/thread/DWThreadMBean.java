/*
 * Holds the JVM's ThreadMXBean and the com.sun.management OperatingSystemMXBean, fetched once when
 * an instance is created, with setters so either can be replaced.
 */
package com.drarenor.app.thread;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class DWThreadMBean {

	//获取java线程统计数据
	ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

	//运行时信息；  OperatingSystemMXBean ==> CPU核数、系统版本  ; com.sun.management提供
	OperatingSystemMXBean platformMXBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);

	public ThreadMXBean getThreadMXBean() {
		return threadMXBean;
	}

	public void setThreadMXBean(ThreadMXBean threadMXBean) {
		this.threadMXBean = threadMXBean;
	}

	/**
	 * The com.sun.management subtype is needed for getProcessCpuTime, which DWThreadInfo reads for
	 * its process gauge.
	 */
	public OperatingSystemMXBean getPlatformMXBean() {
		return platformMXBean;
	}

	public void setPlatformMXBean(OperatingSystemMXBean platformMXBean) {
		this.platformMXBean = platformMXBean;
	}
}
