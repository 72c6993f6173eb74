package com.belvetec.ang.onebuck

/**
 * Orders checked rows before unchecked ones by swapping a and b.
 */
class CheckedDescendingComparator : Comparator<AppRow> {
    override fun compare(a: AppRow, b: AppRow): Int =
        compareValues(
            b.checked,
            a.checked,
        )
}
