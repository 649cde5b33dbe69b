/*
 * Base for processors that tag and meter beans of one type. The constructor reads the type
 * argument from the subclass's generic superclass, accept filters beans by it, and process unwraps
 * an AOP proxy, stores a "[module].bean" tag for the real object, then calls the subclass's
 * registerMeter.
 */
package com.drarenor.app.autoconfigure.metrics;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.springframework.aop.framework.AopProxyUtils;
import org.springframework.aop.support.AopUtils;

public abstract class DWAbstractModuleBeanMetricsProcessor<T> {

    private Class<T> targetBeanType;


    /**
     * Needs a direct subclass with a concrete class argument, such as extends
     * DWAbstractModuleBeanMetricsProcessor<DataSource>; otherwise the casts here fail.
     */
    public DWAbstractModuleBeanMetricsProcessor(){
        Type[] actualTypeArguments = ((ParameterizedType)getClass().getGenericSuperclass()).getActualTypeArguments();
        this.targetBeanType = (Class<T>)actualTypeArguments[0];
    }

    public boolean accept(Object bean){
       return this.targetBeanType.isAssignableFrom(bean.getClass());
    }

    public void process(String moduleName, String beanName, T bean){
        T originalBean = (T)getRealBean(bean);   //是否AOP代理，AOP类的真实类型
        putModuleTagName(moduleName, beanName, originalBean);
        registerMeter(moduleName, beanName, originalBean);
    }

    public abstract void registerMeter(String moduleName, String beanName, T bean);

    public abstract Map<Object, String> getBeanMapTagMap();

    public void putModuleTagName(String moduleName, String beanName, T bean){
        // Only the first tag for a given bean object is kept; a later call for the same object
        // leaves it unchanged.
        if(!getBeanMapTagMap().containsKey(bean)){
            String tagValue = String.format("[%s].%s", moduleName, beanName);
            getBeanMapTagMap().put(bean, tagValue);
        }
    }

    public Object getRealBean(Object bean){
        return AopUtils.isAopProxy(bean) ? AopProxyUtils.getSingletonTarget(bean) : bean;
    }
}
