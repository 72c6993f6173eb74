/*
 * Turns a key function over index and item into an index-only key lookup.
 */
package com.belvetec.ang.ui.subscription

import com.belvetec.ang.dto.entities.SubscriptionCache

class SubscriptionKey(
    private val key: (Int, SubscriptionCache) -> Any,
    private val items: List<SubscriptionCache>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
