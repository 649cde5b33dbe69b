/*
 * Unit tests of the module health post-processor. Each test builds it over a fresh
 * DefaultHealthContributorRegistry, with only the DataSource indicator processor from
 * DWModuleLayerDataSourceHealthIndicatorConfiguration. Each test then passes a DataSource to
 * postProcessAfterInitialization on the test thread, outside any module, and inspects what lands
 * under "db(DAP-Module)".
 */
package com.drarenor.app.actuate;

import com.drarenor.app.autoconfigure.actuate.jdbc.DWModuleLayerDataSourceHealthIndicatorConfiguration;

import java.util.List;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.boot.actuate.health.DefaultHealthContributorRegistry;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.assertj.core.api.Assertions.assertThat;

class DWModuleHealthIndicatorContainerBeanPostProcessorTests {

    /**
     * One plain DataSource shared by both tests; no module context creates it.
     */
    private final DataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:plain");

    /**
     * Builds a new processor for each registry, so each test starts from an empty or hand-prepared
     * registry.
     */
    private DWModuleHealthIndicatorContainerBeanPostProcessor postProcessor(HealthContributorRegistry registry) throws Exception {
        return new DWModuleHealthIndicatorContainerBeanPostProcessor(registry,
                List.of(new DWModuleLayerDataSourceHealthIndicatorConfiguration().dwModuleDataSourceBeanIndicatorProcessor()));
    }

    @Test
    void beanOutsideAnyModuleKeepsItsPlainName() throws Exception {
        HealthContributorRegistry registry = new DefaultHealthContributorRegistry();
        // Without a module, the composite keys the indicator by the bare bean name, with no
        // "[module]." prefix.
        postProcessor(registry).postProcessAfterInitialization(dataSource, "plainDataSource");
        DWModuleCompositeHealthContributor composite = (DWModuleCompositeHealthContributor) registry.getContributor("db(DAP-Module)");
        assertThat(composite.getContributor("plainDataSource")).isNotNull();
    }

    @Test
    void groupNameHeldByAnotherContributorDropsTheSubIndicator() throws Exception {
        HealthContributorRegistry registry = new DefaultHealthContributorRegistry();
        HealthIndicator other = () -> Health.up().build();
        // Another contributor already holds the group name. The processor must leave it in place
        // and drop the DataSource's indicator rather than fail.
        registry.registerContributor("db(DAP-Module)", other);
        postProcessor(registry).postProcessAfterInitialization(dataSource, "plainDataSource");
        assertThat(registry.getContributor("db(DAP-Module)")).isSameAs(other);
    }
}
