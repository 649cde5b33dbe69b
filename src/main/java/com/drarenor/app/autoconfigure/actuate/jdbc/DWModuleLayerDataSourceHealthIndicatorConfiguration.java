/*
 * Defines the DataSource processor. It is active when JdbcTemplate is on the classpath and the db
 * health indicator is enabled, unless a bean named dwModuleDataSourceBeanIndicatorProcessor
 * already exists.
 */
package com.drarenor.app.autoconfigure.actuate.jdbc;

import com.drarenor.app.actuate.DWAbstractModuleBeanHealthIndicatorProcessor;

import javax.sql.DataSource;

import org.springframework.boot.actuate.autoconfigure.health.ConditionalOnEnabledHealthIndicator;
import org.springframework.boot.actuate.jdbc.DataSourceHealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration
@ConditionalOnClass({JdbcTemplate.class})
@ConditionalOnEnabledHealthIndicator("db")
public class DWModuleLayerDataSourceHealthIndicatorConfiguration {
    @Bean
    @ConditionalOnMissingBean(name = "dwModuleDataSourceBeanIndicatorProcessor")
    public DWAbstractModuleBeanHealthIndicatorProcessor<DataSourceHealthIndicator,DataSource> dwModuleDataSourceBeanIndicatorProcessor() {
        // Passes DataSourceHealthIndicator::new to the superclass as a constructor reference, so
        // each time it is invoked it creates a new indicator. getIndicatorName returns db, the key
        // used in the enabling condition above.
        return new DWAbstractModuleBeanHealthIndicatorProcessor<DataSourceHealthIndicator, DataSource>(DataSourceHealthIndicator::new) {
            @Override
            protected String getIndicatorName() {
                return "db";
            }
        };
    }
}
