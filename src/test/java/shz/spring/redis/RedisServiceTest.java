/*
 * Tests RedisService against the application's Redis database. It covers set variants with NX, XX
 * and second or millisecond expiry, deletion by key and by glob, bits, and callback scans. It also
 * covers a sliding-window limit and set and sorted-set helpers. Each test starts after every key
 * is deleted.
 */
package shz.spring.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import shz.spring.TestApplication;

@SpringBootTest(classes = TestApplication.class)
class RedisServiceTest {
    @Autowired
    RedisService service;

    @BeforeEach
    void flush() {
        service.delByRegex("*");
    }

    /**
     * Reads the stored value through the template, so the check does not depend on RedisService's
     * own getters.
     */
    private Object value(String key) {
        return service.template().opsForValue().get(key);
    }

    @Test
    void operations() {
        assertTrue(service.set("k", "v"));
        assertEquals("v", value("k"));
        assertFalse(service.setNx("k", "w"));
        assertTrue(service.setNx("n", "w"));
        assertFalse(service.setXx("x", "w"));
        assertTrue(service.setXx("k", "w"));
        assertEquals("w", value("k"));
        // Redis TTL convention: -1 when no expiry is set, -2 when the key is missing.
        assertEquals(-1, service.ttlMills("k"));
        assertEquals(-2, service.ttlMills("missing"));

        assertTrue(service.setEx("ex", 1, 10));
        // setEx counts seconds: 10 s gives a TTL above 9000 and at most 10000 ms.
        assertTrue(service.ttlMills("ex") > 9000 && service.ttlMills("ex") <= 10000);
        assertTrue(service.setPx("px", 1, 5000));
        assertTrue(service.ttlMills("px") > 4000 && service.ttlMills("px") <= 5000);
        assertTrue(service.setNxEx("nx", 1, 10));
        // nx was created just above, so the NX write fails.
        assertFalse(service.setNxPx("nx", 1, 5000));
        assertTrue(service.setNxPx("nxp", 1, 5000));
        assertTrue(service.setXxEx("k", 2, 10));
        assertTrue(service.setXxPx("n", 2, 5000));
        assertFalse(service.setXxEx("none", 2, 10));
        assertTrue(service.ttlMills("n") <= 5000);

        assertEquals(1L, service.del("k"));
        assertEquals(0L, service.del("k"));
        // Counts only keys that existed: ex and px, not absent.
        assertEquals(2L, service.del("ex", "px", "absent"));
        service.set("re:1", 1);
        service.set("re:2", 2);
        service.set("other:1", 3);
        assertEquals(2L, service.delByRegex("re:*"));
        // Counts add up across patterns: 1 plus 0.
        assertEquals(1L, service.delByRegex("other:*", "none:*"));
        assertEquals(0L, service.delByRegex("none:*"));

        // setBit returns the previous value of the bit, false for a new key.
        assertFalse(service.setBit("bits", 7, true));
        assertTrue(service.getBit("bits", 7));
        assertFalse(service.getBit("bits", 6));
    }

    @Test
    void scans() {
        service.set("s:1", 1);
        service.set("s:2", 2);
        service.set("t:1", 3);
        assertEquals(Set.of("s:1", "s:2"), service.scanKeys("s:*"));

        service.template().opsForHash().put("h", "a", 1);
        service.template().opsForHash().put("h", "b", 2);
        service.template().opsForSet().add("set", "a", "b");
        service.zAdd("z", "a", 1);
        service.zAdd("z", "b", 2);

        List<Object> seen = new ArrayList<>();
        // A callback that returns true stops the scan. Here !seen.add(...) is always false, so
        // every entry is visited: 2 hash fields, 2 set members and 2 scored members make 6.
        service.hScan("h", (k, v) -> !seen.add(k));
        service.sScan("set", v -> !seen.add(v));
        service.zScan("z", (score, v) -> !seen.add(v + "=" + score));
        assertEquals(6, seen.size());
        assertTrue(seen.containsAll(List.of("a", "b", "a=1.0", "b=2.0")));

        seen.clear();
        // Now each callback returns true at once, so each scan stops after one entry: three in
        // all.
        service.hScan("h", (k, v) -> seen.add(k));
        service.sScan("set", seen::add);
        service.zScan("z", (score, v) -> seen.add(v));
        assertEquals(3, seen.size());
    }

    @Test
    void limitAndSets() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            // Returns true once the window is full: three calls within 1000 ms pass and the fourth
            // is refused.
            assertFalse(service.limit("limit", 1000, 3));
            Thread.sleep(5);
        }
        assertTrue(service.limit("limit", 1000, 3));
        Thread.sleep(1100);
        // After 1.1 s the earlier calls have left the window, so a call passes again.
        assertFalse(service.limit("limit", 1000, 3));
        // requests in the same millisecond count one each
        for (int i = 0; i < 30; i++) {
            service.limit("burst", 1000, 30);
        }
        assertTrue(service.limit("burst", 1000, 30));

        // True only when the member was newly added.
        assertTrue(service.sAddIfAbsent("members", "a"));
        assertFalse(service.sAddIfAbsent("members", "a"));
        assertTrue(service.sAddIfAbsent("members", "b"));

        service.zAdd("z", "a", 1);
        service.zAdd("z", "b", 2);
        service.zAdd("z", "c", 3);
        assertEquals(1L, service.zRemove("z", "a"));
        // Removes by a predicate on the score: only c, scored 3, exceeds 2.
        assertEquals(1L, service.zRemove("z", (score, v) -> score > 2));
        assertTrue(service.zExist("z", (score, v) -> "b".equals(v), 0));
        // c was removed above, so no member matches.
        assertFalse(service.zExist("z", (score, v) -> "c".equals(v), 0));
        // members scored up to the limit are removed first
        assertFalse(service.zExist("z", null, 2));
    }
}
