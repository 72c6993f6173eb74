package com.belvetec.ang.onebuck

/**
 * One-argument callable that forwards its Boolean unchanged to confirmImport on the bound view
 * model.
 */
internal class OneBuckActivityOnCreateActionsClosure11(private val receiver: Any) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as OneBuckViewModel).confirmImport(p1)
}
