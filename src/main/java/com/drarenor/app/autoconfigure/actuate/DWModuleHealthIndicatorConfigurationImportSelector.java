/*
 * Supplies the names of the per-store health configuration classes that the layer health
 * configuration imports. The JDBC, Rabbit and Redis configurations are listed unconditionally. The
 * Mongo and Neo4j ones are added only if their class loads and its @ConditionalOnClass annotation
 * can be read without an exception. Passing names as strings keeps direct class references to
 * these configurations out of this selector.
 */
package com.drarenor.app.autoconfigure.actuate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.ImportSelector;
import org.springframework.core.type.AnnotationMetadata;

public class DWModuleHealthIndicatorConfigurationImportSelector implements ImportSelector {

    @Override
    public String[] selectImports(AnnotationMetadata importingClassMetadata) {
        List<String> configs = new ArrayList<>();
        configs.add("com.drarenor.app.autoconfigure.actuate.jdbc.DWModuleLayerDataSourceHealthIndicatorConfiguration");
        configs.add("com.drarenor.app.autoconfigure.actuate.amqp.DWModuleLayerRabbitHealthIndicatorConfiguration");
        configs.add("com.drarenor.app.autoconfigure.actuate.redis.DWModuleLayerRedisHealthIndicatorConfiguration");

        // Mongo support is optional, so this configuration is listed only after the loadability
        // check succeeds.
        String mongoHealthIndicatorConfiguration = "com.drarenor.app.autoconfigure.actuate.mongo.DWModuleLayerMongoHealthIndicatorConfiguration";
        if(canTouchConditionalOnClassAnnotation(mongoHealthIndicatorConfiguration))
            configs.add(mongoHealthIndicatorConfiguration);

        String neo4jHealthIndicatorConfiguration = "com.drarenor.app.autoconfigure.actuate.neo4j.DWModuleLayerNeo4jHealthIndicatorConfiguration";
        if(canTouchConditionalOnClassAnnotation(neo4jHealthIndicatorConfiguration))
            configs.add(neo4jHealthIndicatorConfiguration);

        // The array keeps insertion order: jdbc, amqp and redis, then mongo and neo4j when
        // present.
        return configs.stream().toArray(String[]::new);
    }

    // Returns false when the configuration class or its @ConditionalOnClass annotation cannot be loaded
    private boolean canTouchConditionalOnClassAnnotation(String className) {
        // Uses this selector's own class loader, so the result reflects only what that loader can
        // see.
        ClassLoader classLoader = this.getClass().getClassLoader();
        try {
            Class<?> clazz = classLoader.loadClass(className);
            // The returned annotation is discarded; only whether loadClass and getAnnotation
            // finish without an exception decides the result.
            clazz.getAnnotation(ConditionalOnClass.class);
            return true;
        }catch (Exception ex) {
            return false;
        }
    }
}
