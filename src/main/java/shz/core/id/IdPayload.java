/*
 * Immutable pair of an id and a payload; serializing it requires both values to be serializable.
 * Request.invoke uses it to return a result tagged with the request's id.
 */
package shz.core.id;

import java.io.Serializable;

/**
 * id及载荷
 */
public final class IdPayload<ID, P> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ID id;
    private final P payload;

    private IdPayload(ID id, P payload) {
        this.id = id;
        this.payload = payload;
    }

    public static <ID, P> IdPayload<ID, P> of(ID id, P payload) {
        return new IdPayload<>(id, payload);
    }

    public ID getId() {
        return id;
    }

    public P getPayload() {
        return payload;
    }
}
