/*
 * Marks code that runs on behalf of a module: the loader's name is the module name, and
 * getCurrentModuleName reads it back from the thread's context ClassLoader.
 */
package com.drarenor.app.module;

/**
 * 模块的ClassLoader，携带模块名称；类加载按默认的双亲委派，先交给传入的父ClassLoader
 */
public class DWModuleClassLoader extends ClassLoader {

    public DWModuleClassLoader(String moduleName, ClassLoader parent) {
        super(moduleName, parent);
    }

    /**
     * 当前线程的上下文ClassLoader是模块ClassLoader时返回其模块名称，否则返回null
     */
    public static String getCurrentModuleName() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return classLoader instanceof DWModuleClassLoader ? classLoader.getName() : null;
    }
}
