/*
 * Holds the per-module health indicators of one group under their indicator names and exposes them
 * to the actuator as a composite contributor. The container post-processor adds entries as beans
 * are created, and iterator wraps each map entry as a NamedContributor on demand.
 */
package com.drarenor.app.actuate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.springframework.boot.actuate.health.CompositeHealthContributor;
import org.springframework.boot.actuate.health.HealthContributor;
import org.springframework.boot.actuate.health.NamedContributor;

/**
 * 副本类，模拟CompositeHealthContributor
 * 用以根据模块的不同使用不同的indicator
 */
public class DWModuleCompositeHealthContributor implements CompositeHealthContributor {

    /**
     * A HashMap, so iteration order does not follow insertion order, and adding an existing name
     * replaces the earlier contributor.
     */
    private Map<String, HealthContributor> map = new HashMap<>();

    public void add(String healthTargetBeanName,HealthContributor healthContributor){
        Objects.requireNonNull(healthTargetBeanName,"healthTargetBeanName is null!");
        Objects.requireNonNull(healthContributor,"healthContributor is null!");
        this.map.put(healthTargetBeanName, healthContributor);
    }

    @Override
    public Iterator<NamedContributor<HealthContributor>> iterator() {
        Iterator<Map.Entry<String, HealthContributor>> iterator = this.map.entrySet().iterator();
        return new Iterator<NamedContributor<HealthContributor>>() {
            public boolean hasNext() {
                return iterator.hasNext();
            }

            public NamedContributor<HealthContributor> next() {
                Map.Entry<String, HealthContributor> entry = iterator.next();
                return NamedContributor.of(entry.getKey(), entry.getValue());
            }
        };
    }

    /**
     * Returns null for a name that was never added.
     */
    public HealthContributor getContributor(String name) {
        return this.map.get(name);
    }
}
