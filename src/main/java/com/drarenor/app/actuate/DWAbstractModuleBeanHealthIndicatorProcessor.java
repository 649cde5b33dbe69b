/*
 * Base class for strategies that decide whether a bean gets a module health indicator and how to
 * build it. A subclass fixes the indicator type H and the bean type S as generic arguments, and
 * the no-arg constructor reads them back by reflection. accept tests beans against S.
 * createHealthIndicator uses a supplied factory or H's constructor that takes S. getIndicatorName
 * names the group composite that the indicator joins.
 */
package com.drarenor.app.actuate;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Function;

import org.springframework.boot.actuate.health.HealthIndicator;

public abstract class DWAbstractModuleBeanHealthIndicatorProcessor<H extends HealthIndicator,S> {
    private Class<H> indicatorType;
    private Class<S> targetBeanType;
    private Function<S,H> indicatorFactory=null;

    public DWAbstractModuleBeanHealthIndicatorProcessor(Function<S,H> indicatorFactory){
        this();
        this.indicatorFactory=indicatorFactory;
    }

    public DWAbstractModuleBeanHealthIndicatorProcessor(){
        // The concrete subclass must extend this class directly with concrete type arguments;
        // otherwise a cast fails and construction throws.
        Type[] parameterizedType=((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments();
        indicatorType=(Class)parameterizedType[0];
        targetBeanType=(Class)parameterizedType[1];
    }

    /**
     * 是否能适用于当前这个Bean对象
     */
    public boolean accept(Object obj){
        if(obj==null){
            return false;
        }
        return targetBeanType.isAssignableFrom(obj.getClass());
    }

    public Class<?> getTargetBeanType(){
        return targetBeanType;
    }

    /**
     * 实现类需要指定一个基础的indicator名称，它用以跟其它来自本模块分组（名称相同）形成一个composite的HealthIndicator
     */
    protected abstract String getIndicatorName();

    /**
     * 创建指定的indicator实例，允许指定一个工厂模式方法来创建indicator
     */
    public H createHealthIndicator(S obj){
        if(indicatorFactory!=null){
            return indicatorFactory.apply(obj);
        }

        try {
            // Needs a public constructor on H whose single parameter type is exactly S; any
            // reflective failure is rethrown as IllegalStateException.
            return indicatorType.getConstructor(targetBeanType).newInstance(obj);
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Unable to create indicator " + indicatorType + " for source " + targetBeanType,e);
        }
    }
}
