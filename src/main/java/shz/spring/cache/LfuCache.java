/*
 * Insertion-ordered cache whose eviction scans every entry for the lowest hit count.
 */
package shz.spring.cache;

import java.util.Comparator;
import java.util.Map;

/**
 * 满时淘汰读取次数最少的项(次数相同时最早插入的)
 */
public class LfuCache<K, V> extends LocalCache<K, V> {
    public LfuCache(int capacity, RefType refType) {
        super(capacity, refType, false);
    }

    @Override
    K evict() {
        // min keeps the first minimum met, and a re-put key counts as newest.
        return map.entrySet().stream().min(Comparator.comparingLong(e -> e.getValue().hits)).map(Map.Entry::getKey).orElse(null);
    }
}
