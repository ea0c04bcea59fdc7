/*
 * Runs a supplier while holding a Redisson lock named "LOCK-" plus the key. syncLock waits as long
 * as needed and holds the lock for leaseTime seconds (default 20), while lock gives up after
 * waitTime seconds (default 5). Both paths go through executeWithLock, which releases the lock
 * only when it was acquired and is still held by the calling thread.
 */
package com.af.v4.system.common.redis.utils;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DistributedLockUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(DistributedLockUtil.class);

    // 默认获取锁时间
    private static final int DEFAULT_WAIT_TIME = 5; // 5秒
    // 默认租赁时间
    private static final int DEFAULT_LEASE_TIME = 20; // 20秒

    private final RedissonClient redissonClient;

    public DistributedLockUtil(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    // 同步锁
    public <T> T syncLock(String key, Integer leaseTime, Supplier<T> supplier) {
        try {
            // The blocking branch calls lock() and never reads this 0 wait time; the checked
            // exception is wrapped so callers don't have to declare it.
            return executeWithLock(key, 0, leaseTime, supplier, true);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // 异步锁（等待时间超时抛出异常）
    public <T> T lock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier) throws InterruptedException {
        return executeWithLock(key, waitTime, leaseTime, supplier, false);
    }

    // 同步锁（使用默认租赁时间）
    public <T> T syncLock(String key, Supplier<T> supplier) {
        return syncLock(key, DEFAULT_LEASE_TIME, supplier);
    }

    // 异步锁（使用默认等待和租赁时间）
    public <T> T lock(String key, Supplier<T> supplier) throws InterruptedException {
        return lock(key, DEFAULT_WAIT_TIME, DEFAULT_LEASE_TIME, supplier);
    }

    // 统一的锁执行逻辑
    private <T> T executeWithLock(String key, Integer waitTime, Integer leaseTime, Supplier<T> supplier, boolean isBlocking) throws InterruptedException {
        // For example, key "order" locks the Redis object "LOCK-order".
        RLock lock = redissonClient.getLock("LOCK-" + key);
        boolean isLock = false;
        try {
            // 尝试获取锁
            if (isBlocking) {
                lock.lock(leaseTime, TimeUnit.SECONDS);
                isLock = true;
            } else {
                // Returns false when the lock isn't free within waitTime seconds; after leaseTime
                // seconds Redis frees it automatically.
                isLock = lock.tryLock(waitTime, leaseTime, TimeUnit.SECONDS);
            }
            if (isLock) {
                // 执行业务逻辑
                return supplier.get();
            } else {
                // A timeout is raised as the same checked type as a real interrupt, so the catch
                // below logs it and rethrows it.
                throw new InterruptedException("获取锁超时，未能获取到锁：" + key);
            }
        } catch (InterruptedException e) {
            LOGGER.error("锁操作失败：{}，原因：{}", lock.getName(), e.getMessage());
            throw e;
        } finally {
            //如果是自己获得的锁
            if (isLock) {
                //仅且自己在执行的线程
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }
    }
}
