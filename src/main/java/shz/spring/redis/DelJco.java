/*
 * Redis DEL removes whole keys; HDEL removes fields within a hash.
 */
package shz.spring.redis;

/**
 * 删除缓存的redis命令
 */
public enum DelJco {
    DEL, HDEL
}
