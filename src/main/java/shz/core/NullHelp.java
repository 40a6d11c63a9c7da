/*
 * Null and emptiness checks shared by the other helpers; CacheManager uses isEmpty to decide
 * whether a cached or loaded value counts as absent.
 */
package shz.core;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public final class NullHelp {
    private NullHelp() {
        throw new IllegalStateException();
    }

    public static boolean isBlank(CharSequence cs) {
        if (cs == null) {
            return true;
        }
        for (int i = 0; i < cs.length(); i++) {
            // Character.isWhitespace does not count the non-breaking space, so a string made only
            // of those is not blank.
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean nonBlank(CharSequence cs) {
        return !isBlank(cs);
    }

    /**
     * null，空字符串，空集合，空Map或空数组
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Unlike isBlank, this check does not treat a whitespace-only string as empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength handles primitive arrays too; any other non-null object is never empty.
        return obj.getClass().isArray() && Array.getLength(obj) == 0;
    }

    public static boolean nonEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
