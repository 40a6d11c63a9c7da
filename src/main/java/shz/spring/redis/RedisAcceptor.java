/*
 * Queues items in a Redis list and drains them through the Acceptor hooks, one at a time or in
 * batches gathered in a second buffer list. offer pushes onto the tail of the main list,
 * acceptable reports whether that list holds anything, and execute pops from its head. When
 * batchSize exceeds 1, popped items move to the buffer list and are handed to execute(List) once
 * the buffer reaches batchSize; finishCallback hands over whatever the buffer still holds. Both
 * list keys come from the runtime class's simple name, so each subclass gets its own pair of
 * lists.
 */
package shz.spring.redis;

import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;

import shz.core.Help;
import shz.core.NullHelp;
import shz.core.accept.Acceptor;
import shz.spring.BeanContainer;

/**
 * Redis版,Acceptor
 */
@SuppressWarnings("unchecked")
public abstract class RedisAcceptor<T> extends Acceptor<T> {
    protected RedisTemplate<String, Object> template;
    protected final String redisKey;
    protected final String redisBufKey;
    protected final Logger log = LoggerFactory.getLogger(getClass());

    protected RedisAcceptor(String threadName) {
        super(threadName);
        String key = Help.humpToUnderlineUpperCase(this.getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        // The template is set by the callback given to BeanContainer.set, so every Redis call
        // below needs that callback to have run first.
        BeanContainer.set(o -> this.template = RedisCacheManager.getTemplate());
    }

    protected RedisAcceptor() {
        String key = Help.humpToUnderlineUpperCase(this.getClass().getSimpleName());
        this.redisKey = "LIST:" + key;
        this.redisBufKey = "LIST:BUF:" + key;
        BeanContainer.set(o -> this.template = RedisCacheManager.getTemplate());
    }

    @Override
    protected boolean acceptable() {
        Long size = template.opsForList().size(redisKey);
        return null != size && size > 0;
    }

    @Override
    protected void log(Throwable ex) {
        log.error(ex.getMessage(), ex);
    }

    @Override
    protected void execute() {
        int batchSize = batchSize();
        if (batchSize > 1) {
            Long bufSize = template.opsForList().size(redisBufKey);
            int existSize = bufSize == null ? 0 : bufSize.intValue();
            // The cap applies because batchSize << 1 overflows for values of 1073741823 and above.
            // For example, batchSize 10 with 3 items already buffered gives max 20 and permits 17,
            // so up to 17 items move and the buffer ends with at most 20.
            final int max = (batchSize >= 1073741823 ? Integer.MAX_VALUE : (batchSize << 1));
            int permits = max - existSize;
            // This is a do-while, so one pop is tried even when the buffer already meets or
            // exceeds max.
            do {
                T t = (T) template.opsForList().leftPop(redisKey);
                if (t == null) {
                    break;
                } else {
                    template.opsForList().rightPush(redisBufKey, t);
                    existSize++;
                }
            } while (--permits > 0);
            if (existSize >= batchSize) {
                List<T> ts = (List<T>) (List<?>) template.opsForList().range(redisBufKey, 0, -1);
                if (NullHelp.nonEmpty(ts)) {
                    execute(ts);
                    // The delete runs only after execute(ts) returns, so an exception there leaves
                    // the buffer for a later pass or for finishCallback.
                    template.delete(redisBufKey);
                }
            }
        } else {
            T t = (T) template.opsForList().leftPop(redisKey);
            if (t != null) execute(t);
        }
    }

    protected int batchSize() {
        return 1;
    }

    protected void execute(T t) {
    }

    protected void execute(List<T> ts) {
    }

    protected boolean offer(T t) {
        if (t == null) return false;
        Long n = template.opsForList().rightPush(redisKey, t);
        return n != null && n > 0;
    }

    protected boolean offer(Collection<T> dataset) {
        if (NullHelp.isEmpty(dataset)) return false;
        Long n = template.opsForList().rightPushAll(redisKey, dataset.toArray());
        return n != null && n > 0;
    }

    @Override
    protected void finishCallback() {
        Long bufSize = template.opsForList().size(redisBufKey);
        if (bufSize != null && bufSize > 0) {
            List<T> ts = (List<T>) (List<?>) template.opsForList().range(redisBufKey, 0, -1);
            if (NullHelp.nonEmpty(ts)) {
                execute(ts);
                template.delete(redisBufKey);
            }
        }
    }
}
