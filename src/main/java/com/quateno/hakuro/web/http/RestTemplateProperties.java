package com.quateno.hakuro.web.http;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Rest Template配置类
 *
 */
@Data
@ConfigurationProperties(prefix = "rest-template")
public class RestTemplateProperties {

    /**
     * 是否启用RestTemplate
     */
    private boolean enable = false;

    /**
     * 信号量，最大连接总数
     */
    private int maxTotal;

    /**
     * 单一路由线程池（最大并发数）
     */
    private int maxPerRoute;

    /**
     * 连接超时时间
     */
    private int connectTimeout;

    /**
     * 读取超时时间
     */
    private int readTimeout;

    /**
     * 连接管理器连接请求超时时间
     */
    private int connectionRequestTimeout;
}
