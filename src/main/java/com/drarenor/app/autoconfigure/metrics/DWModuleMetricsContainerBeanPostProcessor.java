/*
 * After each bean is initialised, passes it to every processor whose accept matches, with the bean
 * name and the module name that DWModuleClassLoader reports as current.
 */
package com.drarenor.app.autoconfigure.metrics;

import com.drarenor.app.module.DWModuleClassLoader;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.CollectionUtils;

public class DWModuleMetricsContainerBeanPostProcessor implements BeanPostProcessor {

    private List<DWAbstractModuleBeanMetricsProcessor> processors;

    public DWModuleMetricsContainerBeanPostProcessor(List<DWAbstractModuleBeanMetricsProcessor> processors){
        // A null or empty input becomes an empty list, so the loop below needs no null check.
        this.processors = CollectionUtils.isEmpty(processors) ? Collections.emptyList() : processors;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        for(DWAbstractModuleBeanMetricsProcessor<Object> processor : processors){
            if(processor.accept(bean)){
                String moduleName = DWModuleClassLoader.getCurrentModuleName();
                processor.process(moduleName, beanName, bean);
            }
        }

        // Returns the bean unchanged: processors record tags and meters but never replace it.
        return bean;
    }
}
