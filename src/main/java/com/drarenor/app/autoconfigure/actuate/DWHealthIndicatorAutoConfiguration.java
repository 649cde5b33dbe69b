/*
 * Registers DWModuleLayerHealthIndicatorConfiguration as a module configuration class through
 * DWModuleSpringUtils each time Spring creates this configuration class.
 */
package com.drarenor.app.autoconfigure.actuate;

import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.context.annotation.Configuration;

@Configuration
public class DWHealthIndicatorAutoConfiguration {
    public DWHealthIndicatorAutoConfiguration() {
        DWModuleSpringUtils.registerModuleConfigurationClass(DWModuleLayerHealthIndicatorConfiguration.class);
    }
}
