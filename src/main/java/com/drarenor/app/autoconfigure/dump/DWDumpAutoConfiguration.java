/*
 * Registers one DWDumpEndpoint bean, built from the Spring Environment, whenever this
 * configuration class is processed.
 */
package com.drarenor.app.autoconfigure.dump;

import com.drarenor.app.dump.DWDumpEndpoint;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

@Configuration
public class DWDumpAutoConfiguration {

    @Bean
    DWDumpEndpoint dwdumpEndpoint(Environment environment){
        return new DWDumpEndpoint(environment);
    }

}
