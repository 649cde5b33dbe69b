/*
 * Exposes an actuator read operation that writes a heap dump of the running JVM through the
 * HotSpot diagnostic MXBean. The dump goes into the directory given by the dwdumpOutDir property.
 * A static lock shared by all instances lets only one dump run at a time, and a concurrent caller
 * gets "dumping" at once instead of waiting.
 */
package com.drarenor.app.dump;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.actuate.endpoint.annotation.Endpoint;
import org.springframework.boot.actuate.endpoint.annotation.ReadOperation;
import org.springframework.core.env.Environment;

@Endpoint(id = "dw-dumpendpoint")
public class DWDumpEndpoint {

    private static Log log = LogFactory.getLog(DWDumpEndpoint.class);

    private  static Lock lock = new ReentrantLock();

    private HotSpotDiagnosticMXBean platformMXBean;

    private String outDir;

    public DWDumpEndpoint(Environment environment) {
        this.outDir = environment.getProperty("dwdumpOutDir");
        this.platformMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    }

    @ReadOperation
    public String dump() {
        // Records whether this call took the lock, so finally unlocks only when it holds it;
        // unlocking a ReentrantLock it doesn't hold throws IllegalMonitorStateException.
        boolean lockFlag = false;
        try {
            if(lock.tryLock()) {
                lockFlag = true;
                // The file name is the current epoch milliseconds plus ".hprof", and the true
                // argument dumps only live objects.
                platformMXBean.dumpHeap(outDir + File.separator + System.currentTimeMillis() + ".hprof", true);
                return "success";
            } else {
                return "dumping";
            }
        } catch (IOException e) {
            log.error("dump heap error ", e);
        } finally {
            if(lockFlag) {
                lock.unlock();
            }
        }
        // Reached only when dumpHeap threw an IOException.
        return "fail";
    }
}
