/*
 * Tests GetRedisCache and DelRedisCache on the Store methods against Redis databases 1 and 2,
 * counting body runs to tell hits from misses. Before each test, flush empties both databases and
 * restores the six-second delete delay. cachedReads covers reads of each kind and null results.
 * deletes covers delayed deletion, which sets expiries, and immediate hash-field deletion.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import shz.core.cache.CacheKey;
import shz.core.cache.HashKey;
import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisCacheTest {
    static final AtomicInteger runs = new AtomicInteger();

    static class Store {
        /**
         * Key is the prefix joined to the argument, so get("a") caches under rc:get:a.
         */
        @GetRedisCache(key = "rc:get", time = 1, unit = TimeUnit.SECONDS)
        String get(@CacheKey String id) {
            runs.incrementAndGet();
            return id.isEmpty() ? null : "v" + id;
        }

        /**
         * HGET caches in the hash named from the CacheKey, rc:h:a for "a", with the HashKey value
         * as the field.
         */
        @GetRedisCache(key = "rc:h", operate = GetJco.HGET)
        String hget(@CacheKey String id, @HashKey String field) {
            runs.incrementAndGet();
            return id + "." + field;
        }

        @GetRedisCache(key = "rc:list", operate = GetJco.LRANGE)
        List<String> list() {
            runs.incrementAndGet();
            return List.of("c", "a", "b");
        }

        @GetRedisCache(key = "rc:set", operate = GetJco.SMEMBERS)
        Set<String> set() {
            runs.incrementAndGet();
            return Set.of("x", "y");
        }

        /**
         * db picks the database; without it the cache uses database 1, as the checks below show.
         */
        @GetRedisCache(key = "rc:db", db = 2)
        String inDb2() {
            runs.incrementAndGet();
            return "two";
        }

        /**
         * Deletes one exact key plus every key matching the glob patterns.
         */
        @DelRedisCache(key = "rc:get:a", keys = {"rc:li*", "rc:se*"})
        void del() {
        }

        /**
         * Removes from hash rc:h:a the field given by the HashKey argument.
         */
        @DelRedisCache(key = "rc:h:a", operate = DelJco.HDEL)
        void hdel(@HashKey String field) {
        }
    }

    final Store store = new Store();

    @BeforeEach
    void flush() {
        for (int db : new int[]{1, 2}) {
            // delByRegex takes a glob, so "*" matches every key in the database.
            RedisCacheManager.getService(db).delByRegex("*");
        }
        runs.set(0);
        // Reset because deletes lowers this static delay.
        TestApplication.delaySeconds = 6;
    }

    @Test
    void cachedReads() throws InterruptedException {
        // the first round runs each body; more than eight cached reads in a row (the pool's size) do not hang
        for (int i = 0; i < 11; i++) {
            assertEquals("va", store.get("a"));
            assertEquals("a.f", store.hget("a", "f"));
            assertEquals(List.of("c", "a", "b"), store.list());
            assertEquals(Set.of("x", "y"), store.set());
            assertEquals("two", store.inDb2());
        }
        // Five bodies, one per method, over 55 calls.
        assertEquals(5, runs.get());
        assertEquals("a.f", RedisCacheManager.getTemplate(1).opsForHash().get("rc:h:a", "f"));
        assertTrue(RedisCacheManager.getTemplate(2).hasKey("rc:db"));
        assertFalse(RedisCacheManager.getTemplate(1).hasKey("rc:db"));

        // an empty result is not recomputed within nullKeySeconds
        assertNull(store.get(""));
        assertNull(store.get(""));
        // A single run for both calls, since the null result is held.
        assertEquals(6, runs.get());

        Thread.sleep(1100);
        assertEquals("va", store.get("a"));
        // get expires after one second, so after 1.1 s it reloads and runs reaches 7.
        assertEquals(7, runs.get());
    }

    @Test
    void deletes() throws InterruptedException {
        store.get("a");
        store.list();
        store.set();
        store.hget("a", "f");
        store.hget("a", "g");
        // With a two-second delay, del sets expiries instead of removing keys, so each TTL is
        // above 0 and at most 2000 ms.
        TestApplication.delaySeconds = 2;
        store.del();
        RedisService service = RedisCacheManager.getService(1);
        for (String key : new String[]{"rc:get:a", "rc:list", "rc:set"}) {
            long ttl = service.ttlMills(key);
            assertTrue(ttl > 0 && ttl <= 2000, key + " " + ttl);
        }
        Thread.sleep(2100);
        // After the delay only the rc:h hash keys remain.
        assertEquals(0, service.scanKeys("rc:*").stream().filter(k -> !k.startsWith("rc:h")).count());

        // Zero delay makes hdel take effect at once.
        TestApplication.delaySeconds = 0;
        store.hdel("f");
        assertEquals(Set.of("g"), service.template().opsForHash().keys("rc:h:a"));
    }
}
