/*
 * Static-only helper that resolves a class by name and returns null instead of throwing when the
 * class is missing or fails to link.
 */
package shz.core.cl;

public final class ClassLoaderHelp {
    private ClassLoaderHelp() {
        throw new IllegalStateException();
    }

    /**
     * 加载类，不存在时为null
     */
    public static Class<?> load(String className, boolean initialize) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // A thread may have no context loader set, so this class's own loader is used in that
            // case.
            return Class.forName(className, initialize, loader == null ? ClassLoaderHelp.class.getClassLoader() : loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }
}
