/*
 * Method annotation configuring a cached Redis read: key and command, an expiry time with its
 * unit, a wait for other loaders, how long empty results persist, a TTL refresh threshold and a
 * database index.
 */
package shz.spring.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 查询redis缓存,未命中时执行方法并缓存结果
 */
@Target(ElementType.METHOD)
public @interface GetRedisCache {
    String key();

    GetJco operate() default GetJco.GET;

    /**
     * 过期时间,0表示不过期
     */
    long time() default 0L;

    TimeUnit unit() default TimeUnit.MILLISECONDS;

    /**
     * 等待其他线程加载缓存的毫秒数
     */
    long timeoutMillis() default 2000L;

    /**
     * 空缓存保留的秒数
     */
    int nullKeySeconds() default 120;

    /**
     * 剩余过期毫秒数小于该值时刷新过期时间
     */
    long ttlRefreshMillis() default 0L;

    /**
     * 库,-1表示配置的库
     */
    int db() default -1;
}
