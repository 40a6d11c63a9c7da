/*
 * Guard that throws a PRException with a formatted message when its condition is true. For
 * example, requireNon(id < 0, "bad id %d", id) with id -1 throws "bad id -1".
 */
package shz.core.msg;

import shz.core.PRException;

public final class ServerFailureMsg {
    private ServerFailureMsg() {
        throw new IllegalStateException();
    }

    /**
     * 条件为true时抛出异常
     */
    public static void requireNon(boolean condition, String format, Object... args) {
        if (condition) {
            throw new PRException(String.format(format, args));
        }
    }
}
