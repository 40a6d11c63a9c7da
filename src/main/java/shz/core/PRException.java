/*
 * Unchecked exception used across the helpers to carry checked failures as its cause.
 */
package shz.core;

/**
 * 非受检异常
 */
public class PRException extends RuntimeException {
    public PRException(String message) {
        super(message);
    }

    public PRException(Throwable cause) {
        super(cause);
    }

    public static PRException of(Throwable t) {
        // Returns an existing PRException as is, so rethrowing does not nest wrappers.
        return t instanceof PRException ? (PRException) t : new PRException(t);
    }
}
