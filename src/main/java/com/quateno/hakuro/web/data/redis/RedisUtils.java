/*
 * Adds a cache-key prefix, taken from the application's name, to the Redis helpers it inherits.
 */
package com.quateno.hakuro.web.data.redis;

import com.quateno.hakuro.web.context.util.ApplicationContextUtils;

import org.springframework.core.env.Environment;

/**
 * Redis工具类
 *
 */
public class RedisUtils extends RedisClient {

    /**
     * 应用缓存前缀
     *
     * @return spring.application.name
     */
    public static String applicationCachePrefix() {
        // Needs ApplicationContextUtils to be initialized first; yields null when the property is
        // unset.
        return ApplicationContextUtils.getBean(Environment.class).getProperty("spring.application.name");
    }
}
