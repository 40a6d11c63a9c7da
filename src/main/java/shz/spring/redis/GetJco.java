/*
 * GET reads strings, HGET hash fields, LRANGE list ranges, SMEMBERS set members.
 */
package shz.spring.redis;

/**
 * 读取缓存的redis命令
 */
public enum GetJco {
    GET, HGET, LRANGE, SMEMBERS
}
