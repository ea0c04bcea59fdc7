/*
 * Builds a Spring context holding a single-server Redisson client and the library's scanned beans,
 * then stores the JSON object given on the command line under a key for 60 and reads it back,
 * printing the value's runtime class. Closing the context also shuts the client down.
 */
package com.af.v4.system.common.redis;

import org.json.JSONObject;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：应用如何接入本库。用法：RedisServiceExample &lt;key&gt; &lt;JSON对象&gt;
 */
public class RedisServiceExample {

    /**
     * 创建应用上下文：注册连接到 redis.address 的 RedissonClient，并扫描本库的包
     */
    public static AnnotationConfigApplicationContext createContext() {
        Config config = new Config();
        // The address comes from the redis.address system property and falls back to the local
        // default port.
        config.useSingleServer().setAddress(System.getProperty("redis.address", "redis://127.0.0.1:6379"));
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Naming shutdown as the destroy method lets the try-with-resources in main release the
        // client's connections.
        context.registerBean(RedissonClient.class, () -> Redisson.create(config),
                definition -> definition.setDestroyMethodName("shutdown"));
        context.scan("com.af.v4.system.common.redis");
        context.refresh();
        return context;
    }

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = createContext()) {
            RedisService redisService = context.getBean(RedisService.class);
            // args[1] must parse as a JSON object, or the JSONObject constructor throws before
            // anything is written.
            redisService.set(args[0], new JSONObject(args[1]), 60);
            Object value = redisService.get(args[0]);
            System.out.println(args[0] + " = " + value + " (" + value.getClass().getName() + ")");
        }
    }
}
