/*
 * Three eviction policy constants, paralleling the MapCache, LruCache and LfuCache classes.
 */
package shz.spring.cache;

/**
 * 缓存满时淘汰:MAP最早插入,LRU最久未读,LFU最少读取
 */
public enum CacheType {
    MAP, LRU, LFU
}
