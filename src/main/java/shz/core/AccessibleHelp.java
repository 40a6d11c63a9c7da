/*
 * Reflection helpers that scan the class path and collect methods. consumerClasses asks the class
 * loader for its class-path roots and lists class names under each root through classNames, using
 * a directory walk or jar entries. It then loads each class without initializing it and feeds it
 * to the caller's function. methods walks a class's superclass chain, gathering declared methods
 * that pass a predicate. Both stop early once limit results are gathered.
 */
package shz.core;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class AccessibleHelp {
    private AccessibleHelp() {
        throw new IllegalStateException();
    }

    /**
     * 遍历类路径根(目录及jar)下的所有类(不初始化，加载失败的跳过)，返回func的非null结果，limit > 0 时最多limit个
     */
    public static <R> List<R> consumerClasses(Function<Class<?>, R> func, int limit) {
        // The context class loader is preferred so classes visible to the running application are
        // found; without one, the loader of this class is used.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = AccessibleHelp.class.getClassLoader();
        }
        List<R> result = new ArrayList<>();
        try {
            // An empty resource name asks for every root the loader exposes, each either a
            // directory or a location inside a jar.
            Enumeration<URL> roots = loader.getResources("");
            while (roots.hasMoreElements()) {
                for (String name : classNames(roots.nextElement())) {
                    Class<?> cls;
                    try {
                        // initialize=false keeps static initializers from running during the scan;
                        // any load failure, including linkage errors, just skips that name.
                        cls = Class.forName(name, false, loader);
                    } catch (Throwable t) {
                        continue;
                    }
                    R r = func.apply(cls);
                    if (r != null) {
                        result.add(r);
                        // A limit of 0 or below means no cap; only non-null results count toward
                        // it.
                        if (limit > 0 && result.size() >= limit) {
                            return result;
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            // A failure to list a root aborts the whole scan as an unchecked PRException, unlike
            // per-class failures, which are skipped.
            throw PRException.of(e);
        }
        return result;
    }

    private static List<String> classNames(URL root) throws IOException, URISyntaxException {
        List<String> paths;
        if ("file".equals(root.getProtocol())) {
            Path dir = Paths.get(root.toURI());
            try (Stream<Path> stream = Files.walk(dir)) {
                // Paths are made relative to the root and use '/' on every platform so the
                // conversion below is uniform. The root itself relativizes to an empty string,
                // which is later dropped for lacking .class.
                paths = stream.map(p -> dir.relativize(p).toString().replace(File.separatorChar, '/')).collect(Collectors.toList());
            }
        } else if ("jar".equals(root.getProtocol())) {
            JarURLConnection conn = (JarURLConnection) root.openConnection();
            // For a root inside a jar, only entries under that entry name are kept, and the prefix
            // is stripped so the remainder is a package path.
            String prefix = conn.getEntryName() == null ? "" : conn.getEntryName();
            paths = conn.getJarFile().stream().map(e -> e.getName()).filter(n -> n.startsWith(prefix))
                    .map(n -> n.substring(prefix.length())).collect(Collectors.toList());
        } else {
            // Roots with any other protocol contribute no classes.
            return new ArrayList<>();
        }
        return paths.stream().filter(p -> p.endsWith(".class"))
                .map(p -> p.substring(0, p.length() - 6).replace('/', '.')).collect(Collectors.toList());
    }

    /**
     * 类及其父类(不含Object)声明的满足条件的方法，limit > 0 时最多limit个
     */
    public static List<Method> methods(Class<?> cls, Predicate<Method> pred, int limit) {
        List<Method> result = new ArrayList<>();
        // Walks from cls up to, but excluding, Object; interfaces are not visited. A method
        // overridden along the chain appears once per declaring class, subclass first, and private
        // and static methods are included because getDeclaredMethods returns them.
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (pred.test(m)) {
                    result.add(m);
                    if (limit > 0 && result.size() >= limit) {
                        return result;
                    }
                }
            }
        }
        return result;
    }
}
