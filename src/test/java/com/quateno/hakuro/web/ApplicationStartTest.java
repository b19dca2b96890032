/*
 * Starts the example application twice: first to check that the library's beans come from
 * auto-configuration alone, then to check that the REST client can be switched off by a property.
 */
package com.quateno.hakuro.web;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;

class ApplicationStartTest {

    @Test
    void registeredAutoConfigurationsMakeTheLibraryBeans() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            // Passing the name as the failure message makes a miss report which bean is absent.
            for (String name : new String[]{"validator", "idGen", "restTemplate", "redisTemplate"}) {
                assertTrue(context.containsBean(name), name);
            }
        }
        // The command-line value overrides configuration, and any value other than "true" fails
        // the condition.
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, "--rest-template.enable=false")) {
            assertFalse(context.containsBean("restTemplate"));
        }
    }
}
