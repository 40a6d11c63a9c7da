/*
 * Adds a Redis database index, -1 by default, and a hash key to CacheParam, each with a setter.
 */
package shz.spring.redis;

import shz.core.cache.CacheParam;

public class RedisCacheParam extends CacheParam {
    /**
     * 库,-1表示配置的库
     */
    int db = -1;
    String hashKey;

    public void setDb(int db) {
        this.db = db;
    }

    public void setHashKey(String hashKey) {
        this.hashKey = hashKey;
    }
}
