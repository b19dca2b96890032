package com.quateno.hakuro.web.data.redis;

import com.quateno.hakuro.web.context.util.ApplicationContextUtils;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

/**
 * RedisClient
 *
 */
public abstract class RedisClient {

    /**
     * 获取RedisTemplate
     *
     * @return org.springframework.data.redis.core.RedisTemplate
     */
    private static RedisTemplate getRedisTemplate() {
        // Fetched by bean name on every call, so each helper uses whatever template the context
        // currently holds.
        RedisTemplate redisTemplate = (RedisTemplate) ApplicationContextUtils.getBean("redisTemplate");
        Assert.notNull(redisTemplate, "获取RedisTemplate对象失败，请检查redis相关依赖和配置文件是否正常");
        return redisTemplate;
    }

    /**
     * 设置key
     *
     * @param key   键
     * @param value 值
     */
    public static void set(Object key, Object value) {
        getRedisTemplate().opsForValue().set(key, value);
    }

    /**
     * 设置key，并设置有效期
     *
     * @param key      key
     * @param value    value
     * @param expire   有效期长度
     * @param timeUnit 有效期单位
     */
    public static void set(Object key, Object value, long expire, TimeUnit timeUnit) {
        getRedisTemplate().opsForValue().set(key, value, expire, timeUnit);
    }

    /**
     * 设置某个key的有效期
     *
     * @param key      key
     * @param expire   有效期长度
     * @param timeUnit 有效期单位
     * @return java.lang.Boolean
     */
    public static Boolean expire(Object key, long expire, TimeUnit timeUnit) {
        return getRedisTemplate().expire(key, expire, timeUnit);
    }

    /**
     * 若key存在且没有有效期则设置有效期，已有有效期的key保持不变
     *
     * @param key      key
     * @param expire   有效期长度
     * @param timeUnit 有效期单位
     * @return java.lang.Boolean
     */
    public static Boolean expireIfInexistence(Object key, long expire, TimeUnit timeUnit) {
        // TTL is -1 for a key without expiry and -2 for a missing key, for which expire returns false.
        return getRedisTemplate().getExpire(key) >= 0 ? true : getRedisTemplate().expire(key, expire, timeUnit);
    }

    /**
     * 设置某个key在指定的时间过期
     *
     * @param key      key
     * @param expireAt 到期时间
     * @return java.lang.Boolean
     */
    public static Boolean expireAt(Object key, Date expireAt) {
        return getRedisTemplate().expireAt(key, expireAt);
    }

    /**
     * 获取key
     *
     * @param key 键
     * @return 值
     */
    public static Object get(Object key) {
        return getRedisTemplate().opsForValue().get(key);
    }

    /**
     * 判断key是否存在
     *
     * @param key 键
     * @return 是否存在
     */
    public static boolean exists(Object key) {
        return getRedisTemplate().hasKey(key);
    }

    /**
     * 删除key
     *
     * @param key 要删除的key
     * @return boolean
     */
    public static boolean delete(Object key) {
        getRedisTemplate().delete(key);
        // Reports whether the key is gone after the delete, not whether this call removed it.
        return !exists(key);
    }

    /**
     * 获取 【Map类型的】key
     */
    public static Map<Object, Object> entries(Object key) {
        return getRedisTemplate().opsForHash().entries(key);
    }

    /**
     * 设置 【Map类型的】指定key的指定项值
     *
     * @param key          「Map类型的」key
     * @param hashKey      项key
     * @param hashKeyValue key value
     */
    public static void put(Object key, Object hashKey, Object hashKeyValue) {
        getRedisTemplate().opsForHash().put(key, hashKey, hashKeyValue);
    }

    /**
     * 【批量】设置 【Map类型的】指定key的对应项值
     *
     * @param key key
     * @param map 待设置的 【Map】
     */
    @SuppressWarnings("unchecked")
    public static void putAll(Object key, Map<?, ?> map) {
        RedisTemplate redisTemplate = getRedisTemplate();
        // An empty map returns before anything is sent, since HMSET needs at least one field.
        if (map.isEmpty()) {
            return;
        }
        // Keys and fields are serialized with the template's own serializers, so the stored bytes
        // match what opsForHash() reads back.
        final byte[] rawKey = redisTemplate.getKeySerializer().serialize(key);
        Map<byte[], byte[]> hashes;
        if (map instanceof ConcurrentHashMap) {
            hashes = new ConcurrentHashMap<>(map.size());
        } else {
            // LinkedHashMap keeps the caller's iteration order for the fields sent.
            hashes = new LinkedHashMap<>(map.size());
        }
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            hashes.put(redisTemplate.getHashKeySerializer().serialize(entry.getKey()), redisTemplate.getHashValueSerializer().serialize(entry.getValue()));
        }
        redisTemplate.execute((RedisCallback<Object>) connection -> {
            connection.hMSet(rawKey, hashes);
            return null;
        }, true);
    }

    /**
     * 自增
     *
     * @param key key
     */
    public static Long increment(Object key) {
        // INCRBY on a missing key starts from 0, so the first call returns 1.
        return getRedisTemplate().opsForValue().increment(key, 1L);
    }

    /**
     * 自增 自定义步长
     *
     * @param key   key
     * @param delta 步长
     */
    public static Long increment(Object key, Long delta) {
        return getRedisTemplate().opsForValue().increment(key, delta);
    }

    /**
     * 自减
     *
     * @param key key
     */
    public static Long decrease(Object key) {
        // Implemented as an increment by -1, so a missing key becomes -1.
        return getRedisTemplate().opsForValue().increment(key, -1L);
    }

    /**
     * 【批量】写入redis
     *
     * @param entries 待写入数据
     * @return 成功写入数量
     */
    @SuppressWarnings("unchecked")
    public static Integer pipeLinedSet(Map<Object, Object> entries) {
        RedisTemplate redisTemplate = getRedisTemplate();
        List<Object> resultList = redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            for (Map.Entry<Object, Object> entry : entries.entrySet()) {
                connection.set(redisTemplate.getKeySerializer().serialize(entry.getKey()), redisTemplate.getValueSerializer().serialize(entry.getValue()));
            }
            return null;
        });
        // One reply per SET, so this counts the replies returned, one for each entry sent.
        return resultList.size();
    }

    /**
     * 【批量】从redis获取Key 仅返回非空返回值的key
     *
     * @param keys key set
     * @return 存在的key
     */
    @SuppressWarnings("unchecked")
    public static Map<Object, Object> pipeLinedGet(Set<Object> keys) {
        // The array fixes one iteration order, so reply i matches keysArray[i].
        Object[] keysArray = keys.toArray();
        RedisTemplate redisTemplate = getRedisTemplate();
        List<Object> resultList = redisTemplate.executePipelined((RedisCallback<Object>) connection -> {
            for (Object key : keysArray) {
                connection.get(redisTemplate.getKeySerializer().serialize(key));
            }
            return null;
        });
        Map<Object, Object> resultMap = new HashMap<>();
        for (int i = 0; i < keysArray.length; i++) {
            // A missing key yields a null reply and is left out, so absent keys and null replies
            // look the same to the caller.
            if (null != resultList.get(i)) {
                resultMap.put(keysArray[i], resultList.get(i));
            }
        }
        return resultMap;
    }

    /**
     * 根据模糊值获取key
     *
     * @param pattern 模糊值
     * @return java.util.Set&lt;java.lang.Object&gt;
     */
    public static Set<Object> getKeysByPattern(String pattern) {
        return getRedisTemplate().keys(pattern);
    }

    /**
     * 【批量】删除与指定模式相匹配的key
     * 注意：建议随用随删
     *
     * @param pattern 模糊值
     */
    public static void deleteByPattern(String pattern) {
        RedisTemplate redisTemplate = getRedisTemplate();
        Set<String> keys = redisTemplate.keys(pattern);
        redisTemplate.delete(keys);
    }

    /**
     * 【乐观锁】加锁：若不存在，则设置
     *
     * @param key      key
     * @param keyValue key Value
     * @return java.lang.Boolean
     */
    public static boolean setNX(Object key, Object keyValue) {
        return getRedisTemplate().opsForValue().setIfAbsent(key, keyValue);
    }

    /**
     * 【乐观锁】加锁：若不存在，则设置，并设置有效期
     *
     * @param key      key
     * @param keyValue key Value
     * @param expire   key 有效期长度
     * @param timeUnit key 有效期单位
     * @return java.lang.Boolean
     */
    public static boolean setNX(Object key, Object keyValue, long expire, TimeUnit timeUnit) {
        RedisTemplate redisTemplate = getRedisTemplate();
        Boolean result = (Boolean) redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            // SET with NX and EX sets the value and its expiry in one command, so the key never
            // exists without a TTL.
            Object obj = connection.execute("set", redisTemplate.getKeySerializer().serialize(key),
                    redisTemplate.getValueSerializer().serialize(keyValue), "NX".getBytes(), "EX".getBytes(), redisTemplate.getValueSerializer().serialize(timeUnit.toSeconds(expire)));
            // SET NX replies null when the key already exists, so a non-null reply means this call
            // took the key.
            return obj != null;
        });
        // A null result from execute counts as not acquired.
        return result == null ? false : result;
    }

    /**
     * 获取指定key的生存时间
     *
     * @param key key
     * @return 生存时间
     */
    public static int getExpireHours(Object key) {
        // Truncated to whole hours, e.g. 90 minutes left gives 1; Redis reports -1 for no expiry
        // and -2 for a missing key.
        return getRedisTemplate().getExpire(key, TimeUnit.HOURS).intValue();
    }

    /**
     * 获取指定key的生存时间
     *
     * @param key key
     * @return 剩余生存时间
     */
    public static Long getExpireMinutes(Object key) {
        return getRedisTemplate().getExpire(key, TimeUnit.MINUTES);
    }

    /**
     * 获取hash中的所有键值对
     *
     * @param key key
     * @return java.util.Map
     */
    public static Map hGetAll(Object key) {
        return getRedisTemplate().opsForHash().entries(key);
    }

    /**
     * 获取hash中指定项的值
     *
     * @param key     key
     * @param hashKey key-value的键，类似于 HashMap中的key
     * @return java.lang.Object
     */
    public static Object hGet(Object key, Object hashKey) {
        return getRedisTemplate().opsForHash().get(key, hashKey);
    }

    /**
     * 判断hash中是有指定项的key是否存在
     *
     * @param key     key
     * @param hashKey key-value的键，类似于 HashMap中的key
     * @return boolean
     */
    public static boolean hExists(Object key, Object hashKey) {
        return getRedisTemplate().opsForHash().hasKey(key, hashKey);
    }

    /**
     * 删除hash中的指定项
     *
     * @param key     key
     * @param hashKey key-value的键，类似于 HashMap中的key
     * @return java.lang.Long
     */
    public static Long hDelete(Object key, Object hashKey) {
        return getRedisTemplate().opsForHash().delete(key, hashKey);
    }

    /**
     * List类型，有序列表的左推入（队列）
     *
     * @param key   key
     * @param value queue value
     * @return java.lang.Long
     */
    public static Long lpush(Object key, Object value) {
        return getRedisTemplate().opsForList().leftPush(key, value);
    }

    /**
     * List类型，有序列表的【批量】左推入（队列）可变长度参数
     *
     * @param key key
     * @param arr value 数组
     * @return java.lang.Long
     */
    public static Long lpushAll(Object key, Object... arr) {
        return getRedisTemplate().opsForList().leftPushAll(key, arr);
    }

    /**
     * List类型，有序列表的【批量】左推入（队列）
     *
     * @param key    key
     * @param values value 集合
     * @return java.lang.Long
     */
    public static Long lpushAll(Object key, Collection<Object> values) {
        return getRedisTemplate().opsForList().leftPushAll(key, values);
    }

    /**
     * List类型，有序列表的右推出（栈）
     *
     * @param key key
     * @return java.lang.Object
     */
    public static Object rpop(Object key) {
        return getRedisTemplate().opsForList().rightPop(key);
    }

    /**
     * List类型，阻塞式的右推出（栈）
     *
     * @param key     key
     * @param timeout 【阻塞】超时时间
     * @return elements
     */
    @SuppressWarnings("unchecked")
    public static Object brpop(Object key, long timeout, TimeUnit timeUnit) {
        RedisTemplate redisTemplate = getRedisTemplate();
        List<Object> pipeLinedResult = redisTemplate.executePipelined((RedisCallback<List<byte[]>>) connection -> {
            // The timeout is truncated to whole seconds; with Redis BRPOP a value of 0 blocks with
            // no limit.
            List<byte[]> r = connection.bRPop((int) timeUnit.toSeconds(timeout), redisTemplate.getKeySerializer().serialize(key));
            return null == r || r.isEmpty() ? null : r;
        });
        // BRPOP replies with a two-element list of key and value, so index 1 is the popped value;
        // a timeout gives null.
        return pipeLinedResult.isEmpty() || pipeLinedResult.get(0) == null ? null : ((List) pipeLinedResult.get(0)).get(1);
    }

    /**
     * 推送订阅消息
     *
     * @param channel 频道
     * @param message message
     */
    public static void publish(String channel, Object message) {
        getRedisTemplate().convertAndSend(channel, message);
    }

}
