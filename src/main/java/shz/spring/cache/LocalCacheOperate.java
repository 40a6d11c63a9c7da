/*
 * Two operation constants for local caches: GET and DEL.
 */
package shz.spring.cache;

public enum LocalCacheOperate {
    GET, DEL
}
