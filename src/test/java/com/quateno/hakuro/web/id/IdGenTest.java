/*
 * Checks three things about generated IDs: they rise strictly, their shard field matches the
 * counter kept in Redis, and their top bits hold milliseconds since the configured start time. It
 * also checks that too many bits fails startup and how the shard behaves when the counter is at
 * 31.
 */
package com.quateno.hakuro.web.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateno.hakuro.web.ExampleApplication;
import com.quateno.hakuro.web.data.redis.RedisUtils;
import com.quateno.hakuro.web.id.config.GeneratorProperties;
import com.quateno.hakuro.web.id.utils.IdGenUtils;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.NestedExceptionUtils;

class IdGenTest {

    /**
     * Redis key holding the shard counter; both tests delete it afterwards so later starts begin
     * afresh.
     */
    private static final String COUNTER = "hakuro-example-shardingKey";

    @Test
    void idsIncreaseAndCarryTheShardFromRedis() {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class,
                "--id-gen.sharding-bits=3", "--id-gen.seq-bits=8")) {
            long previous = 0;
            // The 20000 IDs are far more than the 256 sequence values one millisecond holds, so
            // the ordering check spans many milliseconds.
            for (int i = 0; i < 20000; i++) {
                long id = IdGenUtils.next();
                assertTrue(id > previous);
                previous = id;
            }
            // Shifting right by 8 and masking with 7 extracts the 3 shard bits.
            assertEquals(((Number) RedisUtils.get(COUNTER)).longValue(), (previous >> 8) & 7);
            long elapsed = System.currentTimeMillis() - context.getBean(GeneratorProperties.class).getStartTime();
            // Shifting right by 11 leaves the timestamp, which must lie within one second before
            // now.
            assertTrue(elapsed - (previous >> 11) >= 0 && elapsed - (previous >> 11) < 1000);
            RedisUtils.delete(COUNTER);
        }
    }

    @Test
    void rejectsTooManyBitsAndWrapsTheShard() {
        // 11 sharding bits with the default 12 sequence bits is rejected while the context starts.
        Exception e = assertThrows(Exception.class, () -> SpringApplication.run(ExampleApplication.class, "--id-gen.sharding-bits=11"));
        // The startup exception wraps the cause, so the innermost exception is taken.
        Throwable cause = NestedExceptionUtils.getMostSpecificCause(e);
        assertInstanceOf(IllegalArgumentException.class, cause);
        assertEquals("too long for the total sum of sharding-bits and seq-bits", cause.getMessage());

        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            // The counter is seeded in one context so that the next start reads 31.
            RedisUtils.set(COUNTER, 31);
        }
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class)) {
            // With the default 12 sequence bits and 5 shard bits, the shard field reads 1 after
            // the counter held 31.
            assertEquals(1, (IdGenUtils.next() >> 12) & 31);
            RedisUtils.delete(COUNTER);
        }
    }
}
