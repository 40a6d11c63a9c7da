/*
 * Lets an application list annotation types with interceptors; InterceptorInfo pairs one
 * annotation class with one interceptor and, when invoked for a method, reads that annotation from
 * it and forwards annotation, method, arguments and continuation.
 */
package shz.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Supplier;

/**
 * 注解切面,由应用声明为bean:标注了列表中注解的bean方法被对应的拦截器拦截
 */
public interface AspectAnnotationHandler {
    List<InterceptorInfo<?>> interceptorInfoList();

    /**
     * 拦截器,调用next.get()继续执行
     */
    @FunctionalInterface
    interface Interceptor<A extends Annotation> {
        Object invoke(A annotation, Method method, Object[] args, Supplier<Object> next);
    }

    final class InterceptorInfo<A extends Annotation> {
        public final Class<A> cls;
        private final Interceptor<A> interceptor;

        private InterceptorInfo(Class<A> cls, Interceptor<A> interceptor) {
            this.cls = cls;
            this.interceptor = interceptor;
        }

        public static <A extends Annotation> InterceptorInfo<A> of(Class<A> cls, Interceptor<A> interceptor) {
            return new InterceptorInfo<>(cls, interceptor);
        }

        public Object invoke(Method method, Object[] args, Supplier<Object> next) {
            // getAnnotation returns null when the method lacks cls, so the interceptor may receive
            // a null annotation.
            return interceptor.invoke(method.getAnnotation(cls), method, args, next);
        }
    }
}
