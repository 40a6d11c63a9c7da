/*
 * LinkedHashMap of nodes guarded by this object's monitor; its order is insertion or access order
 * per the constructor flag, and evict picks the head by default. get and the purging methods drop
 * expired or collected nodes lazily, and put purges and then evicts one key when a new key meets
 * capacity.
 */
package shz.spring.cache;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.function.Predicate;

/**
 * 线程安全的本地缓存,过期或被回收的项视为不存在,满时淘汰evict()的项
 */
public abstract class LocalCache<K, V> {
    private final int capacity;
    private final RefType refType;
    final LinkedHashMap<K, Node<V>> map;

    protected LocalCache(int capacity, RefType refType, boolean accessOrder) {
        this.capacity = capacity;
        this.refType = refType;
        this.map = new LinkedHashMap<>(16, 0.75f, accessOrder);
    }

    static final class Node<V> {
        final V value;
        final Reference<V> ref;
        /**
         * 过期时刻,0表示不过期
         */
        final long expire;
        long hits;

        Node(V value, Reference<V> ref, long expire) {
            this.value = value;
            this.ref = ref;
            this.expire = expire;
        }

        V value() {
            // Strong nodes keep value and a null ref; soft and weak nodes keep only ref.
            return ref == null ? value : ref.get();
        }

        boolean dead(long now) {
            // A STRONG node storing null also counts as dead.
            return (expire > 0 && expire <= now) || value() == null;
        }
    }

    /**
     * 缓存满时淘汰的key,默认为最前的项
     */
    K evict() {
        // Reached only from put when the map is full; on an empty map next() throws
        // NoSuchElementException.
        return map.keySet().iterator().next();
    }

    private void purge() {
        long now = System.currentTimeMillis();
        map.values().removeIf(node -> node.dead(now));
    }

    public synchronized V get(K key) {
        Node<V> node = map.get(key);
        if (node == null) {
            return null;
        }
        // Holding the value in a local keeps a soft or weak referent reachable, so a node judged
        // live never returns null.
        V value = node.value();
        if (node.dead(System.currentTimeMillis())) {
            map.remove(key);
            return null;
        }
        node.hits++;
        return value;
    }

    public void put(K key, V value) {
        put(key, value, 0L);
    }

    /**
     * @param millis 过期毫秒数,不大于0表示不过期
     */
    public synchronized void put(K key, V value, long millis) {
        // Removing first sends an updated key to the end of the order, and an update never evicts:
        // with capacity 2 holding a and b, put(a) just replaces a, while put(c) purges and then
        // evicts evict().
        Node<V> old = map.remove(key);
        if (old == null && map.size() >= capacity) {
            purge();
            if (map.size() >= capacity) {
                map.remove(evict());
            }
        }
        Node<V> node = new Node<>(refType == RefType.STRONG ? value : null,
                refType == RefType.SOFT ? new SoftReference<>(value) : refType == RefType.WEAK ? new WeakReference<>(value) : null,
                millis > 0L ? System.currentTimeMillis() + millis : 0L);
        // Hit counts survive value updates.
        node.hits = old == null ? 0L : old.hits;
        map.put(key, node);
    }

    public synchronized void delete(K key) {
        map.remove(key);
    }

    public synchronized void delete(Set<K> keys) {
        map.keySet().removeAll(keys);
    }

    public synchronized void delete(Predicate<K> predicate) {
        map.keySet().removeIf(predicate);
    }

    public synchronized Set<K> keys() {
        purge();
        return new HashSet<>(map.keySet());
    }

    public synchronized Set<K> keys(Predicate<K> predicate) {
        Set<K> keys = keys();
        keys.removeIf(predicate.negate());
        return keys;
    }

    public synchronized int size() {
        purge();
        return map.size();
    }

    public synchronized void clear() {
        map.clear();
    }

    /**
     * 剩余过期毫秒数,不过期或不存在时为负数
     */
    public synchronized long ttlMillis(K key) {
        Node<V> node = map.get(key);
        long now = System.currentTimeMillis();
        // A dead node gives -1 but is not removed; expire T + 5000 read at T + 3000 gives 2000.
        return node == null || node.expire == 0L || node.dead(now) ? -1L : node.expire - now;
    }
}
