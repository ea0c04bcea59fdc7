package com.af.v4.system.common.redis;

import com.af.v4.system.common.redis.utils.DistributedLockUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RBucket;
import org.redisson.api.RKeys;
import org.redisson.api.RMap;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.options.KeysScanOptions;
import org.redisson.codec.JsonJacksonCodec;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Redis工具类，基于Redisson实现
 */
@Component
public class RedisService {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisService.class);

    private final RedissonClient redissonClient;
    private final DistributedLockUtil distributedLockUtil;

    public RedisService(RedissonClient redissonClient, DistributedLockUtil distributedLockUtil) {
        this.redissonClient = redissonClient;
        this.distributedLockUtil = distributedLockUtil;
    }

    /**
     * 设置缓存（永不过期）
     *
     * @param key   键
     * @param value 值
     * @param <T>   值类型
     */
    public <T> void set(String key, T value) {
        set(key, value, -1);
    }

    /**
     * 设置缓存（带过期时间）
     *
     * @param key        键
     * @param value      值
     * @param timeoutSec 过期时间（秒）
     * @param <T>        值类型
     */
    public <T> void set(String key, T value, Object timeoutSec) {
        // JSON objects and arrays are stored as their string form, and get() turns a string
        // wrapped in braces or brackets back into a JSONObject or JSONArray.
        @SuppressWarnings("unchecked")
        T realValue = ((value instanceof JSONObject || value instanceof JSONArray) && value.toString() != null)
                ? (T) value.toString()
                : value;
        // timeoutSec may be any value whose text is a whole number, such as Integer 60 or String
        // "60". Non-numeric text throws NumberFormatException before anything is written.
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());

        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        // Zero or negative means no expiry. The two-argument overload passes -1.
        if (timeoutSecValue > 0) {
            rBucket.set(realValue, Duration.ofSeconds(timeoutSecValue));
        } else {
            rBucket.set(realValue);
        }
    }

    /**
     * 设置Hash（永不过期）
     *
     * @param hashKey 哈希键
     * @param value   值Map
     * @param <T>     值类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value) {
        setHash(hashKey, value, -1);
    }

    /**
     * 设置Hash（带过期时间）
     *
     * @param hashKey    哈希键
     * @param value      值Map
     * @param timeoutSec 过期时间（秒）
     * @param <T>        值类型
     */
    public <T> void setHash(String hashKey, Map<String, T> value, Object timeoutSec) {
        long timeoutSecValue = Long.parseLong(timeoutSec.toString());
        // Uses the client's default codec, unlike set() and get(), so hash entries are not encoded
        // the same way as bucket values.
        RMap<String, T> rMap = redissonClient.getMap(hashKey);
        rMap.putAll(value);
        // The expiry covers the whole hash, including entries that were already there. With a
        // timeout of 0 or less, any existing expiry is left as it is.
        if (timeoutSecValue > 0) {
            rMap.expire(Duration.ofSeconds(timeoutSecValue));
        }
    }

    /**
     * 获取Hash
     *
     * @param hashKey 哈希键
     * @return JSONObject
     */
    public JSONObject getHash(String hashKey) {
        // Copies every entry into a new JSONObject. A missing hash gives an empty object.
        return new JSONObject(redissonClient.getMap(hashKey));
    }

    public <T> T getHash(String hashKey, String key) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        return map.get(key);
    }

    /**
     * 设置Hash键值
     *
     * @param hashKey 哈希键
     * @param key     键
     * @param value   值
     */
    public <T> void setHashKey(String hashKey, String key, T value) {
        RMap<String, T> map = redissonClient.getMap(hashKey);
        map.put(key, value);
    }

    /**
     * 删除Hash键值
     *
     * @param hashKey 哈希键
     * @param key     键
     */
    public void deleteHashKey(String hashKey, String key) {
        redissonClient.getMap(hashKey).remove(key);
    }

    /**
     * 检查Hash中某个键是否存在
     *
     * @param hashKey 哈希键
     * @param key     键
     * @return 是否存在
     */
    public Boolean hasHashKey(String hashKey, String key) {
        return redissonClient.getMap(hashKey).containsKey(key);
    }

    /**
     * 同步执行分布式锁（永不超时）
     *
     * @param key      锁名
     * @param leaseTime 租赁时间（秒）
     * @param supplier 执行逻辑
     * @param <T>      返回值类型
     * @return 执行结果
     */
    public <T> T syncLock(String key, Integer leaseTime, Supplier<T> supplier) {
        // Waits without limit for the lock. The lock is released automatically after leaseTime
        // seconds, even if the supplier is still running.
        return distributedLockUtil.syncLock(key, leaseTime, supplier);
    }

    /**
     * 同步执行分布式锁（永不超时）
     *
     * @param key      锁名
     * @param supplier 执行逻辑
     * @param <T>      返回值类型
     * @return 执行结果
     */
    public <T> T syncLock(String key, Supplier<T> supplier) {
        return distributedLockUtil.syncLock(key, supplier);
    }

    /**
     * 异步获取分布式锁
     *
     * @param key       锁名
     * @param waitTime  等待时间（秒）
     * @param leaseTime 租赁时间（秒）
     * @param supplier  执行逻辑
     * @param <T>       返回值类型
     * @return 执行结果
     * @throws InterruptedException 超时异常
     */
    public <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) throws InterruptedException {
        // Waits at most waitTime seconds. A timeout is also reported as InterruptedException.
        return distributedLockUtil.lock(key, waitTime, leaseTime, supplier);
    }

    /**
     * 异步获取分布式锁（默认参数）
     *
     * @param key      锁名
     * @param supplier 执行逻辑
     * @param <T>      返回值类型
     * @return 执行结果
     * @throws InterruptedException 超时异常
     */
    public <T> T lock(String key, Supplier<T> supplier) throws InterruptedException {
        return distributedLockUtil.lock(key, supplier);
    }

    /**
     * 异步获取分布式锁
     *
     * @param key       锁名
     * @param waitTime  等待时间（秒）
     * @param leaseTime 租赁时间（秒）
     * @param runnable  执行逻辑
     * @throws InterruptedException 超时异常
     */
    public void lock(String key, Integer waitTime, Integer leaseTime, Runnable runnable) throws InterruptedException {
        // The Runnable is adapted to a Supplier that returns null.
        lock(key, waitTime, leaseTime, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 异步获取分布式锁（默认参数）
     *
     * @param key      锁名
     * @param runnable 执行逻辑
     * @throws InterruptedException 超时异常
     */
    public void lock(String key, Runnable runnable) throws InterruptedException {
        lock(key, () -> {
            runnable.run();
            return null;
        });
    }

    /**
     * 获取缓存
     *
     * @param key 键
     * @param <T> 值类型
     * @return 值
     */
    public <T> T get(String key) {
        RBucket<T> rBucket = redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE);
        T result = rBucket.get();
        // Every stored string that starts with "{" and ends with "}" (or "[" and "]") is parsed,
        // even if it was saved as plain text. Malformed content throws JSONException.
        if (result instanceof String resultStr) {
            if (resultStr.startsWith("{") && resultStr.endsWith("}")) {
                @SuppressWarnings("unchecked")
                T jsonObject = (T) new JSONObject(resultStr);
                result = jsonObject;
            } else if (resultStr.startsWith("[") && resultStr.endsWith("]")) {
                @SuppressWarnings("unchecked")
                T jsonArray = (T) new JSONArray(resultStr);
                result = jsonArray;
            }
        }
        return result;
    }

    /**
     * 判断key是否存在
     *
     * @param key 键
     * @return 是否存在
     */
    public boolean hasKey(String key) {
        return redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).isExists();
    }

    /**
     * 删除单个key
     *
     * @param key 键
     */
    public void delete(String key) {
        redissonClient.getBucket(key, JsonJacksonCodec.INSTANCE).delete();
    }

    /**
     * 批量删除key
     *
     * @param keys 键集合
     */
    public void deleteList(Iterable<String> keys) {
        // Each key is deleted by its own call, so a failure partway through leaves the earlier
        // keys already deleted.
        keys.forEach(this::delete);
    }

    /**
     * 批量删除key
     *
     * @param keys JSONArray（键列表）
     */
    public void deleteList(JSONArray keys) {
        List<String> deleteIds = new ArrayList<>(keys.length());
        // Elements are converted with toString(), so a number 12 becomes the key "12".
        keys.forEach(item -> deleteIds.add(item.toString()));
        deleteList(deleteIds);
    }

    /**
     * 根据模式获取key集合
     *
     * @param pattern 模式
     * @return key集合
     */
    public Iterable<String> getKeys(String pattern) {
        RKeys keys = redissonClient.getKeys();
        return keys.getKeys(KeysScanOptions.defaults().pattern(pattern));
    }

    /**
     * 获取Topic
     *
     * @param topicName 主题名称
     * @return RTopic
     */
    public RTopic getTopic(String topicName) {
        return this.redissonClient.getTopic(topicName, JsonJacksonCodec.INSTANCE);
    }

    public RBlockingQueue<String> getBlockingQueue(String queueName) {
        return redissonClient.getBlockingQueue(queueName);
    }

}
