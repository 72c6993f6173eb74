/*
 * Indexes into items so an out-of-range index throws, then reports null as every item's content
 * type.
 */
package com.belvetec.ang.ui.subscription

import com.belvetec.ang.dto.entities.SubscriptionCache

class SubscriptionContentType(
    private val items: List<SubscriptionCache>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_EXPRESSION")
        items[index]
        return null
    }
}
