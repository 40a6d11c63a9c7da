package shz.spring;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import redis.clients.jedis.Jedis;
import shz.core.PRException;
import shz.core.model.Request;
import shz.core.model.RpcPayload;
import shz.spring.quartz.DefaultJob;
import shz.spring.quartz.JobConfig;
import shz.spring.quartz.QuartzHandler;
import shz.spring.redis.RedisCacheManager;
import shz.spring.redis.RedisService;

@SpringBootTest(classes = TestApplication.class)
class SpringJobsTest {
    @Autowired
    TestApplication.Greeter greeter;
    @Autowired
    TestApplication.Jobs jobs;
    @Autowired
    QuartzHandler quartzHandler;
    @Autowired
    RedissonClient redissonClient;

    @Test
    void annotationInterceptors() {
        // runs is static and shared, so it is reset before counting.
        TestApplication.Greeter.runs.set(0);
        assertEquals("[hello a]", greeter.hello("a"));
        // Mark's result wraps Wrap's: Wrap yields "[both b]" and Mark appends "!", so Wrap runs
        // nearer the method.
        assertEquals("[both b]!", greeter.both("b"));
        // The Skip interceptor never calls next, so the body is skipped and the text is built from
        // the method name and first argument.
        assertEquals("skipped not called with c", greeter.skipped("c"));
        assertEquals("plain d", greeter.plain("d"));
        // Three bodies ran: hello, both and plain; skipped did not.
        assertEquals(3, TestApplication.Greeter.runs.get());
    }

    @Test
    void scheduledJobs() throws InterruptedException {
        // types must match run's declared parameters, hence Integer rather than int.
        Object[] args = {"tick", 3};
        Class<?>[] types = {String.class, Integer.class};
        // The cron fires every second; each firing calls run on the Jobs bean, which queues
        // message plus times.
        quartzHandler.add(DefaultJob.class, JobConfig.of(Request.of("job-1",
                RpcPayload.of(TestApplication.Jobs.class, "run", types, args)), "spring-job", "* * * * * ?"));
        // Waits up to five seconds for a firing; "tick" joined with 3 gives "tick3".
        assertEquals("tick3", jobs.calls.poll(5, TimeUnit.SECONDS));
        assertThat(quartzHandler.getAll()).contains(TriggerKey.triggerKey("spring-job"));
        // A null group addresses the trigger in the default group, the same key getAll reports.
        assertEquals(Trigger.TriggerState.NORMAL, quartzHandler.getTriggerState("spring-job", null));
        quartzHandler.pause("spring-job", null);
        assertEquals(Trigger.TriggerState.PAUSED, quartzHandler.getTriggerState("spring-job", null));
        quartzHandler.resume("spring-job", null);
        assertEquals(Trigger.TriggerState.NORMAL, quartzHandler.getTriggerState("spring-job", null));
        quartzHandler.remove("spring-job", null);
        assertThat(quartzHandler.getAll()).doesNotContain(TriggerKey.triggerKey("spring-job"));
        // Once removed, the trigger reads NONE, the state Quartz gives an unknown trigger.
        assertEquals(Trigger.TriggerState.NONE, quartzHandler.getTriggerState("spring-job", null));
    }

    @Test
    void redisBeans() {
        // getTemplate(2) writes to database 2 and the default service to database 1, as the Jedis
        // reads below confirm.
        RedisCacheManager.getTemplate(2).opsForValue().set("beans:db2", "x");
        RedisCacheManager.getService().set("beans:db1", "y");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.select(2);
            // Values are serialized as JSON, so the string x is stored with quotes.
            assertEquals("\"x\"", jedis.get("beans:db2"));
            jedis.select(1);
            assertEquals("\"y\"", jedis.get("beans:db1"));
            // Absent from database 1, which shows the two databases are kept apart.
            assertEquals(null, jedis.get("beans:db2"));
        }
        ApplicationContextRunner runner = new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RedisAutoConfiguration.class, SpringAutoConfiguration.class));
        // spring.redis.database selects database 3 even though a url is also given.
        runner.withPropertyValues("spring.redis.url=redis://127.0.0.1:6379", "spring.redis.database=3").run(context -> {
            context.getBean(RedisService.class).set("beans:db3", "z");
            try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                jedis.select(3);
                assertEquals("\"z\"", jedis.get("beans:db3"));
            }
        });
        // the password of the url is sent: this server has none
        runner.withPropertyValues("spring.redis.url=redis://:secret@127.0.0.1:6379").run(context ->
                assertThat(assertThrows(Exception.class, () -> context.getBean(RedisService.class).set("k", "v")))
                        .hasStackTraceContaining("AUTH"));
        RedisProperties properties = new RedisProperties();
        properties.setUrl("http://127.0.0.1:6379");
        // A url whose scheme is not redis is refused in the constructor with a PRException.
        assertThat(assertThrows(PRException.class, () -> new RedisCacheManager(properties))).hasMessageContaining("非法url");
    }

    @Test
    void redisson() {
        redissonClient.getBucket("redisson:bucket").set("value");
        assertEquals("value", redissonClient.getBucket("redisson:bucket").get());
        // With only SpringAutoConfiguration and a bare Config bean, no RedissonClient is created.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(SpringAutoConfiguration.class))
                .withBean(Config.class, () -> {
                    Config config = new Config();
                    config.useSingleServer().setAddress("redis://127.0.0.1:6379");
                    return config;
                })
                .run(context -> assertThat(context).doesNotHaveBean(RedissonClient.class));
    }
}
