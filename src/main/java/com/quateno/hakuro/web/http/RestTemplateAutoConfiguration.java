/*
 * Creates a RestTemplate over a pooled Apache HttpClient only when rest-template.enable equals
 * "true". Any other value, or no value, leaves no restTemplate bean. Pool limits and timeouts come
 * from the bound RestTemplateProperties.
 */
package com.quateno.hakuro.web.http;

import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * RestTemplate初始化：rest-template.enable=true 时基于 Apache HttpClient 连接池创建
 *
 */
@ConditionalOnProperty(prefix = "rest-template", name = "enable", havingValue = "true")
@EnableConfigurationProperties(RestTemplateProperties.class)
public class RestTemplateAutoConfiguration {

    @Bean(name = "restTemplate")
    public RestTemplate restTemplate(RestTemplateProperties properties) {
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
        // The total limit caps connections across all hosts, and the per-route limit caps them for
        // each single host.
        connectionManager.setMaxTotal(properties.getMaxTotal());
        connectionManager.setDefaultMaxPerRoute(properties.getMaxPerRoute());
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(
                HttpClientBuilder.create().setConnectionManager(connectionManager).build());
        // Connect timeout covers opening the socket, read timeout covers waiting for response
        // data, and connection-request timeout covers waiting for a free pooled connection.
        requestFactory.setConnectTimeout(properties.getConnectTimeout());
        requestFactory.setReadTimeout(properties.getReadTimeout());
        requestFactory.setConnectionRequestTimeout(properties.getConnectionRequestTimeout());
        return new RestTemplate(requestFactory);
    }
}
