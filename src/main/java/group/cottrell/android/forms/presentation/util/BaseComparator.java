/*
 * Shared null-aware helpers for comparators. A null value sorts before any non-null value, and two
 * nulls compare equal.
 */
package group.cottrell.android.forms.presentation.util;

import java.util.Comparator;

public abstract class BaseComparator<T> implements Comparator<T> {
    /**
     * Only the sign of the result is meaningful. Integer.MIN_VALUE cannot be negated, so a
     * reversed order must swap the arguments.
     */
    static <T extends Comparable<T>> int cp(T lhs, T rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : Integer.MIN_VALUE;
        }
        if (rhs == null) {
            return Integer.MAX_VALUE;
        }
        return lhs.compareTo(rhs);
    }

    static <T> int modelNullCompare(T lhs, T rhs) {
        int result = 0;
        if (lhs == null) {
            if (rhs != null) {
                result = Integer.MIN_VALUE;
            }
        } else if (rhs == null) {
            result = Integer.MAX_VALUE;
        }
        return result;
    }
}
