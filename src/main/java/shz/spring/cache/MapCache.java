/*
 * Insertion-ordered map, so the inherited evict removes the oldest-inserted key.
 */
package shz.spring.cache;

/**
 * 满时淘汰最早插入的项
 */
public class MapCache<K, V> extends LocalCache<K, V> {
    public MapCache(int capacity, RefType refType) {
        super(capacity, refType, false);
    }
}
