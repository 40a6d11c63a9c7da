/*
 * Wraps a Spring RedisTemplate with string, set, sorted-set and key helpers that mostly return
 * plain booleans or counts instead of nullable replies. Serializer helpers fetch the template's
 * configured serializers on each call, and the raw-connection methods (ttlMills, sAddIfAbsent,
 * limit) serialize keys and values themselves before talking to Redis. Scan helpers share one
 * pattern: an optional match and a positive count hint are put on ScanOptions, then a cursor is
 * walked until a callback says stop. Sorted-set helpers build on this to delete or test members by
 * score, and limit keeps a sliding-window counter in one sorted set per key.
 */
package shz.spring.redis;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.serializer.RedisSerializer;

import shz.core.NullHelp;
import shz.core.ToSet;

@SuppressWarnings("unchecked")
public class RedisService {
    /**
     * The one template every method uses; its key, value and hash serializers decide the byte form
     * of everything sent to Redis.
     */
    protected final RedisTemplate<String, Object> template;

    public RedisService(RedisTemplate<String, Object> template) {
        this.template = template;
    }

    public final RedisTemplate<String, Object> template() {
        return template;
    }

    /**
     * Each serializer helper reads the template's current serializer at call time and casts it,
     * relying on the class-level unchecked suppression.
     */
    protected final byte[] serializeString(String s) {
        RedisSerializer<String> stringSerializer = (RedisSerializer<String>) template.getStringSerializer();
        return stringSerializer.serialize(s);
    }

    protected final String deserializeString(byte[] bytes) {
        RedisSerializer<String> stringSerializer = (RedisSerializer<String>) template.getStringSerializer();
        return stringSerializer.deserialize(bytes);
    }

    protected final byte[] serializeKey(String s) {
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        return keySerializer.serialize(s);
    }

    protected final String deserializeKey(byte[] bytes) {
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        return keySerializer.deserialize(bytes);
    }

    protected final byte[] serializeHashKey(String s) {
        RedisSerializer<String> hashKeySerializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return hashKeySerializer.serialize(s);
    }

    protected final String deserializeHashKey(byte[] bytes) {
        RedisSerializer<String> hashKeySerializer = (RedisSerializer<String>) template.getHashKeySerializer();
        return hashKeySerializer.deserialize(bytes);
    }

    protected final byte[] serializeValue(Object o) {
        RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) template.getValueSerializer();
        return valueSerializer.serialize(o);
    }

    protected final Object deserializeValue(byte[] bytes) {
        RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) template.getValueSerializer();
        return valueSerializer.deserialize(bytes);
    }

    protected final byte[] serializeHashValue(Object o) {
        RedisSerializer<Object> hashValueSerializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return hashValueSerializer.serialize(o);
    }

    protected final Object deserializeHashValue(byte[] bytes) {
        RedisSerializer<Object> hashValueSerializer = (RedisSerializer<Object>) template.getHashValueSerializer();
        return hashValueSerializer.deserialize(bytes);
    }

    /**
     * 扫描，查询key
     *
     * @param match key匹配
     * @param count 扫描计数
     */
    public final Set<String> scanKeys(String match, int count) {
        // The callback runs on a raw connection, so SCAN returns key bytes that must be turned
        // back into strings with the key serializer.
        Set<String> result = template.execute(
                (RedisConnection conn) -> {
                    Set<String> set = new HashSet<>();
                    ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions().match(match);
                    // A count of zero or less leaves the count hint unset, so Redis uses its own
                    // default batch size.
                    if (count > 0) {
                        builder.count(count);
                    }
                    Cursor<byte[]> cursor = conn.scan(builder.build());
                    RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
                    while (cursor.hasNext()) {
                        String key = keySerializer.deserialize(cursor.next());
                        // Keys that deserialize to null or blank are dropped from the result.
                        if (NullHelp.nonBlank(key)) {
                            set.add(key);
                        }
                    }
                    return set;
                }
        );
        // A null reply from execute is turned into an immutable empty set, so callers never get
        // null.
        return NullHelp.isEmpty(result) ? Collections.emptySet() : result;
    }

    /**
     * 扫描，查询key
     *
     * @param match key匹配
     */
    public final Set<String> scanKeys(String match) {
        return scanKeys(match, 0);
    }

    /**
     * 扫描，查询Hash
     *
     * @param key    key
     * @param match  匹配
     * @param count  扫描
     * @param biPred 比较
     */
    public final void hScan(String key, String match, int count, BiPredicate<Object, Object> biPred) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(match)) {
            builder.match(match);
        }
        if (count > 0) {
            builder.count(count);
        }
        // Try-with-resources closes the hash cursor even when the callback stops the walk early or
        // throws.
        try (Cursor<Map.Entry<Object, Object>> cursor = template.opsForHash().scan(key, builder.build())) {
            for (; cursor.hasNext(); ) {
                Map.Entry<Object, Object> next = cursor.next();
                // The callback returns true to stop scanning, for example after finding the field
                // it was looking for; returning false walks every entry.
                if (biPred.test(next.getKey(), next.getValue())) {
                    break;
                }
            }
        }
    }

    /**
     * 扫描，查询Hash
     *
     * @param key    key
     * @param biPred 比较
     */
    public final void hScan(String key, BiPredicate<Object, Object> biPred) {
        hScan(key, null, 0, biPred);
    }

    /**
     * 扫描，查询Set
     *
     * @param key   key
     * @param match 匹配
     * @param count 扫描
     * @param pred  比较
     */
    public final void sScan(String key, String match, int count, Predicate<Object> pred) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(match)) {
            builder.match(match);
        }
        if (count > 0) {
            builder.count(count);
        }
        try (Cursor<Object> cursor = template.opsForSet().scan(key, builder.build())) {
            // The loop body is empty: the condition advances the cursor and stops once pred
            // returns true or the set is exhausted.
            for (; cursor.hasNext() && !pred.test(cursor.next()); ) {
            }
        }
    }

    /**
     * 扫描，查询Set
     *
     * @param key  key
     * @param pred 比较
     */
    public final void sScan(String key, Predicate<Object> pred) {
        sScan(key, null, 0, pred);
    }

    /**
     * 扫描，查询Sorted Set
     *
     * @param key    key
     * @param match  匹配
     * @param count  扫描
     * @param biPred 比较
     */
    public final void zScan(String key, String match, int count, BiPredicate<Double, Object> biPred) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(match)) {
            builder.match(match);
        }
        if (count > 0) {
            builder.count(count);
        }
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            for (; cursor.hasNext(); ) {
                ZSetOperations.TypedTuple<Object> tuple = cursor.next();
                // The score and member of each tuple are passed in that order; a true result ends
                // the scan.
                if (biPred.test(tuple.getScore(), tuple.getValue())) {
                    break;
                }
            }
        }
    }

    /**
     * 扫描，查询Sorted Set
     *
     * @param key    key
     * @param biPred 比较
     */
    public final void zScan(String key, BiPredicate<Double, Object> biPred) {
        zScan(key, null, 0, biPred);
    }

    public final boolean set(String key, Object value) {
        template.opsForValue().set(key, value);
        return true;
    }

    public final boolean setEx(String key, Object value, int expire) {
        template.opsForValue().set(key, value, expire, TimeUnit.SECONDS);
        return true;
    }

    public final boolean setPx(String key, Object value, long expireMills) {
        template.opsForValue().set(key, value, expireMills, TimeUnit.MILLISECONDS);
        return true;
    }

    public final boolean setNx(String key, Object value) {
        Boolean result = template.opsForValue().setIfAbsent(key, value);
        // A null reply is counted as not set; the same mapping is used by every conditional set
        // below.
        return result != null && result;
    }

    public final boolean setNxEx(String key, Object value, int expire) {
        Boolean result = template.opsForValue().setIfAbsent(key, value, expire, TimeUnit.SECONDS);
        return result != null && result;
    }

    public final boolean setNxPx(String key, Object value, long expireMills) {
        Boolean result = template.opsForValue().setIfAbsent(key, value, expireMills, TimeUnit.MILLISECONDS);
        return result != null && result;
    }

    public final boolean setXx(String key, Object value) {
        Boolean result = template.opsForValue().setIfPresent(key, value);
        return result != null && result;
    }

    public final boolean setXxEx(String key, Object value, int expire) {
        Boolean result = template.opsForValue().setIfPresent(key, value, expire, TimeUnit.SECONDS);
        return result != null && result;
    }

    public final boolean setXxPx(String key, Object value, long expireMills) {
        Boolean result = template.opsForValue().setIfPresent(key, value, expireMills, TimeUnit.MILLISECONDS);
        return result != null && result;
    }

    public final Long del(String key) {
        Boolean result = template.delete(key);
        // The Boolean delete result is mapped to a count of 1 or 0 so it matches the multi-key
        // overload.
        return result != null && result ? 1L : 0L;
    }

    public final Long del(String... keys) {
        return template.delete(Arrays.asList(keys));
    }

    public final Long delByRegex(String regex) {
        // The argument is used as a SCAN match pattern with a count hint of 10, and every matching
        // key is deleted in one call; no match returns 0 without a delete.
        Set<String> keys = scanKeys(regex, 10);
        if (keys.isEmpty()) {
            return 0L;
        }
        return template.delete(keys);
    }

    public final Long delByRegex(String... regex) {
        // Blank patterns are skipped, each remaining one is scanned with the default count, and
        // the hits are merged into one set so a key matched by two patterns is deleted once.
        Set<String> keys = ToSet.collect(
                Arrays.stream(regex)
                        .filter(NullHelp::nonBlank)
                        .map(this::scanKeys)
                        .filter(NullHelp::nonEmpty)
                        .flatMap(Set::stream)
        );
        if (keys.isEmpty()) {
            return 0L;
        }
        return template.delete(keys);
    }

    public final Boolean getBit(String key, long offset) {
        return template.opsForValue().getBit(key, offset);
    }

    public final Boolean setBit(String key, long offset, boolean value) {
        return template.opsForValue().setBit(key, offset, value);
    }

    public final long ttlMills(String key) {
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        byte[] keyBytes = keySerializer.serialize(key);
        if (NullHelp.isEmpty(keyBytes)) {
            return 0;
        }
        // PTTL is read in milliseconds on the raw connection; an unserializable key or a null
        // reply gives 0 instead.
        Long ttlMills = template.execute((RedisConnection con) -> con.pTtl(keyBytes, TimeUnit.MILLISECONDS));
        return ttlMills == null ? 0 : ttlMills;
    }

    public final boolean sAddIfAbsent(String key, Object value) {
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        byte[] keyBytes = keySerializer.serialize(key);
        if (NullHelp.isEmpty(keyBytes)) {
            return false;
        }
        RedisSerializer<Object> valueSerializer = (RedisSerializer<Object>) template.getValueSerializer();
        byte[] serialize = valueSerializer.serialize(value);
        if (NullHelp.isEmpty(serialize)) {
            return false;
        }
        // The membership check and the add are queued inside MULTI/EXEC on a pipelined connection,
        // and the key and value bytes come from the template's key and value serializers.
        List<Object> list = template.executePipelined((RedisConnection con) -> {
            con.multi();
            Boolean member = con.sIsMember(keyBytes, serialize);
            if (member == null || !member) {
                con.sAdd(keyBytes, serialize);
            }
            return con.exec();
        });
        // The first pipelined result is the EXEC reply list; its second entry is the SADD count,
        // and a positive count means the member was newly added.
        Object o = ((List<?>) list.get(0)).get(1);
        return o != null && (Long) o > 0;
    }

    /**
     * 滑动窗口限流，窗口内的请求数超过size时返回true
     */
    public final boolean limit(String key, long window, int size) {
        RedisSerializer<String> keySerializer = (RedisSerializer<String>) template.getKeySerializer();
        byte[] keyBytes = keySerializer.serialize(key);
        if (NullHelp.isEmpty(keyBytes)) {
            // A key that cannot be serialized is treated as over the limit.
            return true;
        }
        List<Object> list = template.executePipelined((RedisConnection con) -> {
            long currentTime = System.currentTimeMillis();
            con.multi();
            // The member joins the time with a random UUID so two requests in the same millisecond
            // stay distinct; it uses getBytes directly, not the value serializer.
            con.zAdd(keyBytes, currentTime, (currentTime + ":" + UUID.randomUUID()).getBytes());
            con.zRemRangeByScore(keyBytes, 0, currentTime - window);
            con.zCard(keyBytes);
            // The whole key expires after one window of inactivity, so an idle limiter leaves
            // nothing behind.
            con.pExpire(keyBytes, window);
            return con.exec();
        });
        list = (List<Object>) list.get(0);
        // If the transaction reply holds fewer than three results, the ZCARD count cannot be read
        // and the request is treated as limited.
        if (list.size() < 3) {
            return true;
        }
        // The entry at index 2 is the ZCARD reply, counted after the current request was added and
        // expired entries removed; each call records its request, even one that is then refused.
        return Long.parseLong(list.get(2).toString()) > size;
    }

    public final void zAdd(String key, Object value, double score) {
        template.opsForZSet().add(key, value, score);
    }

    public final Long zRemove(String key, Object value) {
        return template.opsForZSet().remove(key, value);
    }

    /**
     * Matching members are first collected from the scan and then removed in one ZREM call after
     * the cursor is closed; a null predicate selects every scanned member, and no match returns 0
     * without a remove.
     */
    public final Long zRemove(String key, String match, int count, BiPredicate<Double, Object> predicate) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(match)) {
            builder.match(match);
        }
        if (count > 0) {
            builder.count(count);
        }
        List<Object> list = new LinkedList<>();
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            while (cursor.hasNext()) {
                ZSetOperations.TypedTuple<Object> tuple = cursor.next();
                Object value = tuple.getValue();
                if (predicate != null && !predicate.test(tuple.getScore(), value)) {
                    continue;
                }
                list.add(value);
            }
        }
        if (list.isEmpty()) {
            return 0L;
        }
        return template.opsForZSet().remove(key, list.toArray());
    }

    public final Long zRemove(String key, BiPredicate<Double, Object> predicate) {
        return zRemove(key, null, 0, predicate);
    }

    /**
     * Members scored from 0 to limit are deleted first, so only entries scored above limit are
     * seen by the scan; with scores written as timestamps, passing the current time drops expired
     * ones.
     */
    public final boolean zExist(String key, String match, int count, BiPredicate<Double, Object> predicate, double limit) {
        ScanOptions.ScanOptionsBuilder builder = ScanOptions.scanOptions();
        if (NullHelp.nonBlank(match)) {
            builder.match(match);
        }
        if (count > 0) {
            builder.count(count);
        }
        template.opsForZSet().removeRangeByScore(key, 0, limit);
        try (Cursor<ZSetOperations.TypedTuple<Object>> cursor = template.opsForZSet().scan(key, builder.build())) {
            if (predicate == null) {
                // With no predicate, any remaining member that passes the match pattern makes the
                // result true.
                return cursor.hasNext();
            }
            while (cursor.hasNext()) {
                ZSetOperations.TypedTuple<Object> tuple = cursor.next();
                Object value = tuple.getValue();
                if (predicate.test(tuple.getScore(), value)) {
                    return true;
                }
            }
            return false;
        }
    }

    public final boolean zExist(String key, BiPredicate<Double, Object> predicate, double limit) {
        return zExist(key, null, 0, predicate, limit);
    }
}
