/*
 * Stores one value per HTTP route in a tree and looks values up by method and request path. The
 * root, made by of(), maps method names to subtrees, each level then maps literal path segments to
 * child nodes, and every segment written in braces shares one wildcard child per level. put builds
 * nodes along the normalised path and get walks the same shape. consumerPathAndMethod scans
 * controller classes, works out each handler method's HTTP method and path from its mapping
 * annotations, rewrites placeholders to "{}", and passes both to a callback.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import shz.core.AccessibleHelp;
import shz.core.FileHelp;
import shz.core.NullHelp;
import shz.core.RegexHelp;
import shz.core.tuple.Tuple3;

/**
 * A tree node; the instance returned by of() is the root, and only the root's childes map is keyed
 * by HTTP method instead of by path segment.
 */
public final class ApiInfo<T> {
    /**
     * Value stored for a route ending at this node; stays null on nodes that are only prefixes of
     * longer routes.
     */
    private T data;
    /**
     * Single shared node for any brace segment at this level, so "{id}" and "{name}" land on the
     * same node.
     */
    private ApiInfo<T> child;
    private Map<String, ApiInfo<T>> childes;

    private ApiInfo() {
    }

    /**
     * Only the root gets childes eagerly, because put and get dereference the root's map without a
     * null check; inner nodes create their map lazily.
     */
    public static <T> ApiInfo<T> of() {
        ApiInfo<T> apiInfo = new ApiInfo<>();
        apiInfo.childes = new HashMap<>();
        return apiInfo;
    }

    /**
     * Example: put("GET", "/user/{id}/info", x) normalises to "user/{id}/info" and walks
     * root.childes["GET"], then childes["user"], then child, then childes["info"], where x is
     * stored. Putting the same route again overwrites the earlier value.
     */
    public final void put(String method, String path, T data) {
        ApiInfo<T> apiInfo = childes.computeIfAbsent(method, k -> new ApiInfo<>());
        String[] array = format(path).split("/");
        for (int i = 0; i < array.length; i++) {
            String key = array[i];
            // A segment counts as a placeholder only with at least two characters and braces at
            // both ends, so "{}" qualifies but a lone "{" is a literal key.
            if (key.length() >= 2 && key.charAt(0) == '{' && key.charAt(key.length() - 1) == '}') {
                if (apiInfo.child == null) {
                    apiInfo.child = new ApiInfo<>();
                }
                apiInfo = apiInfo.child;
            } else {
                if (apiInfo.childes == null) {
                    apiInfo.childes = new HashMap<>();
                }
                apiInfo = apiInfo.childes.computeIfAbsent(key, k -> new ApiInfo<>());
            }
        }
        apiInfo.data = data;
    }

    /**
     * Strips at most one leading and one trailing slash: "/a/b/" becomes "a/b". The path must be
     * non-empty, since charAt(0) is read. A one-character path such as "/" is returned as is, and
     * "/".split("/") yields an empty array, so that route's value sits on the method node itself.
     */
    private String format(String path) {
        if (path.length() == 1) {
            return path;
        }

        if (path.charAt(0) == '/') {
            path = path.substring(1);
        }
        if (path.length() == 1) {
            return path;
        }

        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * A literal child is always preferred over the wildcard at each level, and the walk never
     * backtracks. Example: with "/a/b/c" and "/a/{x}/d" stored, get of "/a/b/d" follows literal
     * "b", finds neither "d" nor a wildcard there, and returns null.
     */
    public final T get(String method, String path) {
        ApiInfo<T> apiInfo = childes.get(method);
        if (apiInfo == null) {
            return null;
        }

        String[] array = format(path).split("/");
        for (int i = 0; i < array.length; i++) {
            if (apiInfo.childes != null && apiInfo.childes.containsKey(array[i])) {
                apiInfo = apiInfo.childes.get(array[i]);
            } else if (apiInfo.child != null) {
                apiInfo = apiInfo.child;
            } else {
                return null;
            }
        }

        // May be null when the path only reaches an intermediate node.
        return apiInfo.data;
    }

    /**
     * Visits every method of classes carrying RestController or Controller and calls the consumer
     * once per method that has a mapping annotation.
     */
    public static void consumerPathAndMethod(BiConsumer<MethodAndPath, Method> consumer) {
        AccessibleHelp.consumerClasses(c -> {
            if (c.isAnnotationPresent(RestController.class)
                    || c.isAnnotationPresent(Controller.class)) {
                // The class-level RequestMapping contributes only a base path; its method slot is
                // left null.
                MethodAndPath cMp = methodAndPath(c.getAnnotation(RequestMapping.class),
                        a -> Tuple3.apply(a.path(), a.value(), null));
                String basePath = cMp == null ? "" : cMp.path;
                AccessibleHelp.methods(c, m -> {
                    // A method-level RequestMapping with no methods listed counts as GET; when
                    // several are listed, only the first is used.
                    MethodAndPath mp = methodAndPath(m.getAnnotation(RequestMapping.class),
                            a -> Tuple3.apply(a.path(), a.value(), a.method().length == 0 ? "GET" : a.method()[0].name()));
                    // The first annotation found wins, in this order: RequestMapping, GetMapping,
                    // PostMapping, PutMapping, PatchMapping, DeleteMapping.
                    if (mp == null) {
                        mp = methodAndPath(m.getAnnotation(GetMapping.class),
                                a -> Tuple3.apply(a.path(), a.value(), "GET"));
                    }
                    if (mp == null) {
                        mp = methodAndPath(m.getAnnotation(PostMapping.class),
                                a -> Tuple3.apply(a.path(), a.value(), "POST"));
                    }
                    if (mp == null) {
                        mp = methodAndPath(m.getAnnotation(PutMapping.class),
                                a -> Tuple3.apply(a.path(), a.value(), "PUT"));
                    }
                    if (mp == null) {
                        mp = methodAndPath(m.getAnnotation(PatchMapping.class),
                                a -> Tuple3.apply(a.path(), a.value(), "PATCH"));
                    }
                    if (mp == null) {
                        mp = methodAndPath(m.getAnnotation(DeleteMapping.class),
                                a -> Tuple3.apply(a.path(), a.value(), "DELETE"));
                    }
                    // Methods with none of these annotations are skipped without calling the
                    // consumer.
                    if (mp == null) {
                        return false;
                    }

                    mp.path = FileHelp.jointPath(basePath, mp.path);
                    // An empty class path joined with an empty method path becomes "/", which
                    // format and put then treat as the method's root node.
                    if (NullHelp.isBlank(mp.path)) {
                        mp.path = "/";
                    } else {
                        // Example: "/user/{id}" becomes "/user/{}". This still passes put's
                        // two-character brace test, so it maps to the wildcard child.
                        mp.path = RegexHelp.replace(mp.path, "\\{[^}]+\\}", matcher -> "{}");
                    }
                    consumer.accept(mp, m);
                    return false;
                }, 0);
            }
            return null;
        }, 0);
    }

    /**
     * Mutable holder filled by methodAndPath and then changed in place as the path is joined and
     * normalised.
     */
    public static final class MethodAndPath {
        public String method;
        public String path;
    }

    private static <A extends Annotation> MethodAndPath methodAndPath(A a
            , Function<A, Tuple3<String[], String[], String>> func) {
        if (a == null) {
            return null;
        }
        Tuple3<String[], String[], String> tuple3 = func.apply(a);
        MethodAndPath mp = new MethodAndPath();
        mp.method = tuple3._3;
        mp.path = tuple3._1.length != 0 ? tuple3._1[0] : tuple3._2.length != 0 ? tuple3._2[0] : "";
        return mp;
    }
}
