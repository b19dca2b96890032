/*
 * Checks three things about the validator: it is Spring's LocalValidatorFactoryBean with Apache
 * BVal as the provider, it reports the Order's two violations and none once they are corrected,
 * and excluding the validation auto-configuration makes the lookup fail with a message.
 */
package com.quateno.hakuro.web.bean.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateno.hakuro.web.ExampleApplication;
import com.quateno.hakuro.web.bean.validation.util.ValidationUtils;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.Validator;

import org.apache.bval.jsr.ApacheValidatorFactory;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.validation.beanvalidation.LocalValidatorFactoryBean;

class ValidationUtilsTest {

    @Test
    void validatesThroughApacheBval() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            Validator validator = ValidationUtils.getValidator();
            // The cast assumes the bean type, and unwrapping to ApacheValidatorFactory succeeds
            // only when BVal is the provider.
            assertInstanceOf(ApacheValidatorFactory.class, ((LocalValidatorFactoryBean) validator).unwrap(ApacheValidatorFactory.class));
            ExampleApplication.Order order = new ExampleApplication.Order();
            // Violations are mapped to path-plus-message text and compared as a set, since
            // validate returns them in no fixed order.
            Set<String> violations = validator.validate(order).stream()
                    .map(violation -> violation.getPropertyPath() + " " + violation.getMessage()).collect(Collectors.toSet());
            assertEquals(Set.of("id may not be null", "name size must be between 0 and 3"), violations);
            order.id = 1L;
            order.name = "ok";
            // An id of 1 and a 2-character name meet both constraints.
            assertTrue(validator.validate(order).isEmpty());
        }
    }

    @Test
    void missingValidatorBeanIsReported() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--spring.autoconfigure.exclude=com.quateno.hakuro.web.bean.validation.config.ValidationAutoConfiguration")) {
            // An absent validator is reported as an IllegalArgumentException with this text,
            // rather than as a null return.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, ValidationUtils::getValidator);
            assertEquals("参数校验Bean[Validator]为空，请检查相关依赖", e.getMessage());
        }
    }
}
