/*
 * Starts module child contexts. Configuration classes registered before a module starts go into
 * its context; a class registered later reaches only modules started after it. createModuleContext
 * creates a child of the given parent and enables class-based auto-proxying. It registers the
 * shared classes before the module's own, then refreshes under a DWModuleClassLoader named after
 * the module.
 */
package com.drarenor.app.module.spring;

import com.drarenor.app.module.DWModuleClassLoader;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.aop.config.AopConfigUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class DWModuleSpringUtils {

    private static Log log = LogFactory.getLog(DWModuleSpringUtils.class);

    /**
     * 注册到每个模块容器的配置类，按注册顺序，每个类只记一次
     */
    private static Set<Class<?>> moduleConfigurationClasses = new CopyOnWriteArraySet<>();

    public static void registerModuleConfigurationClass(Class<?> configurationClass) {
        // Adding a class that is already in the set is ignored, so each one is registered only
        // once per module.
        moduleConfigurationClasses.add(configurationClass);
    }

    /**
     * 启动模块：创建模块的子容器，注册模块配置类与模块自身的类，并在模块ClassLoader下refresh
     */
    public static AnnotationConfigApplicationContext createModuleContext(String moduleName, ApplicationContext parent, Class<?>... moduleClasses) {
        DWModuleClassLoader classLoader = new DWModuleClassLoader(moduleName, parent.getClassLoader());
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.setParent(parent);
        context.setClassLoader(classLoader);
        // 与主容器一样自动代理，使主容器中的Advisor也作用于模块的bean
        AopConfigUtils.registerAspectJAnnotationAutoProxyCreatorIfNecessary(context);
        // Class proxies keep each bean's concrete type, so a proxied bean can still be injected by
        // its class, e.g. a LettuceConnectionFactory parameter.
        AopConfigUtils.forceAutoProxyCreatorToUseClassProxying(context);
        context.register(moduleConfigurationClasses.toArray(new Class<?>[0]));
        context.register(moduleClasses);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // Beans are created on this thread during refresh, so a call to
        // DWModuleClassLoader.getCurrentModuleName made then returns this module's name.
        thread.setContextClassLoader(classLoader);
        try {
            log.info(String.format("start module(%s)", moduleName));
            context.refresh();
        } finally {
            // The previous loader is restored even if refresh throws, so the caller's thread never
            // keeps the module loader.
            thread.setContextClassLoader(previous);
        }
        return context;
    }
}
