package com.belvetec.ang.onebuck

/**
 * Orders checked rows before unchecked ones by swapping a and b; throws if an element is not an
 * AppRow.
 */
class CheckedDescendingComparator<T> : java.util.Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            (b as AppRow).checked,
            (a as AppRow).checked,
        )
}
