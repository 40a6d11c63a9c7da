/*
 * Describes a reflective call to be executed by Request.invoke: target class, method name, exact
 * parameter types and arguments. The arrays are stored as passed, not copied, and every argument
 * must be serializable for the payload to be serialized.
 */
package shz.core.model;

import java.io.Serializable;

/**
 * 远程调用载荷: 类，方法名，参数类型及参数
 */
public final class RpcPayload<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Class<T> cls;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] args;

    private RpcPayload(Class<T> cls, String methodName, Class<?>[] parameterTypes, Object[] args) {
        this.cls = cls;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.args = args;
    }

    /**
     * parameterTypes selects among overloads by declared type, so it must list the types exactly
     * as the method declares them.
     */
    public static <T> RpcPayload<T> of(Class<T> cls, String methodName, Class<?>[] parameterTypes, Object... args) {
        return new RpcPayload<>(cls, methodName, parameterTypes, args);
    }

    public Class<T> getCls() {
        return cls;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArgs() {
        return args;
    }
}
