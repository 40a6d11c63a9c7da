/*
 * STRONG keeps values directly; SOFT and WEAK let the garbage collector reclaim them.
 */
package shz.spring.cache;

/**
 * 缓存值的引用方式
 */
public enum RefType {
    STRONG, SOFT, WEAK
}
