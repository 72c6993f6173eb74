/*
 * Compares rows by thenBy first; only ties fall back to label order, lowercased with Locale.ROOT
 * so case is ignored, e.g. "apple" before "Banana".
 */
package com.belvetec.ang.onebuck

class ThenByLabelComparator(private val thenBy: Comparator<AppRow>) : Comparator<AppRow> {
    override fun compare(a: AppRow, b: AppRow): Int {
        val previousCompare = thenBy.compare(a, b)
        if ((previousCompare != 0)) return previousCompare
        val label1 = a.label.lowercase(java.util.Locale.ROOT)
        val label2 = b.label.lowercase(java.util.Locale.ROOT)
        return compareValues(label1, label2)
    }
}
