/*
 * Comparison helper that puts null before any non-null value.
 */
package util;

public abstract class Comparisons {
    /** Compares two objects implementing the comparable interfaces comparing nullability instead of throwing exceptions. */
    public static int compareNullable(Comparable a, Comparable b) {
        // The identity check makes two nulls equal; compareNullable(null, "x") returns -1.
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
