/*
 * Runs the Redis helpers against the Redis server the example application connects to. One context
 * is shared by both tests, and each test works on its own test: keys.
 */
package com.quateno.hakuro.web.data.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quateno.hakuro.web.ExampleApplication;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;

class RedisClientTest {

    private static ConfigurableApplicationContext context;

    @BeforeAll
    static void start() {
        context = SpringApplication.run(ExampleApplication.class);
    }

    @AfterAll
    static void stop() {
        // Cleanup runs before close, because the helpers reach Redis through the context's beans.
        RedisUtils.deleteByPattern("test:*");
        context.close();
    }

    @Test
    void helpersWorkAgainstRedis() throws InterruptedException {
        RedisUtils.set("test:a", "v");
        assertEquals("v", RedisUtils.get("test:a"));
        // 90 minutes read back as whole hours is 1. The call returns true because the key had no
        // expiry yet.
        assertTrue(RedisUtils.expireIfInexistence("test:a", 90, TimeUnit.MINUTES));
        assertEquals(1, RedisUtils.getExpireHours("test:a"));
        // 150 minutes truncates to 2 hours.
        assertTrue(RedisUtils.expire("test:a", 150, TimeUnit.MINUTES));
        assertEquals(2, RedisUtils.getExpireHours("test:a"));
        // Four hours from now, less the milliseconds elapsed by the time of the check, is just
        // under 4, so the hours read back are 3.
        assertTrue(RedisUtils.expireAt("test:a", new Date(System.currentTimeMillis() + TimeUnit.HOURS.toMillis(4))));
        assertEquals(3, RedisUtils.getExpireHours("test:a"));
        // The key already has an expiry, so the call still returns true but leaves the remaining
        // time at 3 hours.
        assertTrue(RedisUtils.expireIfInexistence("test:a", 1, TimeUnit.SECONDS));
        assertEquals(3, RedisUtils.getExpireHours("test:a"));
        assertTrue(RedisUtils.delete("test:a"));
        assertFalse(RedisUtils.exists("test:a"));
        RedisUtils.set("test:b", 5, 10, TimeUnit.MINUTES);
        // The check uses at least 9 rather than exactly 10, because minutes are truncated and time
        // passes between the two calls.
        assertTrue(RedisUtils.getExpireMinutes("test:b") >= 9);

        // A missing key counts from 0, so the steps go 1, then plus 5 to 6, then minus 1 to 5.
        assertEquals(1L, RedisUtils.increment("test:n"));
        assertEquals(6L, RedisUtils.increment("test:n", 5L));
        assertEquals(5L, RedisUtils.decrease("test:n"));

        RedisUtils.put("test:h", "f1", "x");
        // The Integer 2 comes back as an Integer because the JSON serializer keeps it numeric;
        // entries and hGetAll return the same map.
        RedisUtils.putAll("test:h", Map.of("f2", 2));
        assertEquals(Map.of("f1", "x", "f2", 2), RedisUtils.entries("test:h"));
        assertEquals(RedisUtils.entries("test:h"), RedisUtils.hGetAll("test:h"));
        assertEquals(2, RedisUtils.hGet("test:h", "f2"));
        // hDelete returns the number of fields removed.
        assertEquals(1L, RedisUtils.hDelete("test:h", "f2"));
        assertFalse(RedisUtils.hExists("test:h", "f2"));

        Map<Object, Object> entries = new LinkedHashMap<>(Map.of("test:p1", "one", "test:p2", "two"));
        // The pipelined set returns how many entries it wrote, here 2.
        assertEquals(2, RedisUtils.pipeLinedSet(entries));
        assertTrue(RedisUtils.setNX("test:lock", "me"));
        // The second setNX fails, so the key keeps "me".
        assertFalse(RedisUtils.setNX("test:lock", "you"));

        // Each push goes to the head, so after pushing b, c and then d the list reads d, c, b, a
        // from the head. rpop and brpop both take from the tail, giving a and then b.
        assertEquals(1L, RedisUtils.lpush("test:list", "a"));
        assertEquals(3L, RedisUtils.lpushAll("test:list", "b", "c"));
        assertEquals(4L, RedisUtils.lpushAll("test:list", List.of((Object) "d")));
        assertEquals("a", RedisUtils.rpop("test:list"));
        assertEquals("b", RedisUtils.brpop("test:list", 1, TimeUnit.SECONDS));

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        try (RedisConnection subscriber = context.getBean(RedisConnectionFactory.class).getConnection()) {
            // The raw connection receives the published bytes undeserialized, so the
            // JSON-serialized string arrives with its quotes.
            subscriber.subscribe((message, pattern) -> received.add(new String(message.getBody())), "test:channel".getBytes());
            RedisUtils.publish("test:channel", "hi");
            // Waits up to 5 seconds for the message instead of failing at once.
            assertEquals("\"hi\"", received.poll(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void casesThatDependOnTheTemplateSerializers() {
        // The expiry is set only when the key is written; 90 seconds reads back as 1 whole minute.
        assertTrue(RedisUtils.setNX("test:nx", "v", 90, TimeUnit.SECONDS));
        assertFalse(RedisUtils.setNX("test:nx", "w", 90, TimeUnit.SECONDS));
        assertEquals("v", RedisUtils.get("test:nx"));
        assertEquals(1L, RedisUtils.getExpireMinutes("test:nx"));

        // On an empty list brpop waits out its 1-second timeout and returns null.
        assertNull(RedisUtils.brpop("test:empty", 1, TimeUnit.SECONDS));

        RedisUtils.set("test:order:1", 1);
        RedisUtils.set("test:order:10", 10);
        // Missing keys are left out of the result map rather than mapped to null.
        assertEquals(Map.of("test:order:1", 1), RedisUtils.pipeLinedGet(Set.<Object>of("test:order:1", "test:order:missing")));
        // The trailing wildcard matches test:order:1 and also test:order:10.
        assertEquals(Set.of("test:order:1", "test:order:10"), RedisUtils.getKeysByPattern("test:order:*"));
        RedisUtils.deleteByPattern("test:order:*");
        assertTrue(RedisUtils.getKeysByPattern("test:order:*").isEmpty());

        // An empty map writes nothing, so no hash key is created.
        RedisUtils.putAll("test:empty-hash", Map.of());
        assertFalse(RedisUtils.exists("test:empty-hash"));
    }
}
