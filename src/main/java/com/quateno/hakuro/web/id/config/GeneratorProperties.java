package com.quateno.hakuro.web.id.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 雪花算法配置类
 *
 */
@Data
@ConfigurationProperties(prefix = "id-gen")
public class GeneratorProperties {

    /**
     * 分片位数，5位最多31个分片
     */
    private int shardingBits = 5;

    /**
     * 序列号位数，12位每毫秒4096个ID
     */
    private int seqBits = 12;

    /**
     * 起始时间（毫秒），2020-01-01T00:00:00Z
     */
    private long startTime = 1577836800000L;
}
