/*
 * Gives beans a health indicator as they finish initialising and files each one under a per-group
 * composite in the actuator registry. For each bean, the first processor in list order whose
 * accept matches builds the indicator, which is wrapped for timing if the static wrapperMode
 * switch is on. The indicator's name is prefixed with the current module from DWModuleClassLoader.
 * It is added to the composite named after the processor's group, and that composite is created
 * and registered on first use.
 */
package com.drarenor.app.actuate;

import com.drarenor.app.module.DWModuleClassLoader;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.actuate.health.HealthContributor;
import org.springframework.boot.actuate.health.HealthContributorRegistry;
import org.springframework.boot.actuate.health.HealthIndicator;

public class DWModuleHealthIndicatorContainerBeanPostProcessor implements BeanPostProcessor{

    private static Log log= LogFactory.getLog(DWModuleHealthIndicatorContainerBeanPostProcessor.class);

    /**
     * 容器的healthIndicator处理器实现
     */
    private List<DWAbstractModuleBeanHealthIndicatorProcessor> processors;

    private HealthContributorRegistry registry;

    /**
     * 是否包装indicator为wrapper模式
     */
    private static boolean wrapperMode;

    /**
     * 设置是否包装indicator为wrapper模式
     * @param wrapperMode
     */
    public static void setWrapperMode(boolean wrapperMode){
        DWModuleHealthIndicatorContainerBeanPostProcessor.wrapperMode=wrapperMode;
    }

    /**
     * 提供模块容器补充的 HealthIndicator 信息
     * 不论ClassLoader如何，都提供统一的dap-BeanPostProcessor初始化，只要判断是否有注册HealthContributorRegistry即可
     * @param registry
     * @throws Exception
     */
    public DWModuleHealthIndicatorContainerBeanPostProcessor(HealthContributorRegistry registry, List<DWAbstractModuleBeanHealthIndicatorProcessor> processors) throws Exception {
        // With no registry, the processor list is empty, so no bean ever matches and the null
        // registry is never reached.
        if(registry==null){
            this.processors= Collections.emptyList();
        }else{
            this.processors=processors;
        }
        this.registry=registry;
    }


    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        DWAbstractModuleBeanHealthIndicatorProcessor targetProcessor=null;
        // Only the first accepting processor is used, so list order sets priority between
        // processors that accept the same bean.
        for(int i=0;i<processors.size();i++){
            DWAbstractModuleBeanHealthIndicatorProcessor processor=processors.get(i);
            if(processor.accept(bean)){
                targetProcessor=processor;
                break;
            }
        }

        /**
         * 对当前Bean提供healthIndicator实现 - add to CompositeHealthContributors
         */
        if(targetProcessor!=null){
            HealthIndicator subIndicator=targetProcessor.createHealthIndicator(bean);
            // Skips wrapping when the processor already returned a wrapper, so timing is not added
            // twice.
            if(wrapperMode && !(subIndicator instanceof DWHealthIndicatorWrapper)){
                subIndicator=new DWHealthIndicatorWrapper(subIndicator);
            }
            String moduleName= DWModuleClassLoader.getCurrentModuleName();
            // For module "orders" and bean "dataSource" the name is "[orders].dataSource"; outside
            // a module it is the bean name alone.
            String indicatorName=moduleName==null?beanName:"["+moduleName+"]."+beanName;
            addSubHealthIndicator(targetProcessor.getIndicatorName(),indicatorName,subIndicator,targetProcessor.getTargetBeanType());
        }
        // The bean itself is returned unchanged; only the registry is affected.
        return bean;
    }

    /**
     * 将不同类型的healthIndicator区分，分别加入对应分组的composite中
     * @param groupIndicatorName 整体分组的indicator名称
     * @param subIndicatorName 分组内的indicator名称
     * @param subIndicator 分组内的indicator实例
     */
    private void addSubHealthIndicator(String groupIndicatorName,String subIndicatorName,HealthIndicator subIndicator,Class<?> targetClass){
        /**
         * 先看有没对应名称的HealthIndicator在了
         */
        String moduleContributorName= String.format("%s(DAP-Module)",groupIndicatorName);
        // A group name of "db" maps to the registry key "db(DAP-Module)". An existing contributor
        // under that key that is not this composite type blocks the add, and the case is only
        // logged.
        HealthContributor contributor=registry.getContributor(moduleContributorName);
        boolean isDAPContributor=(contributor instanceof DWModuleCompositeHealthContributor);
        if(contributor==null){
            contributor=new DWModuleCompositeHealthContributor();
            registry.registerContributor(moduleContributorName,contributor);
        }else if(!isDAPContributor){
            //not DWModuleCompositeHealthContributor cannot register sub
            log.error(String.format("groupIndicatorName(%s) healthContributor is not DWModuleCompositeHealthContributor type, can not add module indicator(%s)",groupIndicatorName,subIndicatorName));
            return ;
        }
        ((DWModuleCompositeHealthContributor)contributor).add(subIndicatorName,subIndicator);
    }
}
