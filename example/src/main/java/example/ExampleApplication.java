/*
 * Boots a Spring application whose startup runner exercises two cached service methods, prints the
 * controller routes, then shuts down with the context's exit code. The runner first clears one
 * Redis entry through RedisService. It then calls UserService.find(1) and UserService.name(7)
 * twice each, printing each result beside the counter that the method body bumps, so the output
 * shows how many calls reached the body. Finally it collects method and path pairs from ApiInfo
 * into a sorted set and prints them.
 */
package example;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.core.cache.CacheKey;
import shz.spring.ApiInfo;
import shz.spring.cache.GetLocalCache;
import shz.spring.redis.GetRedisCache;
import shz.spring.redis.RedisService;

/**
 * Calls a local and a Redis cached method twice each, prints the routes of its controller, and exits.
 */
@SpringBootApplication
public class ExampleApplication implements CommandLineRunner {
    private final UserService userService;
    private final RedisService redisService;

    public ExampleApplication(UserService userService, RedisService redisService) {
        this.userService = userService;
        this.redisService = redisService;
    }

    public static void main(String[] args) {
        // SpringApplication.run calls run below before it returns, so all demo output is printed
        // by the time exit is reached. exit closes the context, and its code becomes the JVM
        // status.
        System.exit(SpringApplication.exit(SpringApplication.run(ExampleApplication.class, args)));
    }

    @Override
    public void run(String... args) {
        // Clears the Redis value for id 7 before the loops, so the counts printed for name(7) are
        // not affected by a value stored in an earlier run.
        redisService.del("example:name:7");
        for (int i = 0; i < 2; i++) {
            System.out.println("local find(1) = " + userService.find(1) + ", body ran " + userService.findRuns + " time(s)");
        }
        for (int i = 0; i < 2; i++) {
            System.out.println("redis name(7) = " + userService.name(7) + ", body ran " + userService.nameRuns + " time(s)");
        }
        // A TreeSet sorts the "METHOD path" strings and drops duplicates, so the printed order
        // does not depend on the order in which routes are reported.
        Set<String> routes = new TreeSet<>();
        ApiInfo.consumerPathAndMethod((mp, method) -> routes.add(mp.method + " " + mp.path));
        routes.forEach(route -> System.out.println("route " + route));
    }

    @Service
    public static class UserService {
        /**
         * The counters are package-private so run can read them; each method body increments its
         * own counter once per execution.
         */
        final AtomicInteger findRuns = new AtomicInteger();
        final AtomicInteger nameRuns = new AtomicInteger();

        @GetLocalCache(key = "example:user", time = 10, unit = TimeUnit.SECONDS)
        public String find(@CacheKey long id) {
            findRuns.incrementAndGet();
            return "user-" + id;
        }

        @GetRedisCache(key = "example:name", time = 10, unit = TimeUnit.SECONDS)
        public String name(@CacheKey long id) {
            nameRuns.incrementAndGet();
            return "name-" + id;
        }
    }

    @RestController
    @RequestMapping("/users")
    public static class UserController {
        @GetMapping("/{id}")
        public String get(@PathVariable long id) {
            return "user-" + id;
        }

        @PostMapping
        public String create() {
            return "created";
        }
    }
}
