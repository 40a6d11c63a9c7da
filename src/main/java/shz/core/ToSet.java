/*
 * Creates mutable HashSets from varargs or a stream; duplicates collapse and order is not kept.
 */
package shz.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class ToSet {
    private ToSet() {
        throw new IllegalStateException();
    }

    @SafeVarargs
    public static <T> Set<T> asSet(T... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Consumes the stream, which cannot be reused afterwards.
     */
    public static <T> Set<T> collect(Stream<T> stream) {
        return stream.collect(Collectors.toCollection(HashSet::new));
    }
}
