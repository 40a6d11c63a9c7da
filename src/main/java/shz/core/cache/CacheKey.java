/*
 * Marks a parameter as part of a cache key, optionally through named getters.
 */
package shz.core.cache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 参数作为缓存key的一部分,设置keys时取参数对应的getter
 */
@Target(ElementType.PARAMETER)
public @interface CacheKey {
    String[] keys() default {};
}
