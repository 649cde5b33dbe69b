/*
 * Provides the post-processor that passes beans to every DWAbstractModuleBeanMetricsProcessor in
 * the context, when Prometheus is on the classpath. DWMetricsAutoConfiguration's constructor
 * registers this class as a module configuration.
 */
package com.drarenor.app.autoconfigure.metrics;

import io.micrometer.prometheusmetrics.PrometheusMeterRegistry;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.autoconfigure.metrics.MetricsAutoConfiguration;
import org.springframework.boot.actuate.autoconfigure.metrics.export.prometheus.PrometheusMetricsExportAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({PrometheusMeterRegistry.class})
@AutoConfigureAfter({MetricsAutoConfiguration.class, PrometheusMetricsExportAutoConfiguration.class})
public class DWModuleLayerMetricsConfiguration {

    // getIfAvailable may return null when no processor beans exist; the post-processor's
    // constructor turns that into an empty list.
    @Bean
    DWModuleMetricsContainerBeanPostProcessor dwModuleMetricsContainerBeanPostProcessor(ObjectProvider<List<DWAbstractModuleBeanMetricsProcessor>> metricsProcessorObjectProvider){
        return new DWModuleMetricsContainerBeanPostProcessor(metricsProcessorObjectProvider.getIfAvailable());
    }
}
