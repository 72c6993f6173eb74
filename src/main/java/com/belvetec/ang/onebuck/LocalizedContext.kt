package com.belvetec.ang.onebuck

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources

/**
 * Чистая обёртка Context: отдаёт переданный Resources, всё остальное — базовый Context.
 */
class LocalizedContext internal constructor(base: Context, private val res: Resources?) : ContextWrapper(base) {
    /**
     * Only resource lookups go through the supplied Resources; every other call goes to the base
     * context.
     */
    override fun getResources(): Resources = res!!
}
