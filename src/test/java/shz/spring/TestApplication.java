/*
 * Spring Boot configuration shared by the Spring tests. It declares three marker annotations and
 * registers an interceptor for each. It provides the Greeter and Jobs beans the tests call, and a
 * RedisCacheManager whose delete delay tests set through a static field. A Redisson Config points
 * at a local single server.
 */
package shz.spring;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.redisson.config.Config;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;

import shz.spring.redis.RedisCacheManager;

/**
 * The Spring Boot application of the tests: one context, shared by every test that runs in Spring.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class TestApplication {
    /**
     * Runtime retention lets the interceptors find these annotations on methods by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Wrap {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Mark {
    }

    @Retention(RetentionPolicy.RUNTIME)
    public @interface Skip {
    }

    /**
     * the application's RedisCacheManager, whose delete delay a test sets
     */
    public static volatile int delaySeconds = 6;

    public static class Greeter {
        /**
         * Counts body executions; it is static, so tests read it without going through the bean.
         */
        public static final AtomicInteger runs = new AtomicInteger();

        @Wrap
        public String hello(String name) {
            runs.incrementAndGet();
            return "hello " + name;
        }

        @Wrap
        @Mark
        public String both(String name) {
            runs.incrementAndGet();
            return "both " + name;
        }

        @Skip
        public String skipped(String name) {
            runs.incrementAndGet();
            return "skipped " + name;
        }

        public String plain(String name) {
            runs.incrementAndGet();
            return "plain " + name;
        }
    }

    public static class Jobs {
        /**
         * Thread-safe queue, so a test thread can poll what a Quartz worker thread adds.
         */
        public final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void run(String message, Integer times) {
            calls.add(message + times);
        }
    }

    @Bean
    AspectAnnotationHandler aspectAnnotationHandler() {
        // Each entry pairs an annotation with a function of annotation, method, args and next.
        // Calling next.get() proceeds with the call, while not calling it replaces the call with
        // the returned value.
        return () -> List.of(
                AspectAnnotationHandler.InterceptorInfo.of(Wrap.class, (a, method, args, next) -> "[" + next.get() + "]"),
                AspectAnnotationHandler.InterceptorInfo.of(Mark.class, (a, method, args, next) -> next.get() + "!"),
                AspectAnnotationHandler.InterceptorInfo.of(Skip.class, (a, method, args, next) -> method.getName() + " not called with " + args[0]));
    }

    @Bean
    Greeter greeter() {
        return new Greeter();
    }

    @Bean
    Jobs jobs() {
        return new Jobs();
    }

    @Bean
    RedisCacheManager redisCacheManager(RedisProperties properties) {
        // The override reads the static field on every call, so a test changes the delay without
        // rebuilding the bean.
        return new RedisCacheManager(properties) {
            @Override
            protected int delaySeconds() {
                return delaySeconds;
            }
        };
    }

    @Bean
    Config redissonConfig() {
        Config config = new Config();
        // The same server that the tests reach directly with Jedis.
        config.useSingleServer().setAddress("redis://127.0.0.1:6379");
        return config;
    }
}
