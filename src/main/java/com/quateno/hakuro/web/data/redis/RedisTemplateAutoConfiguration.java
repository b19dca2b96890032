/*
 * Builds the application's RedisTemplate before Spring Boot's own Redis auto-configuration runs,
 * so Boot finds a bean named redisTemplate already defined and skips its own conditional template.
 */
package com.quateno.hakuro.web.data.redis;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;

/**
 * RedisTemplate初始化：键和值都写成JSON文本，{@link RedisClient} 依此读写
 *
 */
@ConditionalOnClass(RedisTemplate.class)
@AutoConfigureBefore(RedisAutoConfiguration.class)
public class RedisTemplateAutoConfiguration {

    /**
     * The missing-bean condition lets an application that declares its own redisTemplate replace
     * this one.
     */
    @Bean(name = "redisTemplate")
    @ConditionalOnMissingBean(name = "redisTemplate")
    public RedisTemplate<Object, Object> redisTemplate(RedisConnectionFactory redisConnectionFactory) {
        RedisTemplate<Object, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(redisConnectionFactory);
        // The default serializer fills the key, value, hash-key and hash-value serializers left
        // unset, so each is stored as JSON; for example, the string hi travels as "hi" with
        // quotes, as RedisClientTest sees on publish.
        redisTemplate.setDefaultSerializer(new GenericJackson2JsonRedisSerializer());
        return redisTemplate;
    }
}
