package com.belvetec.ang.onebuck

// Default content type for list items: none.
object NoItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items under one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
