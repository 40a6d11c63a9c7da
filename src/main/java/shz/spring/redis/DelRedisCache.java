/*
 * Method annotation naming a Redis key, the delete command (DEL by default), extra scan patterns
 * and a database index.
 */
package shz.spring.redis;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 执行方法后删除redis缓存
 */
@Target(ElementType.METHOD)
public @interface DelRedisCache {
    String key();

    DelJco operate() default DelJco.DEL;

    /**
     * 同时删除的key(scan匹配模式)
     */
    String[] keys() default {};

    /**
     * 库,-1表示配置的库
     */
    int db() default -1;
}
