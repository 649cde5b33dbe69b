package com.drarenor.example;

import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * The demo module's own beans. Not annotated, so the application's component scan leaves it to
 * the module's context.
 */
public class DWExampleModuleConfiguration {

    @Bean
    DataSource demoDataSource() {
        // This DataSource lives only in the demo module's context, so the parent application
        // context cannot see it.
        return new DriverManagerDataSource("jdbc:h2:mem:demo");
    }
}
