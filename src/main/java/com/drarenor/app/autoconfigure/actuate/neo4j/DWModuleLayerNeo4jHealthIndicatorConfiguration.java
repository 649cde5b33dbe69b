/*
 * Defines the Neo4j processor. It is active when the Neo4j Driver class is on the classpath and
 * the neo4j health indicator is enabled. The import selector lists it only if this class loads.
 */
package com.drarenor.app.autoconfigure.actuate.neo4j;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;

import org.neo4j.driver.Driver;
import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.neo4j.Neo4jHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(Driver.class)
@ConditionalOnEnabledHealthIndicator("neo4j")
public class DWModuleLayerNeo4jHealthIndicatorConfiguration {

    /**
     * Like the Mongo processor, it has no missing-bean condition and returns an anonymous subclass
     * that names the indicator neo4j.
     */
    @Bean
    public DWAbstractModuleBeanHealthIndicatorProcessor<Neo4jHealthIndicator, Driver> dwModuleNeo4jBeanIndicatorProcessor() {
        return new DWAbstractModuleBeanHealthIndicatorProcessor<Neo4jHealthIndicator, Driver>() {
            @Override
            protected String getIndicatorName() {
                return "neo4j";
            }
        };
    }

}
