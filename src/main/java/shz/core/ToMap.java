/*
 * Fluent builder over a HashMap.
 */
package shz.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Map构建器
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int capacity) {
        map = new HashMap<>(capacity);
    }

    public static <K, V> ToMap<K, V> get(int capacity) {
        return new ToMap<>(capacity);
    }

    public ToMap<K, V> put(K k, V v) {
        map.put(k, v);
        return this;
    }

    public Map<K, V> build() {
        // Returns the backing map itself, so puts made through the builder after build still show
        // up in it.
        return map;
    }
}
