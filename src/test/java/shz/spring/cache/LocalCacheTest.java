/*
 * Tests the local method cache driven by GetLocalCache and DelLocalCache, LocalCacheManager's
 * static key operations, and the eviction order of three LocalCache implementations. Each Users
 * method bumps the shared runs counter when its body executes, so a cache hit shows as the counter
 * standing still. Cached keys take the form prefix:argument, such as user:1. The manager is
 * static, so entries from one test can still be present in another.
 */
package shz.spring.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.LockSupport;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import shz.core.cache.CacheKey;

class LocalCacheTest {
    /**
     * Shared by all tests; only methodCache resets it, and the others compare against a snapshot
     * taken first.
     */
    static final AtomicInteger runs = new AtomicInteger();

    static class Users {
        /**
         * One-second expiry, which methodCache uses to force a reload after sleeping.
         */
        @GetLocalCache(key = "user", time = 1, unit = TimeUnit.SECONDS)
        String find(@CacheKey long id) {
            runs.incrementAndGet();
            // id 0 yields null, to exercise null-result retention.
            return id == 0 ? null : "user-" + id;
        }

        @GetLocalCache(key = "slow")
        String slow(@CacheKey int id) {
            runs.incrementAndGet();
            // Sleeps 300 ms so that concurrent callers overlap with the load.
            LockSupport.parkNanos(300_000_000L);
            return "slow-" + id;
        }

        /**
         * fresh and brief share the prefix nul; brief keeps null results for one second, fresh for
         * the default 120.
         */
        @GetLocalCache(key = "nul")
        String fresh(@CacheKey int id) {
            runs.incrementAndGet();
            return null;
        }

        @GetLocalCache(key = "nul", nullKeySeconds = 1)
        String brief(@CacheKey int id) {
            runs.incrementAndGet();
            return null;
        }

        /**
         * Deletes by the user key and the user: prefix; methodCache shows the entries go only
         * after the manager's delay.
         */
        @DelLocalCache(key = "user", keys = {"user:"})
        void clear() {
        }
    }

    @Test
    void methodCache() throws InterruptedException {
        Users users = new Users();
        runs.set(0);
        assertEquals("user-1", users.find(1));
        assertEquals("user-1", users.find(1));
        assertEquals(1, runs.get());
        assertEquals("user-2", users.find(2));
        assertEquals(2, runs.get());
        // Each id gives its own entry, joined to the prefix with a colon.
        assertEquals(Set.of("user:1", "user:2"), LocalCacheManager.keys(k -> k.startsWith("user:")));

        // an empty result is not recomputed within nullKeySeconds
        assertNull(users.find(0));
        assertNull(users.find(0));
        // Bodies ran for ids 1, 2 and 0 once each: three in all.
        assertEquals(3, runs.get());

        // Past the one-second expiry, so id 1 loads again and runs goes from 3 to 4.
        Thread.sleep(1100);
        assertEquals("user-1", users.find(1));
        assertEquals(4, runs.get());

        users.clear();
        // Deletion is delayed, so the key is still there right after clear.
        assertTrue(LocalCacheManager.keys().contains("user:1"));
        // Waits the manager's delay plus a 1.5 s margin.
        Thread.sleep(LocalCacheManager.getInstance().delaySeconds() * 1000L + 1500);
        assertTrue(LocalCacheManager.keys(k -> k.startsWith("user")).isEmpty());
    }

    @Test
    void expiredNullKeyIsLoadedAgain() throws InterruptedException {
        Users users = new Users();
        int before = runs.get();
        // brief leaves a null entry for nul:2 that expires after one second.
        assertNull(users.brief(2));
        Thread.sleep(1100);
        // a fresh null key that sorts before the expired one
        assertNull(users.fresh(1));
        // The lapsed null entry must not be served, so brief's body runs again: three runs in
        // total.
        assertNull(users.brief(2));
        assertEquals(before + 3, runs.get());
    }

    @Test
    void managerOperations() {
        Users users = new Users();
        users.find(5);
        users.find(6);
        users.find(7);
        // At least three, because entries left by other tests may still be in the manager.
        assertTrue(LocalCacheManager.size() >= 3);
        LocalCacheManager.delete("user:5");
        LocalCacheManager.delete(Set.of("user:6"));
        assertEquals(Set.of("user:7"), LocalCacheManager.keys(k -> k.startsWith("user:")));
        // The three delete forms take a key, a set of keys and a predicate on keys.
        LocalCacheManager.delete(k -> k.endsWith(":7"));
        assertEquals(Set.of(), LocalCacheManager.keys(k -> k.startsWith("user:")));
        users.find(8);
        // Empties everything, including user:8 just loaded.
        LocalCacheManager.clear();
        assertEquals(0, LocalCacheManager.size());
    }

    @Test
    void concurrentMissRunsTheBodyOnce() throws Exception {
        Users users = new Users();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            int before = runs.get();
            // Four simultaneous misses on one key run the body once; the rest wait for its value,
            // within the default 2000 ms wait, longer than the 300 ms load.
            List<Future<String>> results = pool.invokeAll(Collections.nCopies(4, () -> users.slow(1)));
            for (Future<String> result : results) {
                assertEquals("slow-1", result.get());
            }
            assertEquals(before + 1, runs.get());
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void evictionWhenFull() {
        // Capacity three, then a fourth put evicts one entry. After the reads, the map cache drops
        // the first one inserted, a. LRU drops the least recently read, b. LFU drops the least
        // often read, c, read once against two for b and three for a.
        assertEquals("a", dropped(new MapCache<>(3, RefType.STRONG)));
        assertEquals("b", dropped(new LruCache<>(3, RefType.STRONG)));
        assertEquals("c", dropped(new LfuCache<>(3, RefType.STRONG)));
    }

    /**
     * reads: a three times (last), b twice (first), c once
     */
    private static String dropped(LocalCache<String, String> cache) {
        for (String k : new String[]{"a", "b", "c"}) {
            cache.put(k, k);
        }
        for (String k : new String[]{"b", "b", "c", "a", "a", "a"}) {
            cache.get(k);
        }
        cache.put("d", "d");
        Set<String> keys = cache.keys();
        assertEquals(3, keys.size());
        // Returns whichever original key is missing once d has been added.
        return Set.of("a", "b", "c").stream().filter(k -> !keys.contains(k)).findFirst().orElse(null);
    }
}
