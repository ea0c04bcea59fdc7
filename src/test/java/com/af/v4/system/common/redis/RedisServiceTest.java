/*
 * Integration tests that run against a live Redis through the example's context and exercise plain
 * values, key patterns, deletes, hashes, locks, topics and blocking queues. Every key sits under a
 * per-run random prefix, so concurrent runs do not collide and teardown can remove them all by
 * pattern. The lock tests rely on two helpers: one holds a lock on a background thread until a
 * latch is released, and the other tries the lock elsewhere with a one-second wait.
 */
package com.af.v4.system.common.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RedissonClient;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 需要本机 127.0.0.1:6379 上的 Redis（或系统属性 redis.address 指定的地址）
 */
class RedisServiceTest {

    private static final String PREFIX = "redis-service-test:" + UUID.randomUUID() + ":";

    private static AnnotationConfigApplicationContext context;
    private static RedissonClient redissonClient;
    private static RedisService redisService;

    @BeforeAll
    static void startContext() {
        context = RedisServiceExample.createContext();
        redissonClient = context.getBean(RedissonClient.class);
        redisService = context.getBean(RedisService.class);
    }

    @AfterAll
    static void closeContext() {
        // Keys are deleted before the context closes, because closing shuts down the client.
        redissonClient.getKeys().deleteByPattern(PREFIX + "*");
        context.close();
    }

    private static long ttlMillis(String key) {
        // Redisson reports -1 for a key without expiry and -2 for a missing key, so both fail the
        // positive check below.
        return redissonClient.getKeys().remainTimeToLive(key);
    }

    private static void assertExpiresWithin60s(String key) {
        long ttl = ttlMillis(key);
        assertTrue(ttl > 0 && ttl <= 60_000, "ttl " + ttl);
    }

    /** 在另一线程中持有锁，直到返回的 latch 被释放 */
    private static CountDownLatch holdLock(String name) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // The holder signals that it holds the lock and then blocks for up to 30 seconds until the
        // caller counts down the returned latch.
        CompletableFuture.runAsync(() -> redisService.syncLock(name, () -> {
            held.countDown();
            try {
                return release.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        // This returns only once the lock is really taken, so callers can count on contention.
        assertTrue(held.await(10, TimeUnit.SECONDS));
        return release;
    }

    /** 在另一线程中以 1 秒等待时间执行 lock，超时返回 "timed out" */
    private static String lockElsewhere(String name, Supplier<String> supplier) throws Exception {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return redisService.lock(name, 1, 5, supplier);
            } catch (InterruptedException e) {
                // The test expects a wait timeout to surface as InterruptedException, which is
                // mapped here to this marker string.
                return "timed out";
            }
        }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void cachesValuesWithAndWithoutExpiry() {
        redisService.set(PREFIX + "string", "hello");
        assertEquals("hello", redisService.get(PREFIX + "string"));
        // A value set without an expiry has no TTL.
        assertEquals(-1, ttlMillis(PREFIX + "string"));

        // The expiry is passed here as a numeric string.
        redisService.set(PREFIX + "int", 42, "60");
        // The stored Integer comes back as an Integer, so the stored type is kept.
        assertEquals(42, (Integer) redisService.get(PREFIX + "int"));
        assertExpiresWithin60s(PREFIX + "int");

        JSONObject object = new JSONObject().put("name", "a").put("list", new JSONArray().put(1).put("x"));
        redisService.set(PREFIX + "object", object);
        // assertInstanceOf returns the cast value, and similar compares the JSON structure,
        // including the nested mixed-type array.
        assertTrue(object.similar(assertInstanceOf(JSONObject.class, redisService.get(PREFIX + "object"))));

        JSONArray array = new JSONArray().put(object).put(2);
        redisService.set(PREFIX + "array", array, 60);
        assertTrue(array.similar(assertInstanceOf(JSONArray.class, redisService.get(PREFIX + "array"))));

        // A non-numeric expiry throws, and the next line shows that nothing was written, so the
        // expiry is parsed before the write.
        assertThrows(NumberFormatException.class, () -> redisService.set(PREFIX + "bad", "x", "soon"));
        assertFalse(redisService.hasKey(PREFIX + "bad"));
        assertNull(redisService.get(PREFIX + "missing"));
    }

    @Test
    void findsKeysByPattern() {
        String prefix = PREFIX + "pattern:";
        redisService.set(prefix + "a", 1);
        redisService.set(prefix + "b", 2);
        // This key lies outside the pattern and checks that the match excludes it.
        redisService.set(PREFIX + "other", 3);
        Set<String> found = new HashSet<>();
        redisService.getKeys(prefix + "*").forEach(found::add);
        assertEquals(Set.of(prefix + "a", prefix + "b"), found);
    }

    @Test
    void checksAndDeletesKeys() {
        redisService.set(PREFIX + "one", "v");
        assertTrue(redisService.hasKey(PREFIX + "one"));
        redisService.delete(PREFIX + "one");
        assertFalse(redisService.hasKey(PREFIX + "one"));

        redisService.set(PREFIX + "l1", "v");
        redisService.set(PREFIX + "l2", "v");
        redisService.deleteList(List.of(PREFIX + "l1", PREFIX + "l2"));
        assertFalse(redisService.hasKey(PREFIX + "l1") || redisService.hasKey(PREFIX + "l2"));

        // A numeric key checks that deleteList accepts a JSONArray holding non-string elements and
        // matches each key by its string form.
        long number = System.nanoTime();
        redisService.set(PREFIX + "j1", "v");
        redisService.set(String.valueOf(number), "v");
        redisService.deleteList(new JSONArray().put(PREFIX + "j1").put(number));
        assertFalse(redisService.hasKey(PREFIX + "j1"));
        assertFalse(redisService.hasKey(String.valueOf(number)));
    }

    @Test
    void keepsHashes() {
        String hash = PREFIX + "hash";
        redisService.setHash(hash, Map.of("a", "1", "b", "2"), 60);
        assertExpiresWithin60s(hash);
        // An expiry of 0 on an existing hash leaves its earlier TTL in place.
        redisService.setHash(hash, Map.of("c", "3"), 0);
        assertTrue(ttlMillis(hash) > 0, "an existing expiry stays");

        assertTrue(new JSONObject(Map.of("a", "1", "b", "2", "c", "3")).similar(redisService.getHash(hash)));
        // A missing hash yields an empty object, not null.
        assertTrue(redisService.getHash(PREFIX + "no-hash").isEmpty());
        assertEquals("2", redisService.getHash(hash, "b"));

        redisService.setHashKey(hash, "d", "4");
        assertTrue(redisService.hasHashKey(hash, "d"));
        assertEquals("4", redisService.getHash(hash, "d"));
        redisService.deleteHashKey(hash, "d");
        assertFalse(redisService.hasHashKey(hash, "d"));
    }

    @Test
    void syncLockWaitsForTheHolder() throws Exception {
        String name = PREFIX + "sync-lock";
        assertEquals("done", redisService.syncLock(name, 10, () -> "done"));

        CountDownLatch release = holdLock(name);
        CompletableFuture<String> second = CompletableFuture.supplyAsync(() -> redisService.syncLock(name, () -> "second"));
        // The pause gives the second caller time to try the lock, and an unfinished future shows
        // that it is blocked.
        Thread.sleep(500);
        assertFalse(second.isDone(), "runs only once the holder releases the lock");
        release.countDown();
        assertEquals("second", second.get(10, TimeUnit.SECONDS));
    }

    @Test
    void lockGivesUpAfterItsWaitTime() throws Exception {
        String name = PREFIX + "lock";
        assertEquals("free", redisService.lock(name, () -> "free"));
        AtomicBoolean ran = new AtomicBoolean();
        // The Runnable form runs the action once under the lock.
        redisService.lock(name, () -> ran.set(true));
        assertTrue(ran.getAndSet(false));
        redisService.lock(name, 1, 5, () -> ran.set(true));
        assertTrue(ran.getAndSet(false));

        CountDownLatch release = holdLock(name);
        assertEquals("timed out", lockElsewhere(name, () -> {
            ran.set(true);
            return "ran";
        }));
        // The supplier never ran because the lock could not be acquired.
        assertFalse(ran.get());
        release.countDown();

        // An exception from the supplier reaches the caller unchanged.
        assertThrows(IllegalStateException.class, () -> redisService.lock(name, 5, 5, () -> {
            throw new IllegalStateException("fails");
        }));
        // Another thread getting the lock within its one-second wait shows the lock was released
        // after the failure.
        assertEquals("free again", lockElsewhere(name, () -> "free again"));
    }

    @Test
    void topicDeliversPublishedMessages() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // addListener returns an id, which is needed later to remove this listener.
        int listener = redisService.getTopic(PREFIX + "topic").addListener(String.class, (channel, message) -> received.add(message));
        redisService.getTopic(PREFIX + "topic").publish("hello");
        assertEquals("hello", received.poll(10, TimeUnit.SECONDS));
        redisService.getTopic(PREFIX + "topic").removeListener(listener);
    }

    @Test
    void blockingQueueKeepsOrder() throws Exception {
        RBlockingQueue<String> queue = redisService.getBlockingQueue(PREFIX + "queue");
        queue.offer("first");
        queue.offer("second");
        assertEquals("first", queue.poll(1, TimeUnit.SECONDS));
        assertEquals("second", queue.poll(1, TimeUnit.SECONDS));
        // Polling an empty queue returns null once the 200 ms wait runs out.
        assertNull(queue.poll(200, TimeUnit.MILLISECONDS));
    }
}
