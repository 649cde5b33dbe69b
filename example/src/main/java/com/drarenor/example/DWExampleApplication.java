/*
 * Boots the main Spring Boot context first, since the module context needs it as its parent, then
 * starts a module named "demo" whose beans come from DWExampleModuleConfiguration.
 */
package com.drarenor.example;

import com.drarenor.app.module.spring.DWModuleSpringUtils;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class DWExampleApplication {

    public static void main(String[] args) {
        ConfigurableApplicationContext context = SpringApplication.run(DWExampleApplication.class, args);
        DWModuleSpringUtils.createModuleContext("demo", context, DWExampleModuleConfiguration.class);
    }
}
