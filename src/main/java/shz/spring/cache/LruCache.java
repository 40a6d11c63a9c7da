/*
 * Access-ordered map, so the inherited evict removes the least recently touched key.
 */
package shz.spring.cache;

/**
 * 满时淘汰最久未读的项
 */
public class LruCache<K, V> extends LocalCache<K, V> {
    public LruCache(int capacity, RefType refType) {
        super(capacity, refType, true);
    }
}
