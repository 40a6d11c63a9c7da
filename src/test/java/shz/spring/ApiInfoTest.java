/*
 * Tests ApiInfo as a route table keyed by HTTP method and path pattern, and its scan of controller
 * mappings. routeTable shows that a path variable matches any segment, that a literal path is
 * chosen over a variable one, that a trailing slash is ignored, and that an unregistered method or
 * path yields null. controllerScan gathers the mappings of the nested classes. It checks that
 * class-level prefixes join method paths, that variables appear as {}, and that a class without a
 * controller annotation is left out.
 */
package shz.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

class ApiInfoTest {
    @Test
    void routeTable() {
        ApiInfo<String> apiInfo = ApiInfo.of();
        apiInfo.put("GET", "/users/{id}", "a");
        apiInfo.put("GET", "/users/me", "me");
        apiInfo.put("GET", "/health/", "b");
        apiInfo.put("GET", "/", "root");
        apiInfo.put("POST", "/users", "c");

        assertEquals("a", apiInfo.get("GET", "/users/42"));
        // "/users/me" fits both "{id}" and the literal route; the literal one wins even though it
        // was registered second.
        assertEquals("me", apiInfo.get("GET", "/users/me"));
        // Registered as "/health/", yet found without the trailing slash.
        assertEquals("b", apiInfo.get("GET", "/health"));
        assertEquals("root", apiInfo.get("GET", "/"));
        assertEquals("c", apiInfo.get("POST", "/users"));
        assertNull(apiInfo.get("POST", "/users/42"));
        assertNull(apiInfo.get("GET", "/unknown"));
        assertNull(apiInfo.get("DELETE", "/users"));
    }

    @RestController
    @RequestMapping("/users")
    static class UserController {
        @GetMapping("/{id}")
        void get() {
        }

        /**
         * No path of its own, so it maps to the class prefix alone: POST /users.
         */
        @PostMapping
        void add() {
        }

        @RequestMapping(path = "/x", method = RequestMethod.PUT)
        void x() {
        }
    }

    @Controller
    static class HomeController {
        /**
         * No path at either level gives the root "/".
         */
        @GetMapping
        void home() {
        }

        @GetMapping("/ping/{a}/{b}")
        void ping() {
        }
    }

    /**
     * Carries no controller annotation, so its mapping must not appear in the expected set.
     */
    static class Plain {
        @GetMapping("/plain")
        void plain() {
        }
    }

    @Test
    void controllerScan() {
        Set<String> routes = new TreeSet<>();
        ApiInfo.consumerPathAndMethod((mp, m) -> {
            // Keeps only methods declared in this test's nested classes, since the scan can report
            // other controllers as well.
            if (m.getDeclaringClass().getEnclosingClass() == ApiInfoTest.class) {
                routes.add(mp.method + " " + mp.path + " " + m.getName());
            }
        });
        assertEquals(Set.of("GET /users/{} get", "POST /users add", "PUT /users/x x",
                "GET / home", "GET /ping/{}/{} ping"), routes);
    }
}
