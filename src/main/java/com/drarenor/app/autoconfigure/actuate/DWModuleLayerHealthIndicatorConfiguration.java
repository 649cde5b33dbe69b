/*
 * Active only when HealthContributorRegistry is on the classpath and a bean of that type exists.
 * It imports the per-store configurations chosen by the import selector. It then builds the
 * container post-processor from the registry and the DWAbstractModuleBeanHealthIndicatorProcessor
 * beans those configurations define.
 */
package com.drarenor.app.autoconfigure.actuate;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;
import com.drarenor.app.actuate.DWModuleHealthIndicatorContainerBeanPostProcessor;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ConditionalOnClass({HealthContributorRegistry.class})
@ConditionalOnBean(HealthContributorRegistry.class)
@Import({DWModuleHealthIndicatorConfigurationImportSelector.class})
public class DWModuleLayerHealthIndicatorConfiguration {

    @Bean(
            name = {"DWModuleHealthIndicatorContainerBeanPostProcessor"}
    )
    @ConditionalOnBean(HealthContributorRegistry.class)
    public DWModuleHealthIndicatorContainerBeanPostProcessor dwModuleHealthIndicatorContainerBeanPostProcessor(
            HealthContributorRegistry registry,
            ObjectProvider<List<DWAbstractModuleBeanHealthIndicatorProcessor>> indicatorProcessProvider) throws Exception {
        // getIfAvailable with Collections::emptyList passes an empty list instead of null when no
        // processor list can be resolved, so the container is still built when no store
        // configuration is active.
        return new DWModuleHealthIndicatorContainerBeanPostProcessor(registry, indicatorProcessProvider.getIfAvailable(Collections::emptyList));
    }
}
