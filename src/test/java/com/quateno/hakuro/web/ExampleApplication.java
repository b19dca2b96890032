/*
 * Boots a context from auto-configuration alone and calls the validation, ID, Redis and HTTP
 * helpers once each. Try-with-resources closes the context after the last call. The tests reuse
 * this class as their Spring entry point, and reuse Order as a bean that breaks both of its
 * constraints.
 */
package com.quateno.hakuro.web;

import com.quateno.hakuro.web.bean.validation.util.ValidationUtils;
import com.quateno.hakuro.web.data.redis.RedisUtils;
import com.quateno.hakuro.web.http.RestTemplateUtils;
import com.quateno.hakuro.web.id.utils.IdGenUtils;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.ResponseEntity;

/**
 * Example host application: Spring Boot loads the library through its registration alone; the
 * example uses each helper once and exits. Its argument is the URL to GET.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class ExampleApplication {

    /**
     * Left at defaults, an Order breaks both constraints: id is null and the 8-character name
     * exceeds 3.
     */
    public static class Order {
        @NotNull
        public Long id;
        @Size(max = 3)
        public String name = "too long";
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // Prints one line per violation, which is two with a default Order.
            ValidationUtils.getValidator().validate(new Order()).forEach(violation ->
                    System.out.println("violation: " + violation.getPropertyPath() + " " + violation.getMessage()));
            System.out.println("ids: " + IdGenUtils.next() + " " + IdGenUtils.next());
            // The key is deleted again after being read back, so a run leaves no data behind.
            RedisUtils.set("example:key", "hello");
            System.out.println("redis example:key = " + RedisUtils.get("example:key"));
            RedisUtils.delete("example:key");
            // Without a first argument this line throws, after the validation, ID and Redis steps
            // have already run.
            ResponseEntity<String> response = RestTemplateUtils.getForEntity(args[0], String.class);
            System.out.println("GET " + args[0] + ": " + response.getStatusCodeValue() + " " + response.getBody());
        }
    }
}
