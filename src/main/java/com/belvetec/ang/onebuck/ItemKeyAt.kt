/*
 * Turns a per-row key lambda into a key lookup by position.
 */
package com.belvetec.ang.onebuck

class ItemKeyAt(
    private val key: (AppRow) -> Any,
    private val items: List<AppRow>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any =
        key(items[index])
}
