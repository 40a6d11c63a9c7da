/*
 * Mutable holder for one cached call's settings, read by CacheManager and its subclasses. It holds
 * the operation, the key and extra key prefixes, and the expiry. It also holds how long to wait
 * for another loader, how long null results are kept, and the threshold for extending expiry.
 */
package shz.core.cache;

import java.util.concurrent.TimeUnit;

/**
 * 缓存参数,生成代码按注解设置(默认值与注解的默认值一致)
 */
public class CacheParam {
    /**
     * 操作(枚举常量)
     */
    private Object operate;
    private String key;
    /**
     * 同时删除的key前缀
     */
    private String[] keys;
    /**
     * 过期时间,0表示不过期
     */
    private long time;
    /**
     * Applies to time only; the other durations carry their unit in their names.
     */
    private TimeUnit unit = TimeUnit.MILLISECONDS;
    /**
     * 等待其他线程加载缓存的毫秒数
     */
    private long timeoutMillis = 2000L;
    /**
     * 空缓存保留的秒数
     */
    private int nullKeySeconds = 120;
    /**
     * 剩余过期毫秒数小于该值时刷新过期时间,0表示不刷新
     */
    private long ttlRefreshMillis;

    public Object getOperate() {
        return operate;
    }

    public void setOperate(Object operate) {
        this.operate = operate;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String[] getKeys() {
        // Returns the stored array itself, not a copy.
        return keys;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public TimeUnit getUnit() {
        return unit;
    }

    public void setUnit(TimeUnit unit) {
        this.unit = unit;
    }

    public long getTimeoutMillis() {
        // CacheManager polls for at most this long before loading the value itself.
        return timeoutMillis;
    }

    public void setTimeoutMillis(long timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public int getNullKeySeconds() {
        return nullKeySeconds;
    }

    public void setNullKeySeconds(int nullKeySeconds) {
        this.nullKeySeconds = nullKeySeconds;
    }

    public long getTtlRefreshMillis() {
        // Compared against the remaining ttlMillis on each hit; it only takes effect when time is
        // also positive.
        return ttlRefreshMillis;
    }

    public void setTtlRefreshMillis(long ttlRefreshMillis) {
        this.ttlRefreshMillis = ttlRefreshMillis;
    }
}
