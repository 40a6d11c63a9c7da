/*
 * Method annotation holding one required key and an optional array of prefixes, empty by default.
 */
package shz.spring.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 执行方法后删除本地缓存
 */
@Target(ElementType.METHOD)
public @interface DelLocalCache {
    String key();

    /**
     * 同时删除的key前缀
     */
    String[] keys() default {};
}
