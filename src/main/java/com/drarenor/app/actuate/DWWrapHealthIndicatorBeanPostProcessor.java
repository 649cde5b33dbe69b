/*
 * Wraps health indicators in the timing decorators as their beans finish initialising. A plain or
 * reactive indicator bean is replaced by its wrapper. A composite contributor bean is kept, but
 * its inner indicators are wrapped in place by rewriting the map held in its superclass. Beans
 * that are already wrapped are skipped, so running the processor over its own output adds no
 * second timing layer.
 */
package com.drarenor.app.actuate;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.health.CompositeHealthContributor;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.ReactiveHealthIndicator;

public class DWWrapHealthIndicatorBeanPostProcessor implements BeanPostProcessor {
    private static Log log = LogFactory.getLog(DWWrapHealthIndicatorBeanPostProcessor.class);

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Composite is tested first, so a bean that is both a composite and an indicator gets its
        // inner indicators wrapped and is itself returned as is.
        if(bean instanceof CompositeHealthContributor){
            wrapInnerHealthIndicator(beanName,(CompositeHealthContributor)bean);
        } else if(bean instanceof HealthIndicator && !(bean instanceof DWHealthIndicatorWrapper)){
            log.debug(String.format("wrap HealthIndicator(beanName=%s, class=%s)",beanName,bean.getClass().getName()));
            return  new DWHealthIndicatorWrapper((HealthIndicator) bean);
        }else if(bean instanceof ReactiveHealthIndicator && !(bean instanceof DWReactiveHealthIndicatorWrapper)) {
            log.debug(String.format("wrap ReactiveHealthIndicator(beanName=%s, class=%s)",beanName,bean.getClass().getName()));
            return new DWReactiveHealthIndicatorWrapper((ReactiveHealthIndicator) bean);
        }
        return bean;
    }


    /**
     * 对复合类型的HealthIndicator中内部的indicator进行包装
     * @param beanName
     * @param compositeHealthContributor
     */
    private void wrapInnerHealthIndicator(String beanName,CompositeHealthContributor compositeHealthContributor){
        log.debug(String.format("wrap CompositeHealthContributor(beanName=%s, className=%s) inner indicators...",beanName,compositeHealthContributor.getClass().getSimpleName()));
        try {
            /**
             * 通过反射读取父类的map字段，替换为包装后的indicator
             */
            Field indicatorsField=compositeHealthContributor.getClass().getSuperclass().getDeclaredField("map");
            indicatorsField.setAccessible(true);
            // A new LinkedHashMap keeps the source map's iteration order. The field is replaced
            // only after every entry has been processed, so a failure midway, such as a value that
            // is not a HealthIndicator, leaves the original map in place.
            Map<String,HealthIndicator> wrappedMap=new LinkedHashMap<>();
            Map<String,HealthIndicator> innerIndicators=(Map<String, HealthIndicator>) indicatorsField.get(compositeHealthContributor);
            for(Map.Entry<String, HealthIndicator> entry:innerIndicators.entrySet()){
                HealthIndicator healthIndicator=entry.getValue();
                if(!(healthIndicator instanceof DWHealthIndicatorWrapper)){
                    log.debug(String.format("wrap CompositeHealthContributor(field=%s) inner indicator(key=%s, class=%s)",indicatorsField.getName(),entry.getKey(),entry.getValue().getClass().getName()));
                    healthIndicator= new DWHealthIndicatorWrapper(healthIndicator);
                }
                wrappedMap.put(entry.getKey(),healthIndicator);
            }

            indicatorsField.set(compositeHealthContributor,wrappedMap);
            log.debug(String.format("wrap CompositeHealthContributor inner indicators completed!",beanName));
        } catch (Exception e) {
            log.warn(String.format("CompositeHealthContributor(class=%s) failed!",compositeHealthContributor.getClass().getName()),e);
        }
    }
}
