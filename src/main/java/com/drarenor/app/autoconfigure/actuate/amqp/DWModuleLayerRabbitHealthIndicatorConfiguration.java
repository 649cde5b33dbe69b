/*
 * Defines the Rabbit processor. It is active when RabbitTemplate is on the classpath and the
 * rabbit health indicator is enabled. An existing bean named
 * dwModuleRabbitTemplateBeanIndicatorProcessor stops this one from being created.
 */
package com.drarenor.app.autoconfigure.actuate.amqp;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;

import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.actuate.amqp.RabbitHealthIndicator;
import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass({RabbitTemplate.class})
@ConditionalOnEnabledHealthIndicator("rabbit")
public class DWModuleLayerRabbitHealthIndicatorConfiguration {

    @Bean
    @ConditionalOnMissingBean(name = "dwModuleRabbitTemplateBeanIndicatorProcessor")
    public DWAbstractModuleBeanHealthIndicatorProcessor<RabbitHealthIndicator, RabbitTemplate> dwModuleRabbitTemplateBeanIndicatorProcessor() {
        // Uses the no-argument superclass constructor, unlike the DataSource processor, which
        // passes a factory. The anonymous subclass only supplies the indicator name rabbit, the
        // same key as the enabling condition.
        return new DWAbstractModuleBeanHealthIndicatorProcessor<RabbitHealthIndicator, RabbitTemplate>() {
            @Override
            protected String getIndicatorName() {
                return "rabbit";
            }
        };
    }
}
