/*
 * Adapts a per-row content-type lambda to a lookup by position in items.
 */
package com.belvetec.ang.onebuck

class ItemContentTypeAt(private val contentType: (AppRow) -> Any?, private val items: List<AppRow>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
