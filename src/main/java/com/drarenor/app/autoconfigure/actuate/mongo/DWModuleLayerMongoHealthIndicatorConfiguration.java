/*
 * Defines the Mongo processor. It is active when MongoTemplate is on the classpath and the mongo
 * health indicator is enabled. The import selector reaches it only after its loadability check.
 */
package com.drarenor.app.autoconfigure.actuate.mongo;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;

import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.data.mongo.MongoHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.core.MongoTemplate;

@Configuration
@ConditionalOnClass({MongoTemplate.class})
@ConditionalOnEnabledHealthIndicator("mongo")
public class DWModuleLayerMongoHealthIndicatorConfiguration {

    // Unlike the JDBC, Rabbit and Redis processors, this bean has no @ConditionalOnMissingBean
    // guard, so another bean's presence does not by itself skip it.
    @Bean
    public DWAbstractModuleBeanHealthIndicatorProcessor<MongoHealthIndicator, MongoTemplate> dwModuleMongoBeanIndicatorProcessor() {
        return new DWAbstractModuleBeanHealthIndicatorProcessor<MongoHealthIndicator, MongoTemplate>() {
            @Override
            protected String getIndicatorName() {
                return "mongo";
            }
        };
    }

}
