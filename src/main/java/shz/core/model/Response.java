/*
 * Immutable, serializable result: ok carries data with a null message, and fail carries a message
 * with null data. Callers should check isOk before reading data, since a successful call can also
 * return null data.
 */
package shz.core.model;

import java.io.Serializable;

/**
 * 响应: 是否成功，失败信息及数据
 */
public final class Response<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final boolean ok;
    private final String msg;
    private final T data;

    private Response(boolean ok, String msg, T data) {
        this.ok = ok;
        this.msg = msg;
        this.data = data;
    }

    public static <T> Response<T> ok(T data) {
        return new Response<>(true, null, data);
    }

    public static <T> Response<T> fail(String msg) {
        return new Response<>(false, msg, null);
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
