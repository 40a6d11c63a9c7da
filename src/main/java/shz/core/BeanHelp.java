/*
 * Creates an instance through a class's no-argument constructor, even a private one.
 */
package shz.core;

import java.lang.reflect.Constructor;

public final class BeanHelp {
    private BeanHelp() {
        throw new IllegalStateException();
    }

    /**
     * 通过无参构造器创建实例
     */
    public static <T> T of(Class<T> cls) {
        try {
            Constructor<T> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            // A missing constructor, an abstract class or an exception thrown by the constructor
            // surfaces as a PRException wrapping the reflective exception.
            throw PRException.of(e);
        }
    }
}
