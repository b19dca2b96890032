package com.quateno.hakuro.framework.core.bean;

/**
 * Stand-in for the framework library's logger names (that library can't be had here).
 */
public interface Log {

    /**
     * 启动摘要日志
     */
    String RUNNER_DIGEST_LOGGER = "RUNNER-DIGEST";

    /**
     * HTTP请求日志
     */
    String REST_CONNECTION_LOGGER = "REST-CONNECTION";
}
