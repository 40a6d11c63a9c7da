/*
 * Stores verification values in Redis as strings with a lifetime in seconds, using a template that
 * is set later by a callback rather than in the constructor.
 */
package shz.spring.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.verify.AbstractVerifyManager;
import shz.core.verify.Verifiable;
import shz.spring.BeanContainer;

public abstract class RedisVerifyManager<T extends Verifiable> extends AbstractVerifyManager<T> {
    protected RedisTemplate<String, Object> template;

    protected RedisVerifyManager() {
        // The template is assigned only when BeanContainer runs this callback, so put, get and
        // delete need it to have run first.
        BeanContainer.set(bean -> template = RedisCacheManager.getTemplate());
    }

    protected final void put(String key, String value, int expire) {
        template.opsForValue().set(key, value, expire, TimeUnit.SECONDS);
    }

    protected final String get(String key) {
        Object s = template.opsForValue().get(key);
        // The stored object is converted to a string with Help.toString.
        return Help.toString(s);
    }

    protected final void delete(String key) {
        template.delete(key);
    }
}
