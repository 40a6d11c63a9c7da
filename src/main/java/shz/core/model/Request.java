/*
 * Immutable request carrying an id and a payload that can be run as a reflective call. invoke
 * treats the payload as an RpcPayload and resolves the method on its class. Unless the method is
 * static, it fetches a target instance through the caller's beanOf. It then wraps the return
 * value, together with the request id, in a successful Response.
 */
package shz.core.model;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Function;

import shz.core.id.IdPayload;

/**
 * 请求: id及载荷
 */
public final class Request<ID, P> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ID id;
    private final P payload;

    private Request(ID id, P payload) {
        this.id = id;
        this.payload = payload;
    }

    public static <ID, P> Request<ID, P> of(ID id, P payload) {
        return new Request<>(id, payload);
    }

    public ID getId() {
        return id;
    }

    public P getPayload() {
        return payload;
    }

    /**
     * 载荷为RpcPayload时，调用beanOf所给对象的方法，失败时返回失败的响应(不抛出)
     */
    public Response<IdPayload<ID, Object>> invoke(Function<Class<?>, Object> beanOf) {
        try {
            RpcPayload<?> rpc = (RpcPayload<?>) payload;
            Class<?> cls = rpc.getCls();
            Method method;
            try {
                // getMethod finds public methods, including inherited ones; the fallback finds
                // non-public methods declared on that class only. Parameter types must match
                // exactly, e.g. long.class rather than Long.class.
                method = cls.getMethod(rpc.getMethodName(), rpc.getParameterTypes());
            } catch (NoSuchMethodException e) {
                method = cls.getDeclaredMethod(rpc.getMethodName(), rpc.getParameterTypes());
            }
            method.setAccessible(true);
            // beanOf is not consulted for static methods.
            Object bean = Modifier.isStatic(method.getModifiers()) ? null : beanOf.apply(cls);
            return Response.ok(IdPayload.of(id, method.invoke(bean, rpc.getArgs())));
        } catch (Throwable t) {
            // Any Throwable, including a payload that is not an RpcPayload, becomes a failed
            // Response. A target exception is unwrapped so its own message is reported, with
            // toString used when the message is null.
            Throwable cause = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            return Response.fail(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        }
    }
}
