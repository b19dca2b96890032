/*
 * Builds the single ID generator bean once a RedisTemplate is present, giving it a sharding number
 * taken from a counter kept in Redis under an application-prefixed key, so each starting instance
 * draws the next value. The constructor stores the bound properties, the bean method checks the
 * bit widths, then reads the counter and hands both to the generator.
 */
package com.quateno.hakuro.web.id.config;

import com.quateno.hakuro.web.data.redis.RedisTemplateAutoConfiguration;
import com.quateno.hakuro.web.data.redis.RedisUtils;
import com.quateno.hakuro.web.id.core.IdGen;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.RedisTemplate;

@AutoConfigureAfter({RedisAutoConfiguration.class, RedisTemplateAutoConfiguration.class})
@EnableConfigurationProperties(GeneratorProperties.class)
@ConditionalOnBean(RedisTemplate.class)
public class IdGenAutoConfiguration {

    /**
     * 配置类
     */
    private GeneratorProperties properties;

    public IdGenAutoConfiguration(GeneratorProperties properties){
        this.properties = properties;
    }

    /**
     * {@link IdGen} 实例
     * @param redisTemplate 缓存
     * @return     {@link IdGen} 实例
     */
    @Bean("idGen")
    public IdGen idGen(@Qualifier("redisTemplate") RedisTemplate redisTemplate){
        // Sharding and sequence bits together may use at most 22 bits; the rest of the long holds
        // the time offset, e.g. 10 + 12 passes and 23 is rejected before Redis is touched.
        if(properties.getShardingBits() + properties.getSeqBits() > 22){
            throw new IllegalArgumentException("too long for the total sum of sharding-bits and seq-bits");
        }
        return new IdGen(nextSharding(redisTemplate), properties);
    }

    /**
     * 下一个分片计数器
     * @param redisTemplate 缓存
     * @return 分片计数器
     */
    private long nextSharding(RedisTemplate redisTemplate){
        String shardingKey = String.format("%s-%s", RedisUtils.applicationCachePrefix(), "shardingKey");
        // The atomic Redis increment starts a fresh key at 1, so successive callers get 1, 2, 3
        // and so on.
        long shardingId = redisTemplate.opsForValue().increment(shardingKey, 1);
        // The largest sharding number that fits, e.g. 10 bits gives 1023.
        long shardingMax = ((1L << properties.getShardingBits()) - 1);
        // Past the maximum the key is deleted and incremented again, so numbering restarts at 1
        // and stays within 1..max.
        if(shardingId > shardingMax){
            redisTemplate.delete(shardingKey);
            shardingId = redisTemplate.opsForValue().increment(shardingKey, 1);
        }
        return shardingId;
    }
}
