/*
 * Keeps a process-wide local cache behind the CacheManager hooks, with entries stored in the
 * static cache and expired or invalidated through a time wheel. Reads take the GET path: after()
 * stores a non-empty response with an optional TTL and schedules its removal. Any other operation
 * schedules a deferred delete of the key and of every cached key matching its prefixes.
 * Null-result keys are tracked with timestamps in nullKeys, and possibleNullKeys lets only the
 * first caller claim a key. Because all state is static, each constructor call replaces the cache,
 * bloom filter and time wheel for every instance.
 */
package shz.spring.cache;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.function.Predicate;

import shz.core.NullHelp;
import shz.core.cache.CacheManager;
import shz.core.cache.CacheParam;
import shz.core.structure.BloomFilter;
import shz.core.timewheel.BSTQueueSingleTimeWheel;
import shz.core.tuple.Tuple2;
import shz.spring.BeanContainer;

public class LocalCacheManager extends CacheManager {
    /**
     * Shared by all instances; set only by the constructor, so the static methods below need a
     * manager to have been built first.
     */
    protected static LocalCache<String, Object> cache;

    protected static BloomFilter bloomFilter;

    protected static BSTQueueSingleTimeWheel<Tuple2<String, String[]>> timeWheel;

    /**
     * Maps a key that produced no value to the millisecond time it was recorded; isNull() prunes
     * entries by age.
     */
    protected static ConcurrentSkipListMap<String, Long> nullKeys = new ConcurrentSkipListMap<>(Comparator.comparing(Function.identity()));

    /**
     * Keys claimed through setPossibleNull(); an entry stays until removePossibleNull() drops it.
     */
    protected static Set<String> possibleNullKeys = ConcurrentHashMap.newKeySet(128);

    /**
     * Keys refreshed since their wheel deletion was scheduled; delete(key, keys) consumes one flag
     * to skip one deletion.
     */
    protected static Set<String> flushKeys = ConcurrentHashMap.newKeySet(128);

    /**
     * Seconds that a non-GET invalidation waits on the time wheel before delete(key, keys) runs.
     */
    protected int delaySeconds() {
        return 6;
    }

    /**
     * Hook called by the constructor; returning null makes notMatch() always false.
     */
    protected BloomFilter bloomFilter() {
        return null;
    }

    /**
     * Hook called by the constructor; each due tuple holds a key and optional prefixes that are
     * passed to delete(key, keys).
     */
    protected BSTQueueSingleTimeWheel<Tuple2<String, String[]>> timeWheel() {
        return new BSTQueueSingleTimeWheel<Tuple2<String, String[]>>() {
            @Override
            protected void execute(Iterator<Tuple2<String, String[]>> iterator) {
                iterator.forEachRemaining(tuple2 -> LocalCacheManager.delete(tuple2._1, tuple2._2));
            }
        };
    }

    /**
     * Removes the key and, when prefixes are given, every cached key starting with any of them;
     * for example, prefix "user:" also removes "user:7".
     */
    static void delete(String key, String[] keys) {
        // A refresh() since scheduling re-put the value with a new TTL, so this stale deletion is
        // dropped and the flag is cleared.
        if (flushKeys.contains(key)) {
            // 有flush的操作,忽略删除
            flushKeys.remove(key);
        } else {
            cache.delete(key);

            if (NullHelp.nonEmpty(keys)) {
                cache.delete(k -> {
                    for (String pre : keys) {
                        if (k.startsWith(pre)) {
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
    }

    /**
     * Picks the cache implementation by type; any other value throws UnsupportedOperationException
     * before the static fields are touched.
     */
    public LocalCacheManager(CacheType cacheType, RefType refType, int capacity) {
        switch (cacheType) {
            case MAP:
                cache = new MapCache<>(capacity, refType);
                break;
            case LRU:
                cache = new LruCache<>(capacity, refType);
                break;
            case LFU:
                cache = new LfuCache<>(capacity, refType);
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // Overridable hooks run inside the constructor, so a subclass's own fields are not yet
        // initialised when they execute.
        bloomFilter = bloomFilter();

        timeWheel = timeWheel();
    }

    /**
     * Defaults to a map cache of soft references with capacity 128.
     */
    public LocalCacheManager() {
        this(CacheType.MAP, RefType.SOFT, 128);
    }

    private static volatile LocalCacheManager instance;

    /**
     * Double-checked locking on the volatile field; the instance comes from BeanContainer, with
     * the no-argument constructor as its supplier.
     */
    public static LocalCacheManager getInstance() {
        if (instance == null) {
            synchronized (LocalCacheManager.class) {
                if (instance == null) {
                    instance = BeanContainer.get(LocalCacheManager.class, LocalCacheManager::new);
                }
            }
        }

        return instance;
    }

    public static int size() {
        return cache.size();
    }

    public static Set<String> keys() {
        return cache.keys();
    }

    public static Set<String> keys(Predicate<String> predicate) {
        return cache.keys(predicate);
    }

    public static void delete(String key) {
        cache.delete(key);
    }

    public static void delete(Set<String> keys) {
        cache.delete(keys);
    }

    public static void delete(Predicate<String> predicate) {
        cache.delete(predicate);
    }

    public static void clear() {
        cache.clear();
    }

    @Override
    protected final boolean isGet(CacheParam param) {
        return param.getOperate() == LocalCacheOperate.GET;
    }

    @Override
    protected final boolean isNull(CacheParam param) {
        // Cheap early exit that skips the timestamp sweep when nothing is recorded.
        if (NullHelp.isEmpty(nullKeys)) {
            return false;
        }

        // Cut-off time; with nullKeySeconds 60 and a current time of 1,000,000 ms, max is 940,000
        // and earlier entries expire.
        long max = System.currentTimeMillis() - param.getNullKeySeconds() * 1000;

        // The sweep uses this request's nullKeySeconds for every recorded key, not only the
        // requested one.
        nullKeys.values().removeIf(time -> time < max);

        if (nullKeys.isEmpty()) {
            return false;
        }

        return nullKeys.containsKey(param.getKey());
    }

    @Override
    protected final Object get(CacheParam param) {
        return cache.get(param.getKey());
    }

    @Override
    protected final boolean notMatch(CacheParam param) {
        // True only when a filter is configured and reports that the key has never been added.
        return bloomFilter != null && !bloomFilter.exists(param.getKey());
    }

    @Override
    protected final long ttlMillis(CacheParam param) {
        return cache.ttlMillis(param.getKey());
    }

    @Override
    protected final void refresh(CacheParam param) {
        String key = param.getKey();
        // Flag set before the read, so a wheel deletion that fires during the re-put is skipped
        // rather than evicting the refreshed value.
        flushKeys.add(key);
        Object value = cache.get(key);
        if (value == null) {
            flushKeys.remove(key);
        } else {
            // 重新设置过期时间
            long millis = param.getUnit().toMillis(param.getTime());
            cache.put(key, value, millis);
            // Schedules a fresh deletion for the new TTL in whole seconds; 90,500 ms yields 90.
            timeWheel.push((int) (millis / 1000), Tuple2.apply(key, null));
        }
    }

    @Override
    protected final boolean setPossibleNull(CacheParam param) {
        // Unsynchronised fast path; the locked re-check below ensures only one caller sharing this
        // lock gets true for a key.
        if (possibleNullKeys.contains(param.getKey())) {
            return false;
        }

        synchronized (this) {
            if (possibleNullKeys.contains(param.getKey())) {
                return false;
            }

            possibleNullKeys.add(param.getKey());
        }
        return true;
    }

    @Override
    protected final void setNull(CacheParam param) {
        nullKeys.put(param.getKey(), System.currentTimeMillis());
    }

    @Override
    protected final void removePossibleNull(CacheParam param) {
        possibleNullKeys.remove(param.getKey());
    }

    @Override
    protected final void after(CacheParam param, Object response) {
        if (isGet(param)) {
            // Empty responses are not cached.
            if (NullHelp.isEmpty(response)) {
                return;
            }
            // A positive time stores with a TTL, so 2 minutes gives 120,000 ms and a wheel slot of
            // 120; otherwise the entry is stored with no expiry.
            if (param.getTime() > 0) {
                long millis = param.getUnit().toMillis(param.getTime());
                cache.put(param.getKey(), response, millis);
                if (timeWheel != null) {
                    timeWheel.push((int) (millis / 1000), Tuple2.apply(param.getKey(), null));
                }
            } else {
                // 无过期
                cache.put(param.getKey(), response);
            }
        } else {
            // Writes invalidate with a delay of delaySeconds() when a wheel exists, and
            // immediately otherwise.
            if (timeWheel != null) {
                timeWheel.push(delaySeconds(), Tuple2.apply(param.getKey(), param.getKeys()));
            } else {
                delete(param.getKey(), param.getKeys());
            }
        }
    }
}
