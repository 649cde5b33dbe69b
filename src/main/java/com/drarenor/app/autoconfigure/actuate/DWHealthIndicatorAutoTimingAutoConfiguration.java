/*
 * Adds a bean post-processor that wraps health indicators. It applies only when
 * HealthEndpointWebExtension is on the classpath and dap.actuator.health.autotime.enabled is
 * exactly true; a missing property leaves it off.
 */
package com.drarenor.app.autoconfigure.actuate;

import com.drarenor.app.actuate.DWModuleHealthIndicatorContainerBeanPostProcessor;
import com.drarenor.app.actuate.DWWrapHealthIndicatorBeanPostProcessor;

import org.springframework.boot.actuate.health.HealthEndpointWebExtension;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * @description: 在 application.properties 加入配置开启 dap.actuator.health.autotime.enabled=true 即可开始监测记录各指示器检测时间与结果。
 **/
@Configuration
@ConditionalOnClass({HealthEndpointWebExtension.class})
@ConditionalOnProperty(
        name = {"dap.actuator.health.autotime.enabled"},
        havingValue = "true",
        matchIfMissing = false
)
public class DWHealthIndicatorAutoTimingAutoConfiguration {

    @Bean
    public DWWrapHealthIndicatorBeanPostProcessor dwWrapHealthIndicatorBeanPostProcessor() {
        // Sets a static flag that switches the container post-processor into wrapper mode before
        // the wrapping processor is built; the flag is set only if this bean method runs.
        DWModuleHealthIndicatorContainerBeanPostProcessor.setWrapperMode(true);
        return new DWWrapHealthIndicatorBeanPostProcessor();
    }
}
