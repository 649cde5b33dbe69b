/*
 * Registers three thread-related beans: an endpoint, an MBean, and a DWThreadInfo fed by the
 * context's MeterRegistry. They are created only when the Prometheus registry class is on the
 * classpath and the property dwThreadInfoEnabled equals "true".
 */
package com.drarenor.app.autoconfigure.thread;

import com.drarenor.app.thread.DWThreadEndpoint;
import com.drarenor.app.thread.DWThreadInfo;
import com.drarenor.app.thread.DWThreadMBean;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(PrometheusMeterRegistry.class)
@ConditionalOnProperty(name = "dwThreadInfoEnabled", havingValue = "true", matchIfMissing = false)
public class DWThreadInfoAutoConfiguration {

    @Bean
    DWThreadEndpoint dwThreadEndpoint(){
        return new DWThreadEndpoint();
    }

    @Bean
    DWThreadMBean dwThreadMBean(){
        return new DWThreadMBean();
    }

    @Bean
    DWThreadInfo dwThreadInfo(MeterRegistry meterRegistry){
        return new DWThreadInfo(meterRegistry);
    }

}
