/*
 * Drives cached reads and cache-updating writes around a supplier, leaving storage to subclasses.
 * For a get, it returns null for keys known to be absent and serves a non-empty stored value,
 * extending its expiry when it is close to lapsing. Otherwise one caller wins setPossibleNull and
 * loads the value while the rest poll for its result. Other operations run the supplier first and
 * then hand the result to after.
 */
package shz.core.cache;

import java.util.function.Consumer;
import java.util.function.Supplier;

import shz.core.NullHelp;

/**
 * 缓存执行流程(防穿透,防击穿),存储由子类实现
 */
public abstract class CacheManager {
    protected abstract boolean isGet(CacheParam param);

    /**
     * 确定不存在的key
     */
    protected abstract boolean notMatch(CacheParam param);

    /**
     * 是否为null缓存时间内
     */
    protected abstract boolean isNull(CacheParam param);

    protected abstract Object get(CacheParam param);

    /**
     * 剩余过期毫秒数,负数表示不过期或不存在
     */
    protected abstract long ttlMillis(CacheParam param);

    /**
     * 刷新过期时间
     */
    protected abstract void refresh(CacheParam param);

    /**
     * 仅当没有时才会设置,成功的调用方负责加载
     */
    protected abstract boolean setPossibleNull(CacheParam param);

    protected abstract void setNull(CacheParam param);

    protected abstract void removePossibleNull(CacheParam param);

    /**
     * 执行后:查询则缓存结果,删除则删除缓存
     */
    protected abstract void after(CacheParam param, Object response);

    @SuppressWarnings("unchecked")
    public <T> T execute(CacheParam param, Supplier<T> supplier) {
        if (!isGet(param)) {
            T response = supplier.get();
            after(param, response);
            return response;
        }
        // Known-absent and null-cached keys return null without running the supplier.
        if (notMatch(param) || isNull(param)) {
            return null;
        }
        Object value = get(param);
        // Empty strings, collections, maps and arrays count as misses, the same as null.
        if (NullHelp.nonEmpty(value)) {
            if (param.getTtlRefreshMillis() > 0 && param.getTime() > 0) {
                long ttl = ttlMillis(param);
                // With ttlRefreshMillis 3000, a remaining ttl of 1200 triggers refresh, while 5000
                // or a negative ttl does not.
                if (ttl >= 0 && ttl < param.getTtlRefreshMillis()) {
                    refresh(param);
                }
            }
            return (T) value;
        }
        // The winner loads and caches the value. The finally block clears its marker even when the
        // supplier throws, so waiters are not left stuck.
        if (setPossibleNull(param)) {
            try {
                T response = supplier.get();
                if (NullHelp.isEmpty(response)) {
                    setNull(param);
                }
                after(param, response);
                return response;
            } finally {
                removePossibleNull(param);
            }
        }
        // 等待加载的调用方,超时则自行执行
        long deadline = System.currentTimeMillis() + param.getTimeoutMillis();
        // Waiting callers poll every 20 ms; the default 2000 ms timeout allows about 100 checks.
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            if (NullHelp.nonEmpty(value = get(param))) {
                return (T) value;
            }
            if (isNull(param)) {
                return null;
            }
        }
        // On timeout or interrupt, the supplier runs directly and its result is not cached.
        return supplier.get();
    }

    public void execute(CacheParam param, Consumer<Void> consumer) {
        // The consumer's result is always null, so a get through this overload that reaches the
        // load step marks the key with setNull.
        execute(param, () -> {
            consumer.accept(null);
            return null;
        });
    }
}
