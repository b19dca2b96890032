package com.quateno.hakuro.web.context.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Spring上下文工具类
 *
 * Registered as an initializer, so it holds the context before any bean is created.
 */
public class ApplicationContextUtils implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private static ApplicationContext applicationContext;

    @Override
    public void initialize(ConfigurableApplicationContext context) {
        applicationContext = context;
    }

    /**
     * 按名称获取Bean
     *
     * @param name Bean名称
     * @return Bean，不存在时为null
     */
    public static Object getBean(String name) {
        return applicationContext.containsBean(name) ? applicationContext.getBean(name) : null;
    }

    /**
     * 按类型获取Bean
     *
     * @param type Bean类型
     * @return Bean
     */
    public static <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }
}
