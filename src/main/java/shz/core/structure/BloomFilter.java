/*
 * Probabilistic set of strings: the constructor sizes a bit array and a probe count, and add and
 * exists walk the same derived bit positions, setting them or checking that all are set, so a true
 * answer can be a false positive.
 */
package shz.core.structure;

import java.util.concurrent.atomic.AtomicLongArray;

/**
 * 布隆过滤器
 */
public final class BloomFilter {
    private final AtomicLongArray bits;
    private final long bitSize;
    private final int hashes;

    /**
     * @param expectedSize 预期元素个数
     * @param fpp          误判率(0, 1)
     */
    public BloomFilter(long expectedSize, double fpp) {
        if (expectedSize <= 0 || fpp <= 0 || fpp >= 1) {
            throw new IllegalArgumentException();
        }
        // Example: 1000 elements at fpp 0.01 give m = 9585 bits, stored in 150 words (bitSize
        // 9600), and hashes = round(9.585 × ln 2) = 7.
        long m = Math.max(64, (long) (-expectedSize * Math.log(fpp) / (Math.log(2) * Math.log(2))));
        // toIntExact throws ArithmeticException when the word count exceeds int range.
        bits = new AtomicLongArray(Math.toIntExact((m + 63) >>> 6));
        bitSize = (long) bits.length() << 6;
        hashes = Math.max(1, (int) Math.round((double) m / expectedSize * Math.log(2)));
    }

    public void add(String s) {
        long h1 = hash(s), h2 = mix(h1 ^ 0x9E3779B97F4A7C15L), combined = h1;
        for (int i = 0; i < hashes; i++, combined += h2) {
            // Position i is h1 + i·h2 with the sign bit cleared so the remainder is non-negative;
            // exists must walk this identical sequence.
            long index = (combined & Long.MAX_VALUE) % bitSize;
            // 1L << index uses only the low six bits of index, selecting the bit inside word index
            // >>> 6; the atomic OR keeps concurrent adds from losing bits.
            bits.getAndAccumulate((int) (index >>> 6), 1L << index, (a, b) -> a | b);
        }
    }

    public boolean exists(String s) {
        long h1 = hash(s), h2 = mix(h1 ^ 0x9E3779B97F4A7C15L), combined = h1;
        for (int i = 0; i < hashes; i++, combined += h2) {
            long index = (combined & Long.MAX_VALUE) % bitSize;
            if ((bits.get((int) (index >>> 6)) & (1L << index)) == 0) {
                return false;
            }
        }
        return true;
    }

    private static long hash(String s) {
        long h = 0xCBF29CE484222325L;
        for (int i = 0; i < s.length(); i++) {
            h = (h ^ s.charAt(i)) * 0x100000001B3L;
        }
        return mix(h);
    }

    private static long mix(long h) {
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        return h ^ (h >>> 33);
    }
}
